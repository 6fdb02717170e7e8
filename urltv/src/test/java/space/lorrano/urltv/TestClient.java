package space.lorrano.urltv;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import standin.launch.ClientControl;
import standin.launch.Launch;

/**
 * A stand-in client started in this JVM, as the start does, with its console output kept for the
 * test. Each client runs in its own class loader, so two of them can join one relay.
 */
final class TestClient implements AutoCloseable {
    private final List<String> output = new ArrayList<>();
    private final ClientControl control;

    TestClient(Path gameDir, String... options) {
        List<String> args = new ArrayList<>(List.of("--game-dir", gameDir.toString()));
        args.addAll(List.of(options));
        this.control = Launch.start(line -> {
            synchronized (output) {
                output.add(line);
                output.notifyAll();
            }
        }, args.toArray(String[]::new));
    }

    /** Runs console lines in order. */
    TestClient run(String... lines) throws Exception {
        for (String line : lines) control.run(line);
        return this;
    }

    /** Runs a static method of the client's own classes on its thread. */
    Object call(String className, String method, Object... args) throws Exception {
        return control.call(className, method, args);
    }

    /** The first output line so far, or within the timeout, that matches the pattern. */
    String await(String regex, Duration timeout) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        long deadline = System.nanoTime() + timeout.toNanos();
        synchronized (output) {
            while (true) {
                for (String line : output) {
                    if (pattern.matcher(line).find()) return line;
                }
                long left = deadline - System.nanoTime();
                if (left <= 0) throw new AssertionError("No line matching " + regex + " in:\n" + String.join("\n", output));
                output.wait(Math.max(1, left / 1_000_000));
            }
        }
    }

    /** Forgets the output so far. */
    void clear() {
        synchronized (output) {
            output.clear();
        }
    }

    List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    @Override
    public void close() {
        control.stop();
    }
}
