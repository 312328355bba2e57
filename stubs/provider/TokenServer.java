package provider;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the mail provider's token server, which can't be had here: an HTTP server on
 * 127.0.0.1 that answers /perl/token.pl?O=old;N=new and keeps each old to new token change it is
 * told of. start() also points the app's https requests for tokens.provider.example at it, so
 * nothing reaches the real host.
 */
public class TokenServer {

    public static final String HOST = "tokens.provider.example";
    private static volatile int port;

    /** Old token to new token, as reported. */
    public final Map<String, String> changes = new ConcurrentHashMap<>();
    private final HttpServer server;

    private TokenServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/perl/token.pl", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String old = null, token = null;
            for (String pair : query == null ? new String[0] : query.split(";")) {
                if (pair.startsWith("O=")) old = pair.substring(2);
                if (pair.startsWith("N=")) token = pair.substring(2);
            }
            boolean ok = old != null && !old.isEmpty() && token != null && !token.isEmpty();
            if (ok) changes.put(old, token);
            byte[] body = (ok ? "OK" : "O and N are needed").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(ok ? 200 : 400, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Starts a server on a free loopback port and sends https://tokens.provider.example to it. */
    public static synchronized TokenServer start() throws IOException {
        TokenServer s = new TokenServer();
        // A JVM takes one factory: it is set once and follows the newest server's port.
        if (port == 0) URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (!HOST.equals(u.getHost())) throw new IOException("no network here: " + u.getHost());
                return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
            }
        });
        port = s.server.getAddress().getPort();
        return s;
    }

    public void stop() {
        server.stop(0);
    }
}
