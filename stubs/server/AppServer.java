import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's server, which can't be had here; JDK only.
 * Run: java stubs/server/AppServer.java [port]   (default 8080, on localhost)
 * POST /user/profile {"email": ...} answers {"user_id": N}: the same N for the same email.
 * POST /content/stats keeps the posted JSON; GET /content/stats lists what it kept.
 */
public class AppServer {

    private static final Pattern EMAIL = Pattern.compile("\"email\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final Map<String, Integer> userIds = new HashMap<>();
    private final List<String> stats = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        AppServer app = new AppServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/user/profile", app::profile);
        server.createContext("/content/stats", app::stats);
        server.start();
        System.out.println("App server stand-in on http://localhost:" + port);
    }

    private synchronized void profile(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\": \"POST only\"}");
            return;
        }
        Matcher email = EMAIL.matcher(readBody(exchange));
        if (!email.find() || email.group(1).isEmpty()) {
            answer(exchange, 400, "{\"error\": \"email missing\"}");
            return;
        }
        Integer userId = userIds.get(email.group(1));
        if (userId == null) {
            userId = userIds.size() + 1;
            userIds.put(email.group(1), userId);
        }
        answer(exchange, 200, "{\"user_id\": " + userId + "}");
    }

    private synchronized void stats(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            stats.add(readBody(exchange).trim());
            answer(exchange, 200, "{}");
        } else if ("GET".equals(exchange.getRequestMethod())) {
            answer(exchange, 200, "[" + String.join(",\n", stats) + "]");
        } else {
            answer(exchange, 405, "{\"error\": \"GET or POST only\"}");
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                body.write(chunk, 0, n);
            }
        }
        return body.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
