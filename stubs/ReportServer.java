// A stand-in for the collection server, for tests and local runs only: `java stubs/ReportServer.java 8080`.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on loopback, stores each request body, and replies 200 JSON: paths ending /report get a
 * rising batch count, /bind echoes the body, others echo method, query and body.
 */
public class ReportServer {
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    public final HttpServer server;
    private int batches;

    public ReportServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        bodies.add(body);
        System.out.println(exchange.getRequestMethod() + " " + path + " " + body);
        String json = body.isEmpty() ? "null" : body;
        String response = path.endsWith("/report") ? "{\"message\":\"success\",\"batch\":" + ++batches + "}"
                : path.endsWith("/bind") ? "{\"message\":\"success\",\"bound\":" + json + "}"
                : "{\"method\":\"" + exchange.getRequestMethod() + "\",\"query\":"
                + (query == null ? "null" : "\"" + query.replace("\\", "\\\\").replace("\"", "\\\"") + "\"") + ",\"body\":" + json + "}";
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        new ReportServer(Integer.parseInt(args[0]));
    }
}
