// Part of the start, standing in for the game's main loop: one client thread that loads the mods'
// client entrypoints, fires CLIENT_STARTED, shows the title screen and then runs 20 ticks a second,
// drawing a frame (world, HUD, screen) after each tick. Console lines run on this thread.
package standin.client;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1041;
import net.minecraft.class_239;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_746;

import standin.launch.ClientControl;
import standin.launch.LaunchContext;
import standin.loader.FabricLoaderImpl;

public final class GameClient implements ClientControl {
    /**
     * The window is a fixed 1280 by 720 pixels, and all GUI drawing is scaled by GUI_SCALE, so one
     * GUI unit covers 2 by 2 pixels. The game's own window can be resized, and the user sets its
     * scale.
     */
    static final int WIDTH = 1280;
    static final int HEIGHT = 720;
    static final int GUI_SCALE = 2;
    private static final long TICK_NANOS = 50_000_000L;

    private final LaunchContext context;
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile Throwable startFailure;
    private volatile boolean running;
    private volatile boolean stopping;
    private class_310 client;
    private Console console;
    private WorldView world;
    private volatile GuiFrame gui;
    private final Object frameLock = new Object();
    private long frames;

    private GameClient(LaunchContext context) {
        this.context = context;
    }

    static ClientControl start(LaunchContext context) {
        GameClient game = new GameClient(context);
        Thread thread = new Thread(game::run, "Render thread");
        thread.setContextClassLoader(GameClient.class.getClassLoader());
        thread.start();
        try {
            game.started.await();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        if (game.startFailure != null) throw new IllegalStateException("The client did not start", game.startFailure);
        return game;
    }

    private void run() {
        try {
            FabricLoaderImpl.install(context);
            world = WorldView.create(context.output(), WIDTH, HEIGHT);
            client = new class_310(Thread.currentThread(), context.output(), context.language(),
                    new class_1041(WIDTH, HEIGHT, GUI_SCALE));
            world.attach(client);
            console = new Console(this, client, context);
            for (ClientModInitializer initializer : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
                initializer.onInitializeClient();
            }
            client.method_1507(new class_442());
            ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
            running = true;
        } catch (Throwable failure) {
            startFailure = failure;
            started.countDown();
            stopped.countDown();
            return;
        }
        started.countDown();
        try {
            loop();
        } finally {
            running = false;
            world.close();
            stopped.countDown();
        }
    }

    private void loop() {
        long nextTick = System.nanoTime();
        while (!stopping) {
            client.runTasks();
            if (client.stopRequested()) {
                shutdown();
                break;
            }
            long now = System.nanoTime();
            if (now >= nextTick) {
                tick();
                nextTick += TICK_NANOS;
                // Each pass runs at most one tick, then draws a frame. A backlog of more than 20
                // ticks is dropped by restarting the schedule from now. The game instead runs up
                // to 10 ticks before a frame.
                if (now - nextTick > 20 * TICK_NANOS) nextTick = now;
            }
            client.method_61966().setTickProgress(Math.clamp((float) (TICK_NANOS - (nextTick - System.nanoTime())) / TICK_NANOS, 0.0f, 1.0f));
            frame();
            // After each frame the thread sleeps until the next tick is due, so frames come about
            // once a tick, 20 a second. The game draws frames between ticks as fast as its frame
            // limit allows.
            long sleep = nextTick - System.nanoTime();
            if (sleep > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(Math.min(sleep, TICK_NANOS));
                } catch (InterruptedException interrupted) {
                    break;
                }
            }
        }
    }

    /**
     * One client tick: the player's tick (its position at the start of the tick is where frames
     * interpolate from), the crosshair target (the world has no terrain, so always a miss), the
     * screen, then END_CLIENT_TICK.
     */
    private void tick() {
        class_746 player = client.field_1724;
        if (player != null) {
            player.setPosition(player.method_73189());
            client.field_1765 = new class_239(player.method_33571().method_1019(player.method_5828(1.0f).method_1021(4.5)),
                    class_239.class_240.field_1333);
        }
        class_437 screen = client.field_1755;
        if (screen != null) screen.method_25393();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    /** One frame: the world (with a display), then the HUD in a world and the open screen over it. */
    private void frame() {
        world.render();
        gui = drawGui();
        synchronized (frameLock) {
            frames++;
            frameLock.notifyAll();
        }
    }

    /**
     * The HUD and the open screen, each on a layer of its own: a screen over a world blurs what lies
     * under it (world and HUD) and darkens it, as the game's screen background does; the chat
     * screen has no background.
     */
    private GuiFrame drawGui() {
        int width = client.method_22683().method_4486();
        int height = client.method_22683().method_4502();
        int mouseX = (int) client.field_1729.x();
        int mouseY = (int) client.field_1729.y();
        BufferedImage hud = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        if (client.field_1687 != null) draw(hud, context -> client.field_1705.method_1753(context, client.method_61966()));
        class_437 screen = client.field_1755;
        if (screen == null) return new GuiFrame(hud, null, false);
        boolean background = client.field_1687 != null && !(screen instanceof net.minecraft.class_408);
        BufferedImage layer = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        draw(layer, context -> {
            if (background) context.method_25296(0, 0, width, height, 0xC0101010, 0xD0101010);
            screen.method_25394(context, mouseX, mouseY, client.method_61966().method_60637(false));
            screen.afterRenderEvent().invoker().afterRender(screen, context, mouseX, mouseY,
                    client.method_61966().method_60637(false));
        });
        return new GuiFrame(hud, layer, background);
    }

    private void draw(BufferedImage image, java.util.function.Consumer<class_332> drawing) {
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.scale(GUI_SCALE, GUI_SCALE);
            drawing.accept(new class_332(graphics, client.method_22683().method_4486(), client.method_22683().method_4502()));
        } finally {
            graphics.dispose();
        }
    }

