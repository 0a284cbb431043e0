/* Stand-in for the PassMaker site (what cloudflare.url points at), which can't be had here. A small
 * HTTP server on 127.0.0.1 that answers the plug-in's /api/plugin/* calls for one server id and
 * token, keeps the code list it is sent and prints each change, hands out the jobs typed into its
 * stdin (one JSON object a line) at the next poll, and prints each result. */
package com.example.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/** The site: {@code java -cp stubs/target/stubs.jar com.example.stubs.Site PORT TOKEN SERVER_ID}. */
public final class Site {
    private static final Gson GSON = new Gson();

    private final HttpServer http;
    private final String token;
    private final String serverId;
    /** The codes, by name, as the plug-in last sent them. */
    public final Map<String, JsonObject> codes = new ConcurrentHashMap<>();
    /** Every line printed. */
    public final List<String> printed = new CopyOnWriteArrayList<>();
    private final ConcurrentLinkedQueue<JsonObject> jobs = new ConcurrentLinkedQueue<>();
    private volatile long lastJob;

    public Site(int port, String token, String serverId) throws IOException {
        this.token = token;
        this.serverId = serverId;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/plugin/", this::handle);
        http.start();
        print("PassMaker site stand-in on http://127.0.0.1:" + port + " for server " + serverId);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: Site <port> <token> <server id>");
            System.exit(2);
        }
        Site site = new Site(Integer.parseInt(args[0]), args[1], args[2]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                site.submit(line);
            }
        }
    }

    /** Queues a job, such as {"id":"1","type":"check_username","code":"abc","username":"bob"}. */
    public void submit(String json) {
        try {
            jobs.add(JsonParser.parseString(json).getAsJsonObject());
            lastJob = System.currentTimeMillis();
            print("queued: " + json);
        } catch (RuntimeException e) {
            print("not a JSON object: " + json);
        }
    }

    public void stop() {
        http.stop(0);
    }

    private void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring("/api/plugin/".length());
        JsonObject body;
        try {
            body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            body = new JsonObject();
        }
        JsonObject reply = new JsonObject();
        int status = 200;
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            reply.addProperty("error", "Invalid token.");
        } else {
            switch (action) {
                case "verify" -> reply.addProperty("serverId", serverId);
                case "poll" -> {
                    List<JsonObject> out = new ArrayList<>();
                    for (JsonObject job; (job = jobs.poll()) != null; ) {
                        out.add(job);
                    }
                    reply.add("jobs", GSON.toJsonTree(out));
                    // Someone is at the dashboard: ask for quick polls for a minute after a job.
                    reply.addProperty("fast", System.currentTimeMillis() - lastJob < 60_000);
                }
                case "sync" -> {
                    codes.clear();
                    body.getAsJsonArray("codes").forEach(code -> codes.put(code.getAsJsonObject().get("code").getAsString(), code.getAsJsonObject()));
                    print("sync: " + codes.values());
                }
                case "upsert" -> {
                    codes.put(body.get("code").getAsString(), body);
                    print("upsert: " + body);
                }
                case "delete" -> {
                    codes.remove(body.get("code").getAsString());
                    print("delete: " + body.get("code").getAsString());
                }
                case "result" -> print("result: " + body);
                default -> status = 404;
            }
        }
        reply.addProperty("ok", status == 200);
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
