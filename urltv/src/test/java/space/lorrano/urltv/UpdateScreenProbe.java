package space.lorrano.urltv;

import java.lang.reflect.Field;

import net.minecraft.class_310;

/** Runs in a test client: the update screen over a checker whose updater is put in a stage. */
final class UpdateScreenProbe {
    private static TvUpdateChecker checker;

    private UpdateScreenProbe() {
    }

    /** Sets the updater's status as stage() and check() set it, and opens the screen if it is not open. */
    static void show(String stage, long done) throws ReflectiveOperationException {
        class_310 client = class_310.method_1551();
        if (checker == null) checker = new TvUpdateChecker(client);
        Field updater = TvUpdateChecker.class.getDeclaredField("updater");
        Field status = SimpleTvUpdater.class.getDeclaredField("status");
        updater.setAccessible(true);
        status.setAccessible(true);
        status.set(updater.get(checker), new SimpleTvUpdater.Status(SimpleTvUpdater.Stage.valueOf(stage), "1.0.1",
                4L << 20, done, stage.equals("FAILED") ? "download HTTP 503" : "watermedia >=9.0.0"));
        if (!(client.field_1755 instanceof TvUpdateScreen)) client.method_1507(new TvUpdateScreen(client.field_1755, checker));
    }
}
