// Part of the start: the console. Starts a client with the command-line options, then runs each line of standard input
// on it; "quit" or the end of input stops the client and exits.
package standin.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        ClientControl control;
        try {
            control = Launch.start(System.out::println, args);
        } catch (RuntimeException failed) {
            System.out.println(message(failed));
            System.exit(1);
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("quit")) {
            if (line.isBlank()) continue;
            try {
                control.run(line);
            } catch (Exception failed) {
                System.out.println(message(failed));
            }
            if (!control.running()) System.exit(0);
        }
        control.stop();
        System.exit(0);
    }

    private static String message(Throwable failed) {
        return failed.getMessage() != null ? failed.getMessage() : failed.getClass().getName();
    }
}
