/*
 * Gives a user-facing reason why FFmpeg is unusable, or null when it has loaded. Also turns
 * user-entered URLs into MRLs and replaces any link MediaUrlPolicy rejects with a blocked URI that
 * SimpleTvAudioPlatform.resolve reports as an error.
 */
package space.lorrano.urltv;

import java.net.URI;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.watermedia.api.codecs.CodecsAPI;
import org.watermedia.api.player.MRL;
import org.watermedia.api.player.PlayerAPI;

@Environment(EnvType.CLIENT)
final class SimpleTvMedia {
    static final String BLOCKED_SCHEME = "simpletv-blocked";
    private static final URI BLOCKED = URI.create(BLOCKED_SCHEME + ":unsupported-link");

    private SimpleTvMedia() {
    }

    /**
     * The checks run in order: loaded gives null, then the missing binaries mod, then "not loaded
     * and no error reported", which is read as disabled in config. Anything else is treated as a
     * failed load.
     */
    static String ffmpegProblem() {
        if (CodecsAPI.ffmpegLoaded()) return null;
        if (!FabricLoader.getInstance().isModLoaded("watermedia_binaries")) {
            return TvI18n.text(
                    "FFmpeg 엔진이 없습니다. WaterMedia Binaries 모드를 설치한 뒤 게임을 다시 시작하세요.",
                    "The FFmpeg engine is missing. Install the WaterMedia Binaries mod and restart the game.");
        }
        if (!CodecsAPI.ffmpegError()) {
            return TvI18n.text(
                    "FFmpeg 엔진이 WaterMedia 설정에서 꺼져 있습니다. config/watermedia.toml의 [codecs.ffmpeg] disable을 false로 바꾸고 게임을 다시 시작하세요.",
                    "The FFmpeg engine is turned off in WaterMedia's settings. Set disable under [codecs.ffmpeg] in config/watermedia.toml to false and restart the game.");
        }
        return TvI18n.text(
                "FFmpeg 엔진 파일을 불러오지 못했습니다. 백신이 WaterMedia 파일을 막았거나 파일이 손상됐을 수 있습니다. 로그(latest.log)의 'Failed to load FFMPEG' 부분을 확인하세요.",
                "Could not load the FFmpeg engine files. An antivirus may have blocked WaterMedia's files, or they are damaged. See 'Failed to load FFMPEG' in latest.log.");
    }

    /**
     * The URL is trimmed before parsing. A policy-approved string that URI.create still rejects
     * falls through to the blocked URI rather than throwing.
     */
    static MRL mrl(String url) {
        if (MediaUrlPolicy.isHttpUrl(url)) {
            try {
                return PlayerAPI.mrl(URI.create(url.trim()));
            } catch (final IllegalArgumentException ignored) {
            }
        }
        return PlayerAPI.mrl(BLOCKED);
    }
}
