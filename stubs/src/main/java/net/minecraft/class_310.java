// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the client singleton with its
// player, world, screen, HUD, input, options and connection. The loop that drives it (ticks, frames,
// the console) is the start's, in standin.client.GameClient.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public class class_310 implements Executor {
    private static class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    public final class_329 field_1705;
    public final class_309 field_1774;
    public final class_312 field_1729;
    public final class_315 field_1690 = new class_315();
    public class_239 field_1765;
    public final class_761 field_1769 = new class_761();

    private final Thread thread;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Consumer<String> output;
    private final class_1041 window;
    private final class_1076 language;
    private final class_1144 sounds = new class_1144();
    private final class_276 framebuffer;
    private final class_898 entityRenderDispatcher = new class_898();
    private final class_4599 bufferBuilders = new class_4599();
    private final class_9779 tickCounter = new class_9779();
    private final class_757 gameRenderer = new class_757();
    private class_634 networkHandler;
    private class_642 serverEntry;
    private class_1132 integratedServer;
    private boolean runningTasks;
    private volatile boolean stopRequested;

    public class_310(Thread thread, Consumer<String> output, String languageCode, class_1041 window) {
        this.thread = thread;
        this.output = output;
        this.language = new class_1076(languageCode);
        this.window = window;
        this.framebuffer = new class_276(window.method_4489(), window.method_4506());
        this.field_1705 = new class_329(this);
        this.field_1774 = new class_309(this);
        this.field_1729 = new class_312(this);
        instance = this;
    }

    /** getInstance(). */
    public static class_310 method_1551() {
        return instance;
    }

    /** A line for the console (chat, action bar, screens, what goes to the server). */
    public void output(String line) {
        output.accept(line);
    }

    /** setScreen(Screen): the old screen is removed, the new one initialised at the scaled window size. */
    public void method_1507(class_437 screen) {
        if (screen == null && field_1687 == null) screen = new class_442();
        class_437 previous = field_1755;
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
        if (previous != screen) {
            output("[screen] " + (screen == null ? "none" : screen.getClass().getName()));
        }
    }

    /** execute(Runnable): inline on the client thread, queued from any other thread or while tasks run. */
    @Override
    public void execute(Runnable task) {
        if (runningTasks || !method_18854()) tasks.add(task);
        else task.run();
    }

    /** Runs the queued tasks; the loop calls it once per frame. */
    public void runTasks() {
        runningTasks = true;
        try {
            for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        } finally {
            runningTasks = false;
        }
    }

    /** isOnThread(). */
    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    /** getLanguageManager(). */
    public class_1076 method_1526() {
        return language;
    }

    /** getWindow(). */
    public class_1041 method_22683() {
        return window;
    }

    /** getSoundManager(). */
    public class_1144 method_1483() {
        return sounds;
    }

    /** getFramebuffer(). */
    public class_276 method_1522() {
        return framebuffer;
    }

    /** getEntityRenderDispatcher(). */
    public class_898 method_1561() {
        return entityRenderDispatcher;
    }

    /** getBufferBuilders(). */
    public class_4599 method_22940() {
        return bufferBuilders;
    }

    /** getRenderTickCounter(). */
    public class_9779 method_61966() {
        return tickCounter;
    }

    /** gameRenderer. */
    public class_757 gameRenderer() {
        return gameRenderer;
    }

    /** getCameraEntity(). */
    public class_1297 method_1560() {
        return field_1724;
    }

    /** getNetworkHandler(): null outside a world. */
    public class_634 method_1562() {
        return networkHandler;
    }

    /** getCurrentServerEntry(): null in singleplayer. */
    public class_642 method_1558() {
        return serverEntry;
    }

    /** getServer(): the integrated server in singleplayer, else null. */
    public class_1132 method_1576() {
        return integratedServer;
    }

    /** isWindowFocused(): the stand-in's window always has the focus. */
    public boolean method_1569() {
        return true;
    }

    /** scheduleStop(). */
    public void method_1592() {
        stopRequested = true;
    }

    public boolean stopRequested() {
        return stopRequested;
    }

    /** Joins a world: the start's part of what the game does on joining a singleplayer or remote server. */
    public void joinWorld(class_638 world, class_746 player, class_634 handler, class_642 server, class_1132 integrated) {
        this.field_1687 = world;
        this.field_1724 = player;
        this.networkHandler = handler;
        this.serverEntry = server;
        this.integratedServer = integrated;
        world.method_18456().add(player);
    }

    /** Leaves the world. */
    public void leaveWorld() {
        this.field_1687 = null;
        this.field_1724 = null;
        this.networkHandler = null;
        this.serverEntry = null;
        this.integratedServer = null;
        this.field_1765 = null;
    }

    /** doItemUse(): the right-click action (uses the held item; here it only counts). */
    private void method_1583() {
        if (field_1724 != null) field_1724.itemUses++;
    }

    /** The right-click binding fired while no screen is open. */
    public void useKeyPressed() {
        method_1583();
    }
}
