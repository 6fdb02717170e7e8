package space.lorrano.urltv;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.SemanticVersion;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_5250;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
final class TvUpdateChecker {
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleTV Update");
    /**
     * The cap is 16 * 1024 = 16384 bytes.
     */
    private static final int MAX_RESPONSE_BYTES = 16 * 1024;
    private static final URI VERSION_ENDPOINT = URI.create("https://update-relay.example/health");
    static final URI UPDATE_PAGE = URI.create("https://mod-download.example/");
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8))
        .build();
    /// 접속 시 버전 확인은 10분마다 최대 1회.
    private static final long JOIN_CHECK_INTERVAL_MS = 10 * 60 * 1000L;

    private final class_310 client;
    /**
     * The updater adds notices through notices::add while tick polls them, so the queue has to be
     * concurrent.
     */
    private final ConcurrentLinkedQueue<SimpleTvUpdater.Notice> notices = new ConcurrentLinkedQueue<>();
    private final SimpleTvUpdater updater;
    /**
     * Long.MIN_VALUE means no join check has run yet. onMultiplayerJoin tests for it explicitly because now
     * - Long.MIN_VALUE overflows to a negative number, which is below the interval, so without the
     * test the first check would be skipped and so would every later one.
     */
    private long lastJoinCheckAt = Long.MIN_VALUE;
    /// 세션 중복 채팅 안내 방지용 (이 버전은 이미 알렸음).
    private String notifiedVersion = "";
    /// 같은 상태로 타이틀 진입 자동 팝업을 반복하지 않기 위한 기록.
    private String promptedKey = "";

    TvUpdateChecker(class_310 client) {
        this.client = client;
        // autoUpdate is read through a supplier on every call, so a changed setting applies
        // without rebuilding the updater.
        this.updater = new SimpleTvUpdater(() -> TvClientSettings.current().autoUpdate(), notices::add);
    }

    /// 시작 시 업데이터를 준비하고 확인을 시작한다.
    void start() {
        updater.startup();
        updater.checkAsync();
    }

    /// 게임 종료 직전 동기 교체.
    void applyOnExit() {
        updater.applyOnExit();
    }

    /// 매 클라이언트 tick — 타이틀 팝업을 확인하고, 월드 안이면 쌓인 알림을 채팅으로 보낸다.
    void tick() {
        promptOnTitleScreen();
        // Notices stay queued while field_1724 is null and are all delivered on the first tick
        // after it is set.
        if (client.field_1724 == null) return; // 월드 밖: 안내 내용은 타이틀 팝업이 담당
        SimpleTvUpdater.Notice notice;
        while ((notice = notices.poll()) != null) showNotice(notice);
    }

    /// 업데이트 화면용 현재 상태.
    SimpleTvUpdater.Status status() {
        return updater.status();
    }

    /// 새 버전 다운로드 시작.
    void download() {
        updater.downloadAsync();
    }

    /// 이 상태에 대해 팝업을 "닫음" 처리 — 같은 상태로 타이틀에 돌아올 때 다시 띄우지 않기 위해.
    void markPrompted(SimpleTvUpdater.Status status) {
        promptedKey = promptKey(status);
    }

    /// 월드 밖 타이틀 화면이면 현재 상태에 맞는 업데이트 안내 화면을 한 번 띄운다.
    private void promptOnTitleScreen() {
        class_437 title = client.field_1755;
        if (!(title instanceof class_442) || client.field_1687 != null) return;
        SimpleTvUpdater.Status status = updater.status();
        // There is no default branch, so adding a Stage constant fails to compile until it is
        // handled here.
        boolean offer = switch (status.stage()) {
            case AVAILABLE -> !TvClientSettings.current().autoUpdate(); // 자동이면 조용히 다운로드, 팝업 없음
            case STAGED, NEEDS_DEPENDENCIES, FAILED -> true; // 각각 "교체 예정 / 의존성 필요 / 실패 + 직접 받기"
            case NONE, DOWNLOADING -> false;
        };
        // The key is stage plus version, so a dismissed popup returns only when the stage or the
        // version changes. For example, moving from AVAILABLE 1.5 to STAGED 1.5 prompts again.
        if (!offer || promptKey(status).equals(promptedKey)) return;
        client.method_1507(new TvUpdateScreen(title, this));
    }

    private static String promptKey(SimpleTvUpdater.Status status) {
        // The newline keeps stage and version apart inside the combined key.
        return status.stage() + "\n" + status.version();
    }

    /// 서버 접속 시 버전 확인 트리거. 전부 비동기이므로 접속을 막지 않는다.
    /// 더 새 버전이 있고 아직 받아 둔 것이 없으면 채팅으로 안내한다.
    void onMultiplayerJoin() {
        long now = System.currentTimeMillis();
        // This allows at most one check per 600,000 ms window. A join at 12:00 checks, a join at
        // 12:05 is skipped, and a join at 12:10 or later checks again.
        if (lastJoinCheckAt != Long.MIN_VALUE && now - lastJoinCheckAt < JOIN_CHECK_INTERVAL_MS) return;
        // The time is recorded before the request is sent, so a failed or offline check also
        // starts the 10-minute wait.
        lastJoinCheckAt = now;
        updater.checkAsync();

        HttpRequest request = HttpRequest.newBuilder(VERSION_ENDPOINT)
            .timeout(Duration.ofSeconds(10))
            .header("Accept", "application/json")
            .GET()
            .build();
        HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
            .thenAccept(response -> {
                try (InputStream body = response.body()) {
                    if (response.statusCode() != 200) return;
                    long contentLength = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
                    // This is a quick reject when the server declares an oversized body. A missing
                    // header gives -1 and falls through to the bounded read below.
                    if (contentLength > MAX_RESPONSE_BYTES) return;
                    // Reading one byte past the cap tells "exactly 16384 bytes" apart from
                    // "larger". A body that is missing or misreports Content-Length is still never
                    // read beyond 16385 bytes.
                    byte[] data = body.readNBytes(MAX_RESPONSE_BYTES + 1);
                    if (data.length > MAX_RESPONSE_BYTES) return;
                    // Malformed JSON or a non-object top level throws here. The exception escapes
                    // thenAccept and reaches exceptionally below, where it is logged at debug
                    // level.
                    JsonObject health = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (!health.has("latestModVersion")) return;
                    String latest = health.get("latestModVersion").getAsString().trim();
                    // Any version text that does not parse yields false here, so a malformed
                    // latestModVersion is never announced.
                    if (!isOlderVersion(UrlTvClient.VERSION, latest)) return;
                    if (autoUpdateCovers(latest)) return; // 이미 받아 둠 — 접속마다 채팅 안내 반복 안 함
                    // The response is handled on an HTTP client thread. showUpdate is handed to
                    // the client thread, which is where notifiedVersion and field_1724 are read
                    // and written.
                    client.execute(() -> showUpdate(latest));
                } catch (IOException error) {
                    // IOException is checked, so it is wrapped to leave the lambda. exceptionally
                    // then receives it like any other failure.
                    throw new CompletionException(error);
                }
            })
            .exceptionally(error -> {
                // Debug level keeps offline or unreachable checks out of normal logs.
                LOGGER.debug("SimpleTV update check failed", error); // 오프라인은 조용히 무시
                return null;
            });
    }

    /// 자동 업데이트가 이 버전을 이미 책임지는 경우 (같거나 더 새 버전이 받아져 있음).
    private boolean autoUpdateCovers(String latest) {
        // "Covered" means a staged version exists and latest is not newer than it. With 1.4
        // staged, a latest of 1.4 is covered and a latest of 1.5 is not.
        return updater.stagedVersion().filter(staged -> !SimpleTvUpdater.newer(latest, staged)).isPresent();
    }

    private void showUpdate(String latest) {
        // field_1724 is checked again because it can become null between the response arriving and
        // this running. notifiedVersion limits the chat notice to once per version per session.
        if (client.field_1724 == null || latest.equals(notifiedVersion)) return;
        notifiedVersion = latest;
        client.field_1724.method_7353(class_2561.method_43470(
            TvI18n.text("[SimpleTV] \uc0c8 \ubc84\uc804 ", "[SimpleTV] A new version ") + latest
                + TvI18n.text("\uc774(\uac00) \uc788\uc2b5\ub2c8\ub2e4. \ud604\uc7ac ", " is available. Current version: ") + UrlTvClient.VERSION + " "
        ).method_27692(class_124.field_1054).method_10852(siteLink()), false);
        if (client.field_1705 != null) {
            client.field_1705.method_1758(class_2561.method_43470(
                "SimpleTV " + latest + TvI18n.text(" \uc5c5\ub370\uc774\ud2b8\uac00 \uc788\uc2b5\ub2c8\ub2e4", " update available")
            ).method_27692(class_124.field_1054), false);
        }
    }

    /// 백그라운드 작업 알림을 채팅으로 보낸다 (월드 안일 때만).
    private void showNotice(SimpleTvUpdater.Notice notice) {
        // This switch is exhaustive over notice kinds with no default, so a new kind must be given
        // a message here.
        class_5250 message = switch (notice.kind()) {
            case STAGED -> class_2561.method_43470(TvI18n.text(
                "[SimpleTV] \uc0c8 \ubc84\uc804 " + notice.version() + "\uc744(\ub97c) \ubc1b\uc544 \ub450\uc5c8\uc2b5\ub2c8\ub2e4. \uac8c\uc784\uc744 \uc885\ub8cc\ud558\uba74 \uc790\ub3d9\uc73c\ub85c \uc124\uce58\ub429\ub2c8\ub2e4.",
                "[SimpleTV] Version " + notice.version() + " was downloaded and will be installed when you quit the game."
            )).method_27692(class_124.field_1060);
            case APPLIED -> class_2561.method_43470(TvI18n.text(
                "[SimpleTV] " + notice.version() + " \ubc84\uc804\uc73c\ub85c \uc790\ub3d9 \uc5c5\ub370\uc774\ud2b8\ub418\uc5c8\uc2b5\ub2c8\ub2e4.",
                "[SimpleTV] Updated to version " + notice.version() + "."
            )).method_27692(class_124.field_1060);
            case APPLY_FAILED -> class_2561.method_43470(TvI18n.text(
                "[SimpleTV] \uc790\ub3d9 \uc5c5\ub370\uc774\ud2b8\ub97c \uc801\uc6a9\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4(" + notice.detail() + "). \ub2e4\uc74c\uc5d0 \uac8c\uc784\uc744 \uc885\ub8cc\ud560 \ub54c \ub2e4\uc2dc \uc2dc\ub3c4\ud569\ub2c8\ub2e4.",
                "[SimpleTV] The update could not be installed (" + notice.detail() + "). It will be retried the next time you quit."
            )).method_27692(class_124.field_1054);
            case APPLY_GAVE_UP -> class_2561.method_43470(TvI18n.text(
                "[SimpleTV] \uc790\ub3d9 \uc5c5\ub370\uc774\ud2b8\ub97c \uc5ec\ub7ec \ubc88 \uc801\uc6a9\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \ub2e4\uc6b4\ub85c\ub4dc \uc0ac\uc774\ud2b8\uc5d0\uc11c \uc9c1\uc811 \uad50\uccb4\ud574 \uc8fc\uc138\uc694. ",
                "[SimpleTV] The update failed to install several times. Please replace the jar from the download site. "
            )).method_27692(class_124.field_1054).method_10852(siteLink());
            case NEEDS_DEPENDENCIES -> class_2561.method_43470(TvI18n.text(
                "[SimpleTV] \uc0c8 \ubc84\uc804 " + notice.version() + "\uc744(\ub97c) \uc4f0\ub824\uba74 \uba3c\uc800 \uc5c5\ub370\uc774\ud2b8\ud560 \ubaa8\ub4dc\uac00 \uc788\uc2b5\ub2c8\ub2e4: "
                    + notice.detail() + " ",
                "[SimpleTV] Version " + notice.version() + " needs newer mods first: " + notice.detail() + " "
            )).method_27692(class_124.field_1054).method_10852(siteLink());
        };
        if (client.field_1724 != null) client.field_1724.method_7353(message, false);
    }

    private static class_2561 siteLink() {
        return class_2561.method_43470(TvI18n.text("[\ub2e4\uc6b4\ub85c\ub4dc \uc0ac\uc774\ud2b8 \uc5f4\uae30]", "[Open download site]"))
            .method_27694(style -> style
                .method_10977(class_124.field_1060)
                .method_30938(true)
                .method_10958(new class_2558.class_10608(UPDATE_PAGE))
                .method_10949(new class_2568.class_10613(
                    class_2561.method_43470(TvI18n.text(
                        "\ud074\ub9ad\ud574\uc11c SimpleTV \uc5c5\ub370\uc774\ud2b8 \ud398\uc774\uc9c0 \uc5f4\uae30",
                        "Click to open the SimpleTV update page"
                    ))
                )));
    }

    /// 버전 비교는 Fabric Loader SemanticVersion.compareTo 위임.
    private static boolean isOlderVersion(String current, String latest) {
        try {
            // Versions are compared by the loader's version ordering, not as plain text.
            return SemanticVersion.parse(current).compareTo(SemanticVersion.parse(latest)) < 0;
        } catch (Exception ignored) {
            return false; // 버전 파싱 실패 시 조용히 넘어감
        }
    }

}
