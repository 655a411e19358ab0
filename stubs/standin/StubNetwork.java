package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's fixed https hosts (the tracker, links.example, the Customer.io CDP
 * host): one HTTP server on loopback, and the setting that routes this JVM's https requests to
 * it, the host put before the path. It records each request as "host/path?query"; it serves
 * /app/version.json from stubs/version.json (or the body a test sets), a GIF for the tracker's
 * pixel and an empty 200 for any other path. A host in {@link #unreachable} refuses connections.
 */
public final class StubNetwork {
    private static final byte[] GIF = {
        'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 0, ';'
    };
    private static final List<String> received = new ArrayList<>();
    private static HttpServer server;

    /** Body of /app/version.json; null serves stubs/version.json. */
    public static volatile String versionJson;
    public static final Set<String> unreachable = ConcurrentHashMap.newKeySet();

    private StubNetwork() {}

    public static synchronized void start() throws IOException {
        // URL.setURLStreamHandlerFactory throws an Error if called twice in one JVM, so this guard
        // must stay.
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", StubNetwork::answer);
        server.start();
        final int port = server.getAddress().getPort();
        final String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        // Returning null leaves every other protocol, plain http included, to the JVM's own
        // handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (unreachable.contains(u.getHost())) throw new ConnectException(u.getHost() + " unreachable");
                return new URL("http", loopback, port, "/" + u.getHost() + u.getFile()).openConnection();
            }
        });
    }

    /** What reached the server so far, in order. */
    public static List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public static void reset() {
        synchronized (received) {
            received.clear();
        }
        versionJson = null;
        unreachable.clear();
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        synchronized (received) {
            received.add(path.substring(1) + (query != null ? "?" + query : ""));
        }
        byte[] body = new byte[0];
        if (path.endsWith("/app/version.json")) {
            String json = versionJson;
            body = json != null ? json.getBytes("UTF-8") : Files.readAllBytes(Paths.get("stubs/version.json"));
        } else if (path.endsWith(".gif")) {
            body = GIF;
        }
        // Sending -1 as the length means no body follows.
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
