/*
 * Stand-in for the GIPHY API, so that GifWidget's GIPHY browsing runs on this machine, where the
 * real service can't be reached. It listens on 127.0.0.1 and serves the GIF files in
 * stubs/giphy/<category>/, one folder per category (gifs, stickers):
 *   GET /v1/{gifs|stickers}/{trending|search}?offset=&limit=&q=  a JSON page of those files; a
 *       search keeps the files whose names hold every word of q
 *   GET /files/{category}/{name}                                 the file itself
 * Run: java stubs/GiphyStub.java [port, default 8765] [folder, default stubs/giphy]
 * and start the app with -Dgifwidget.giphy.url=http://127.0.0.1:<port>/v1
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

public class GiphyStub {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path root = Path.of(args.length > 1 ? args[1] : "stubs/giphy").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/v1/", exchange -> page(exchange, root, base));
        server.createContext("/files/", exchange -> file(exchange, root));
        server.start();
        System.out.println("GIPHY stand-in at " + base + "/v1");
    }

    private static void page(HttpExchange exchange, Path root, String base) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length != 4 || !path[2].matches("gifs|stickers") || !path[3].matches("trending|search")) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // api_key is never read, so a request with any key or none gets a page; GIPHY rejects
        // requests that lack a valid key.
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String[] words = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("\\s+");
        List<String> names = new ArrayList<>();
        try (Stream<Path> files = Files.list(root.resolve(path[2]))) {
            // Search keeps the files whose lowercased names hold every word of q, in name order,
            // unlike GIPHY's ranked search of its catalogue.
            files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".gif")).sorted()
                    .filter(name -> path[3].equals("trending") || containsAll(name.toLowerCase(Locale.ROOT), words))
                    .forEach(names::add);
        }
        int offset = Math.min(Integer.parseInt(query.getOrDefault("offset", "0")), names.size());
        int limit = Integer.parseInt(query.getOrDefault("limit", "25"));
        List<String> slice = names.subList(offset, Math.min(names.size(), offset + limit));

        StringBuilder json = new StringBuilder("{\"data\":[");
        for (String name : slice) {
            String url = base + "/files/" + path[2] + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8);
            // Both renditions point at the same full file, whereas GIPHY gives separate,
            // differently sized renditions.
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                    .append("{\"id\":\"").append(name.replaceAll("[^A-Za-z0-9_-]", "_"))
                    .append("\",\"images\":{\"fixed_width_downsampled\":{\"url\":\"").append(url)
                    .append("\"},\"downsized\":{\"url\":\"").append(url).append("\"}}}");
        }
        json.append("],\"pagination\":{\"offset\":").append(offset).append(",\"count\":").append(slice.size())
                .append(",\"total_count\":").append(names.size()).append("}}");
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean containsAll(String name, String[] words) {
        for (String word : words) {
            if (!name.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static void file(HttpExchange exchange, Path root) throws IOException {
        String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/files/".length()),
                StandardCharsets.UTF_8);
        Path file = root.resolve(name).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "image/gif", Files.readAllBytes(file));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                result.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
