package space.lorrano.urltv;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;

/** Runs in a test client in setup mode: points the setup's installer at a jar on this machine. */
final class MediaSetupProbe {
    private MediaSetupProbe() {
    }

    static void installFrom(String url, long size, String sha512) throws ReflectiveOperationException {
        MediaDependencies.Artifact jar = new MediaDependencies.Artifact("watermedia", "WaterMedia", "watermedia-3.0.1.jar",
                URI.create(url), size, sha512, List.of("1.21.1"));
        Field installer = MediaSetup.class.getDeclaredField("installer");
        installer.setAccessible(true);
        installer.set(null, new MediaInstaller(List.of(jar), MediaDependencies.modsDirectory(), MediaDependencies.overrideFile(),
                SimpleTvUpdater.minecraftVersion(), "SimpleTV test", MediaDependencies.Artifact::url));
    }
}
