package standin.launch;

/**
 * One running stand-in client as the start and the tests see it. It is implemented inside the
 * client's own class loader; only this interface and JDK types cross over.
 */
public interface ClientControl {
    /** Runs one console line on the client thread and returns once it has been handled. */
    void run(String line) throws Exception;

    /** Runs a public static method of a class in this client's loader on the client thread. */
    Object call(String className, String method, Object... args) throws Exception;

    /** CLIENT_STOPPING, then the loop ends; returns when it has. */
    void stop();

    boolean running();
}
