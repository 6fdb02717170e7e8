// Stand-in for WaterMedia's org.watermedia.api.platform.PlatformException: a platform's refusal or
// failure to resolve a link; the message is what players are shown.
package org.watermedia.api.platform;

public class PlatformException extends Exception {
    private final String platform;

    public PlatformException(String platformName, String message) {
        super(message);
        this.platform = platformName;
    }

    @Override
    public String toString() {
        return "PlatformException[" + platform + "]: " + getMessage();
    }
}
