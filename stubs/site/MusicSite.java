// Stand-in for the music site that PlanA reads (it cannot be reached here): a small HTTP server
// on 127.0.0.1, reached as the JVM's HTTP proxy, so the site's own URLs stay as PlanA writes them.
// It answers list pages in the site's shape from catalogue.tsv beside it (artist, title, genre id,
// time, size) and serves each track's file.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MusicSite {
    public static final int PAGE_SIZE = 20;
    public static final String BUSY = "Результаты поиска будут доступны в течении нескольких секунд";
    private final List<String[]> catalogue = new ArrayList<>();
    private final Set<String> searched = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public MusicSite(String cataloguePath) throws IOException {
        for (String line : Files.readAllLines(Paths.get(cataloguePath), StandardCharsets.UTF_8)) {
            catalogue.add(line.split("\t"));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Points the JVM's HTTP proxy at this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    /** Relative for most rows, absolute for every fifth, as the site gives them. */
    public String dataFile(int row) {
        String path = "/music/" + (row + 1) + ".mp3";
        return row % 5 == 4 ? "http://dl.muzmo.ru" + path : path;
    }

    /** A few KB made from the row. */
    public byte[] trackBytes(int row) {
        StringBuilder bytes = new StringBuilder();
        while (bytes.length() < 4096) {
            bytes.append(String.join(" - ", catalogue.get(row))).append('\n');
        }
        return bytes.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        byte[] body;
        String type = "text/html; charset=utf-8";
        if (path.startsWith("/music/")) {
            int row = Integer.parseInt(path.replaceAll("\\D*(\\d+).*", "$1")) - 1;
            if (row < 0 || row >= catalogue.size()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = trackBytes(row);
            type = "audio/mpeg";
        } else if (path.equals("/search") && searched.add(query.get("q").toLowerCase(Locale.ROOT))) {
            body = page(new ArrayList<Integer>(), 0, "<p>" + BUSY + "</p>");
        } else {
            List<Integer> rows = new ArrayList<>();
            for (int i = 0; i < catalogue.size(); i++) {
                if (matches(path, query, catalogue.get(i))) {
                    rows.add(i);
                }
            }
            body = page(rows, Integer.parseInt(query.getOrDefault("start", "0")), "");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private boolean matches(String path, Map<String, String> query, String[] track) {
        if (path.equals("/genre")) {
            return track[2].equals(query.get("genre_id"));
        }
        if (path.equals("/search")) {
            String q = query.get("q").toLowerCase(Locale.ROOT);
            return track[0].toLowerCase(Locale.ROOT).contains(q) || track[1].toLowerCase(Locale.ROOT).contains(q);
        }
        return true;
    }

    /** A page of at most PAGE_SIZE rows from start on, in the site's table shape. */
    private byte[] page(List<Integer> rows, int start, String message) {
        StringBuilder html = new StringBuilder("<html><body><div id=\"mcont\">" + message + "<table>");
        for (int i = start; i < rows.size() && i < start + PAGE_SIZE; i++) {
            int row = rows.get(i);
            String[] track = catalogue.get(row);
            html.append("<tr><td class=\"play\" data-file=\"").append(dataFile(row))
                    .append("\" id=\"").append(1000 + row)
                    .append("\" data-title=\"").append(track[0]).append(" - ").append(track[1]).append("\"></td>")
                    .append("<td class=\"song-time\"><span><b>").append(track[3]).append("</b></span>")
                    .append("<span>|</span><span><b>").append(track[4]).append("</b></span></td></tr>");
        }
        return html.append("</table></div></body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }
}
