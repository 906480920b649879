// Stand-in for the two servers that PromoManager talks to and that can't be had here: the promo
// index host (promo.base_url: GET /index.json, then the icon and video files that the index names)
// and the report server (promo.report_url: GET /imp, /click and /close with caller and ad).
//
// Usage: java stubs/PromoServer.java PORT DIR   (PORT 0 picks a free one)
// Listens on 127.0.0.1 only and prints its base address first. It serves DIR's files, with
// "{base}" in index.json replaced by that address so the index's URLs reach it on any port, and
// 404 for what DIR does not hold. Each report is answered with 200 and printed as one line:
// "report TYPE caller=CALLER ad=AD".

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PromoServer {

    private static final Set<String> REPORTS = Set.of("/imp", "/click", "/close");

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (REPORTS.contains(path)) {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                System.out.println("report " + path.substring(1)
                        + " caller=" + query.getOrDefault("caller", "")
                        + " ad=" + query.getOrDefault("ad", ""));
                send(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }

            Path file = dir.resolve(path.substring(1)).normalize();
            if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
                send(exchange, 404, new byte[0]);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            if (path.equals("/index.json")) {
                body = new String(body, StandardCharsets.UTF_8).replace("{base}", base)
                        .getBytes(StandardCharsets.UTF_8);
            }
            send(exchange, 200, body);
        });
        server.start();
        System.out.println(base);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
