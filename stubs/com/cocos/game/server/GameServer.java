/*
 * Stand-in for the game's HTTP server (the real one is not served), for the start example only:
 * point HttpConfig.setCustomBaseUrl at baseUrl(). It answers POST api/validate and
 * api/assets/CompletionPrivateNPC with form fields in the envelope HttpResult reads:
 * {"code": 0, "message": "ok", "data": {...}}; a missing field gives code 400 in the envelope.
 * Tests use mockwebserver instead.
 */
package com.cocos.game.server;

import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.function.Function;

public class GameServer {

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    private GameServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1 at port (0 picks a free one). */
    public static GameServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        GameServer gameServer = new GameServer(http);
        http.createContext("/api/validate", e -> gameServer.handle(e, gameServer::validate));
        http.createContext("/api/assets/CompletionPrivateNPC", e -> gameServer.handle(e, gameServer::completion));
        http.start();
        return gameServer;
    }

    /** What HttpConfig.setCustomBaseUrl takes, e.g. http://127.0.0.1:8080/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A verification code for the phone sent. */
    private JSONObject validate(JSONObject form) {
        String phone = form.getString("phone");
        if (phone == null || phone.isEmpty()) {
            return envelope(400, "缺少参数: phone", null);
        }
        JSONObject data = new JSONObject();
        data.put("phone", phone);
        data.put("validate", String.format("%06d", random.nextInt(1_000_000)));
        return envelope(0, "ok", data);
    }

    /** The NPC's reply to content, naming the NPC and topic it was sent with. */
    private JSONObject completion(JSONObject form) {
        String content = form.getString("content");
        if (content == null || content.isEmpty()) {
            return envelope(400, "缺少参数: content", null);
        }
        String npc = form.getString("custom_npc_id");
        String topic = form.getString("topic");
        StringBuilder reply = new StringBuilder();
        reply.append(npc == null || npc.isEmpty() ? "NPC" : npc).append(": 你说「").append(content).append("」");
        if (topic != null && !topic.isEmpty()) {
            reply.append("，我们聊聊").append(topic);
        }
        JSONObject data = new JSONObject();
        data.put("reply", reply.toString());
        data.put("id", form.getString("id"));
        data.put("user_id", form.getString("user_id"));
        return envelope(0, "ok", data);
    }

    private void handle(HttpExchange exchange, Function<JSONObject, JSONObject> api) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = api.apply(parseForm(body)).toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
    }

    private static JSONObject parseForm(String body) {
        JSONObject form = new JSONObject();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static JSONObject envelope(int code, String message, Map<String, Object> data) {
        JSONObject envelope = new JSONObject();
        envelope.put("code", code);
        envelope.put("message", message);
        envelope.put("data", data);
        return envelope;
    }
}
