package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the report collectors: the flow and log URLs of the push SDK (bodies URL-encoded
 * JSON, decoded here) and the statistics host of the MTA SDK (plain JSON). It prints every report
 * it gets, as "path body", and answers 200.
 *
 * Usage: Collector [port, default 80]
 */
public class Collector {

    private final HttpServer http;
    public final List<String> received = new CopyOnWriteArrayList<>();

    public Collector(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.endsWith("/flow/report") || path.endsWith("/log/report")) {
                body = URLDecoder.decode(body, "UTF-8");
            }
            String report = exchange.getRequestHeaders().getFirst("Host") + path + " " + body;
            received.add(report);
            System.out.println(report);
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("ok".getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    public void start() {
        http.start();
        System.out.println("collector on http " + http.getAddress().getPort());
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new Collector(args.length > 0 ? Integer.parseInt(args[0]) : 80).start();
    }
}
