package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the scoring server, which can't be had here. It serves
 * GET /node/test/scoring_cache/user/get?gameId=&userUid=&msisdn=&limit=&offset= from its own small
 * table of players, ranked by score: msisdn gives that player's row with its position, an unknown
 * one 404; limit and offset (the first position wanted) give a slice of the ranking.
 * Runs alone as: java stubs/ScoringStub.java [port]; clients reach it as their HTTP proxy.
 */
public class ScoringStub {
    private static final String PATH = "/node/test/scoring_cache/user/get";

    /** name, msisdn, score */
    private final List<String[]> players = new ArrayList<>();
    private final HttpServer server;

    private ScoringStub(int port) throws IOException {
        String[][] table = {
                {"Anna", "79990000001", "18400"}, {"Boris", "79990000002", "2300"},
                {"Clara", "79990000003", "9120"}, {"Denis", "79990000004", "15020"},
                {"Elena", "79990000005", "620"}, {"Fedor", "79990000006", "7310"},
                {"Galina", "79990000007", "4410"}, {"Igor", "79990000008", "12880"},
                {"Katya", "79990000009", "1080"}, {"Lev", "79990000010", "5560"},
                {"Maria", "79990000011", "3180"}, {"Nikita", "79990000012", "820"}};
        for (String[] row : table) {
            players.add(row);
        }
        players.sort(Comparator.comparingLong((String[] p) -> Long.parseLong(p[2])).reversed());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ScoringStub start(int port) throws IOException {
        return new ScoringStub(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String gameId = query.getOrDefault("gameId", "");
        if (!PATH.equals(exchange.getRequestURI().getPath())) {
            reply(exchange, 404, error("not_found", "no such path"));
        } else if (gameId.isEmpty()) {
            reply(exchange, 400, error("bad_request", "gameId is required"));
        } else if (!query.getOrDefault("msisdn", "").isEmpty()) {
            String msisdn = query.get("msisdn");
            for (int i = 0; i < players.size(); i++) {
                if (players.get(i)[1].equals(msisdn)) {
                    reply(exchange, 200, "{\"rating\":" + row(gameId, i) + "}");
                    return;
                }
            }
            reply(exchange, 404, error("not_found", "no player with msisdn " + msisdn));
        } else {
            int from = Math.max(0, number(query.get("offset"), 1) - 1);
            int to = Math.min(players.size(), from + number(query.get("limit"), players.size()));
            StringBuilder rows = new StringBuilder();
            for (int i = from; i < to; i++) {
                rows.append(rows.length() == 0 ? "" : ",").append(row(gameId, i));
            }
            reply(exchange, 200, "{\"rating\":[" + rows + "]}");
        }
    }

    private static int number(String value, int otherwise) {
        return value == null || value.isEmpty() ? otherwise : Integer.parseInt(value);
    }

    private String row(String gameId, int index) {
        String[] p = players.get(index);
        return String.format("{\"gameId\":%s,\"position\":%d,\"score\":%s,\"userName\":\"%s\",\"msisdn\":\"%s\"}",
                gameId, index + 1, p[2], p[0], p[1]);
    }

    private static String error(String status, String message) {
        return "{\"status\":\"" + status + "\",\"message\":\"" + message + "\"}";
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ScoringStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("scoring stand-in on 127.0.0.1:" + stub.port());
    }
}
