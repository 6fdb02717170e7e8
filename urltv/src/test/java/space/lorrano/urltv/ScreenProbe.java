/*
 * Each accessor looks up UrlTvClient.manager() afresh on every call and returns one plain boolean,
 * int or String, so a reflective caller outside the mod can compare the result directly without
 * holding any mod object.
 */
package space.lorrano.urltv;

/** Reads the mod's state for ScreensTest; called through TestClient.call on the client thread. */
final class ScreenProbe {
    private ScreenProbe() {
    }

    static boolean tvExists(String id) {
        return UrlTvClient.manager().find(id).isPresent();
    }

    static boolean viewLocked(String id) {
        // orElseThrow makes an unknown id fail the call instead of giving a default; tvExists is
        // the accessor to use when the TV may be gone.
        return UrlTvClient.manager().find(id).orElseThrow().viewLocked;
    }

    static int queueSize(String id) {
        return UrlTvClient.manager().find(id).orElseThrow().queue.size();
    }

    static String relayStatus() {
        return UrlTvClient.manager().relayStatus();
    }

    static String roomDirectoryError() {
        return UrlTvClient.manager().roomDirectoryError();
    }

    static boolean radioJoined() {
        return UrlTvClient.manager().radio().joined();
    }

    static int radioTracks() {
        return UrlTvClient.manager().radio().tracks().size();
    }
}
