package space.lorrano.urltv;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class TvInviteCodec {
    private static final String PREFIX = "UTV1_";
    /**
     * The payload may appear anywhere in a message. Only URL-safe Base64 characters, 20 or more of
     * them, can match, and the whole run is taken, so a long invite is never cut short.
     */
    private static final Pattern PAYLOAD =
        Pattern.compile("UTV1_([A-Za-z0-9_-]{20,})");

    private TvInviteCodec() {
    }

    static String message(String hostName, String invite) {
        String value = hostName + '\n' + invite;
        // The URL-safe alphabet without padding yields only the characters the payload pattern
        // accepts, so find can recover the whole token.
        String encoded = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(value.getBytes(StandardCharsets.UTF_8));
        return TvI18n.text("SimpleTV 모드 초대입니다. ", "SimpleTV mod invite. ") + PREFIX + encoded;
    }

    static Optional<Decoded> find(String message) {
        // Overlong messages are dropped before any regex or decoding work, and only the first
        // match is used.
        if (message == null || message.length() > 512) {
            return Optional.empty();
        }
        Matcher matcher = PAYLOAD.matcher(message);
        if (!matcher.find()) {
            return Optional.empty();
        }
        try {
            String value = new String(Base64.getUrlDecoder().decode(matcher.group(1)),
                StandardCharsets.UTF_8);
            int separator = value.indexOf('\n');
            if (separator <= 0 || separator >= value.length() - 1) {
                return Optional.empty();
            }
            String hostName = value.substring(0, separator);
            String invite = value.substring(separator + 1);
            if (!hostName.matches("[A-Za-z0-9_]{1,16}")
                || !invite.startsWith("urltv://") || invite.length() > 256) {
                return Optional.empty();
            }
            return Optional.of(new Decoded(hostName, invite));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    @Environment(EnvType.CLIENT)
    record Decoded(String hostName, String invite) {
    }
}
