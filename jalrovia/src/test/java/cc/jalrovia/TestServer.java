/*
 * An HTTP server on a loopback port picked by the system. GET returns the bytes registered with
 * put, or 404, and POST bodies are stored and answered with {}. Every GET path and POST body is
 * appended to a public list. The lists are copy-on-write because handler threads write them while
 * tests read them.
 */
package cc.jalrovia;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A small HTTP server on loopback for tests: GET serves the files put in, POST bodies are kept. */
public final class TestServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<String> posts = new CopyOnWriteArrayList<>();
    public final List<String> gets = new CopyOnWriteArrayList<>();

    public TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            int code;
            // Any method other than POST is handled as a GET.
            if ("POST".equals(exchange.getRequestMethod())) {
                posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = "{}".getBytes(StandardCharsets.UTF_8);
                code = 200;
            } else {
                gets.add(path);
                body = files.get(path);
                code = body == null ? 404 : 200;
                if (body == null) body = new byte[0];
            }
            // A length of -1 tells HttpServer there is no body, so a 404 and an empty registered
            // file both send none.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public TestServer put(String path, byte[] body) {
        files.put(path, body);
        return this;
    }

    public TestServer put(String path, String body) {
        return put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public String url(String path) {
        // The port is the one the system chose when port 0 was requested.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