    /** The last frame: the world image (when rendered) with the GUI drawn over it. */
    BufferedImage screenshot() {
        GuiFrame last = gui == null ? drawGui() : gui;
        BufferedImage frame = world.readFrame(WIDTH, HEIGHT);
        Graphics2D graphics = frame.createGraphics();
        graphics.drawImage(last.hud(), 0, 0, null);
        if (last.blurBehind()) blur(frame, graphics);
        if (last.screen() != null) graphics.drawImage(last.screen(), 0, 0, null);
        graphics.dispose();
        return frame;
    }

    /** Blurs the image in place: averaged down to an eighth by halving, then drawn back up smoothly. */
    private static void blur(BufferedImage image, Graphics2D graphics) {
        BufferedImage small = image;
        for (int step = 0; step < 3; step++) {
            BufferedImage half = new BufferedImage(small.getWidth() / 2, small.getHeight() / 2, BufferedImage.TYPE_INT_ARGB);
            Graphics2D halving = half.createGraphics();
            halving.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            halving.drawImage(small, 0, 0, half.getWidth(), half.getHeight(), null);
            halving.dispose();
            small = half;
        }
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(small, 0, 0, image.getWidth(), image.getHeight(), null);
    }

    /** Waits until the client has drawn one more frame, so that each console line is seen by the next as a user's input is. */
    private void awaitNextFrame() throws InterruptedException {
        synchronized (frameLock) {
            long target = frames + 1;
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            while (frames < target && running && System.nanoTime() < deadline) frameLock.wait(50);
        }
    }

    private void shutdown() {
        if (client.field_1687 != null) console.disconnect();
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        stopping = true;
    }

    @Override
    public void run(String line) throws Exception {
        String trimmed = line.strip();
        if (trimmed.isEmpty()) return;
        if (trimmed.startsWith("wait ") || trimmed.equals("wait")) {
            Console.waitSeconds(trimmed);
            return;
        }
        if (trimmed.equals("quit")) {
            stop();
            return;
        }
        // suggest keeps the trailing space: after "/tv url " the ids are listed, after "/tv url" the word url.
        String input = trimmed.startsWith("suggest ") ? line.stripLeading() : trimmed;
        onThread(() -> {
            console.execute(input);
            return null;
        });
        awaitNextFrame();
    }

    @Override
    public Object call(String className, String method, Object... args) throws Exception {
        Class<?> type = Class.forName(className, true, GameClient.class.getClassLoader());
        Method target = Arrays.stream(type.getDeclaredMethods())
                .filter(candidate -> candidate.getName().equals(method) && Modifier.isStatic(candidate.getModifiers())
                        && candidate.getParameterCount() == args.length)
                .findFirst()
                .orElseThrow(() -> new NoSuchMethodException(className + "." + method + " with " + args.length + " arguments"));
        target.setAccessible(true);
        return onThread(() -> target.invoke(null, args));
    }

    private <T> T onThread(ThrowingSupplier<T> work) throws Exception {
        if (!running) throw new IllegalStateException("The client is not running");
        CompletableFuture<T> result = new CompletableFuture<>();
        client.execute(() -> {
            try {
                result.complete(work.get());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        try {
            return result.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException failed) {
            Throwable cause = failed.getCause();
            if (cause instanceof java.lang.reflect.InvocationTargetException invocation) cause = invocation.getCause();
            if (cause instanceof Exception exception) throw exception;
            throw new IllegalStateException(cause);
        }
    }

    @Override
    public void stop() {
        if (!running) return;
        client.execute(client::method_1592);
        try {
            stopped.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean running() {
        return running;
    }

    private record GuiFrame(BufferedImage hud, BufferedImage screen, boolean blurBehind) {
    }

    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        T get() throws Exception;
    }
}
