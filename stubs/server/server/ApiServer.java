// Stand-in for the app's server, which can't be had here: it answers on a loopback port, with posts.json and an image.
package server;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.IOException;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.function.Function;

public class ApiServer {
    private final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    private final Map<String, JsonObject> posts = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();
    private volatile boolean review;

    public ApiServer() throws IOException {
        for (JsonElement post : JsonParser.parseString(Files.readString(Path.of("stubs/server/posts.json")).replace("${server}", url())).getAsJsonArray()) {
            posts.put(post.getAsJsonObject().get("id").getAsString(), post.getAsJsonObject());
        }
        answer("/posts", form -> {
            JsonArray newer = new JsonArray();
            posts.values().stream().filter(post -> post.get("id").getAsLong() > Long.parseLong(form.get("last_post_id"))).forEach(newer::add);
            return review ? "review" : newer.toString();
        });
        // One like more, or less for dislikes, for each known post; the known ones are answered.
        answer("/likes", form -> {
            JsonArray known = new JsonArray();
            for (JsonElement like : JsonParser.parseString(form.get("post_likes")).getAsJsonArray()) {
                JsonObject post = posts.get(like.getAsJsonObject().get("id").getAsString());
                if (post != null) {
                    post.addProperty("like", post.get("like").getAsInt() + (form.containsKey("dislike") ? -1 : 1));
                    like.getAsJsonObject().add("like", post.get("like"));
                    known.add(like);
                }
            }
            return known.toString();
        });
        answer("/complaint", form -> signed(form) ? "ok" : "");
        answer("/comments", form -> {
            List<String> list = comments.computeIfAbsent(form.get("post_id"), id -> new ArrayList<>());
            if (form.containsKey("comment")) {
                list.add(form.get("username") + ": " + form.get("comment"));
            }
            return new Gson().toJson(list);
        });
        http.createContext("/img.png", exchange -> send(exchange, Files.readAllBytes(Path.of("stubs/server/img.png"))));
        http.start();
    }

    public String url() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    // While set, the posts request is answered with the word review.
    public void setReview(boolean review) {
        this.review = review;
    }

    public void stop() {
        http.stop(0);
    }

    // The server's one thread answers the form-encoded POSTs to path in turn.
    private void answer(String path, Function<Map<String, String>, String> answer) {
        http.createContext(path, exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) {
                    form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
                }
            }
            send(exchange, answer.apply(form).getBytes(StandardCharsets.UTF_8));
        });
    }

    // The key must be the hex SHA-256 of the email.
    private static boolean signed(Map<String, String> form) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(form.get("email")).getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, hash)).equals(form.get("key"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
