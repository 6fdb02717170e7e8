package space.lorrano.urltv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The update hosts the code names (updates.example, update-relay.example) on this machine: an
 * HTTPS proxy that answers each CONNECT itself, with a certificate made for the test, and serves
 * the files put in {@link #files} by path. Clients reach it through the JVM's proxy and TLS
 * settings, which {@link #route} sets while a client is built and {@link #javaOptions} gives a
 * started process.
 */
final class UpdateHost implements AutoCloseable {
    static final String PASSWORD = "update-host";

    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Path trustStore;
    private final SSLContext tls;
    private final ServerSocket server;

    UpdateHost(Path directory) throws Exception {
        trustStore = directory.resolve("update-host.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", trustStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-alias", "host", "-keyalg", "EC", "-dname", "CN=updates.example", "-validity", "2",
                "-ext", "SAN=dns:updates.example,dns:update-relay.example")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance(trustStore.toFile(), PASSWORD.toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread.ofVirtual().start(() -> answer(socket));
                } catch (IOException closed) {
                    return;
                }
            }
        }, "update host");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Builds with this host as the JVM's proxy and trusted TLS server, then puts the defaults back. */
    <T> T route(Callable<T> build) throws Exception {
        ProxySelector proxies = ProxySelector.getDefault();
        SSLContext context = SSLContext.getDefault();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort())));
        SSLContext.setDefault(tls);
        try {
            return build.call();
        } finally {
            ProxySelector.setDefault(proxies);
            SSLContext.setDefault(context);
        }
    }

    /** The same for a started JVM, as system properties. */
    List<String> javaOptions() {
        return List.of("-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + server.getLocalPort(),
                "-Djavax.net.ssl.trustStore=" + trustStore, "-Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }

    private void answer(Socket socket) {
        try (socket) {
            head(socket.getInputStream());
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), false)) {
                secure.setUseClientMode(false);
                String path = head(secure.getInputStream()).split(" ")[1];
                byte[] body = files.get(path);
                OutputStream out = secure.getOutputStream();
                out.write(((body == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Length: "
                        + (body == null ? 0 : body.length) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                if (body != null) out.write(body);
                out.flush();
            }
        } catch (IOException | RuntimeException dropped) {
            // The client went away.
        }
    }

    /** The request line, after reading the head up to its empty line. */
    private static String head(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && !head.toString().endsWith("\r\n\r")) head.append((char) c);
        return head.substring(0, Math.max(0, head.indexOf("\r\n")));
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
