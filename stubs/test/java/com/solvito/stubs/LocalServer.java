// Stand-in for the app's web API, which can't be had here, and for the servers of its files: it
// answers the three task-level calls from the levels in stubs/data/level/<TaskLevelId>.json, records
// and prints each step report, and serves every other path from stubs/data/www (the picture, the
// PDF, videos and recordings). Start it with: java stubs/test/java/com/solvito/stubs/LocalServer.java
package com.solvito.stubs;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class LocalServer {
    public static final int PORT = 18080;
    private static final Path DATA = Paths.get("stubs", "data");

    // Each step report, as "start <level> <step>" or "over <level> <step> <userExamPaperId>".
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    private LocalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static LocalServer start() throws IOException {
        return new LocalServer(PORT);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new LocalServer(port);
        System.out.println("Serving the app's API and files on http://localhost:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.startsWith("/api/specialtrainingtask/")) {
            String call = path.substring("/api/specialtrainingtask/".length());
            String level = level(query.get("TaskLevelId"));
            if (call.equals("StartingTaskLevel")) {
                send(exchange, level == null ? "{\"MsgCode\":0}" : "{\"MsgCode\":1,\"Data\":" + level + "}");
                return;
            }
            String report = call.equals("StartingTaskLevelStep") ? "start" : call.equals("OverTaskLevelStep") ? "over" : null;
            boolean known = report != null && level != null
                    && Pattern.compile("\"Step\"\\s*:\\s*" + Pattern.quote(query.getOrDefault("Step", "")) + "\\b").matcher(level).find();
            if (known) {
                report += " " + query.get("TaskLevelId") + " " + query.get("Step")
                        + (report.equals("over") ? " " + query.get("UserExamPaperId") : "");
                System.out.println("report: " + report);
                reports.add(report);
            }
            send(exchange, "{\"MsgCode\":" + (known ? 1 : 0) + "}");
            return;
        }
        Path file = DATA.resolve("www" + path);
        byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private static String level(String id) throws IOException {
        Path file = DATA.resolve("level").resolve(id + ".json");
        return id != null && id.matches("\\d+") && Files.isRegularFile(file) ? Files.readString(file) : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
