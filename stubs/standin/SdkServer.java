package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SDK's server, the stats server and the promo server: a small HTTP server on this
 * machine's loopback address. It records every POST (path and body) and answers it with the status it is
 * set to, 200 unless told otherwise; a handshake or a sync is answered with the settings it holds for its
 * clients. A GET is answered with the file of that path under stubs/promo, 404 where it holds none; the
 * app reaches it through the JVM's proxy settings (http.proxyHost, http.proxyPort).
 */
public class SdkServer {

    private static final Path FILES = Paths.get("stubs", "promo");

    private final HttpServer server;
    private final List<String> received = new ArrayList<>();
    private volatile int status = 200;
    private volatile String settings = "{}";

    /**
     * Starts listening; port 0 takes a free port.
     */
    public SdkServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod())) {
            Path file = FILES.resolve(path.substring(1));
            boolean held = Files.isRegularFile(file);
            answer(exchange, held ? 200 : 404, held ? Files.readAllBytes(file) : new byte[0]);
            return;
        }
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if ("POST".equals(exchange.getRequestMethod())) {
                synchronized (received) {
                    received.add(path + " " + body);
                }
            }
        }
        boolean settingsAsked = path.endsWith("/handshake") || path.endsWith("/sync");
        answer(exchange, status, (status != 200 ? "FAILED" : settingsAsked ? settings : "OK").getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, byte[] answer) throws IOException {
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * The base address, e.g. http://127.0.0.1:8765
     */
    public String getAddress() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The settings that a handshake or a sync is answered with, a JSON object.
     */
    public void setSettings(String settings) {
        this.settings = settings;
    }

    /**
     * Every POST received so far, as "path body".
     */
    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
