package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SDK's server and the stats server: a small HTTP server on this machine's loopback
 * address that records every POST (path and body) and answers it with the status it is set to, 200
 * unless told otherwise.
 */
public class SdkServer {

    private final HttpServer server;
    private final List<String> received = new ArrayList<>();
    private volatile int status = 200;

    /**
     * Starts listening; port 0 takes a free port.
     */
    public SdkServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if ("POST".equals(exchange.getRequestMethod())) {
                synchronized (received) {
                    received.add(exchange.getRequestURI().getPath() + " " + body);
                }
            }
        }
        byte[] answer = (status == 200 ? "OK" : "FAILED").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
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
