// Stands in for the store's server (REST API under rest/V1/, version and locations JSON), which can't be had here.
package storeserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small HTTP server on 127.0.0.1 that answers the app's calls from the JSON files in
 * {@link #dataDir}, read again on each request. Tokens live in memory until {@link #stop()}.
 * Paths: rest/V1/menu/api/android, rest/V1/integration/customer/token, rest/V1/carts/mine,
 * rest/V1/customers/membershipinfo, mobileapi/android/version, location.json.
 */
public class StoreServer {
    private static final String[] MEMBERSHIP_FIELDS = {"customerNo", "customerName", "loyaltyPoints",
            "pointsToExpire", "earliestExpireDate", "info"};

    public volatile File dataDir;
    private final HttpServer server;
    private final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> customer e-mail
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    private StoreServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public static StoreServer start(File dataDir) throws IOException {
        StoreServer s = new StoreServer(dataDir);
        s.server.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(new File(args.length > 0 ? args[0] : "stubs/data")).url());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            switch (path) {
                case "/rest/V1/menu/api/android": send(ex, 200, file("menu.json")); break;
                case "/mobileapi/android/version": send(ex, 200, file("version.json")); break;
                case "/location.json": send(ex, 200, file("locations.json")); break;
                case "/rest/V1/integration/customer/token": token(ex); break;
                case "/rest/V1/carts/mine": cart(ex); break;
                case "/rest/V1/customers/membershipinfo": membership(ex); break;
                default: send(ex, 404, message("Request does not match any route."));
            }
        } catch (Exception e) {
            send(ex, 500, message(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JsonObject customer = customer(form.get("username"));
        if (customer == null || !customer.get("password").getAsString().equals(form.get("password"))) {
            send(ex, 401, message("The account sign-in was incorrect or your account is disabled temporarily."
                    + " Please wait and try again later."));
            return;
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), form.get("username"));
        send(ex, 200, gson.toJson(token.toString()));
    }

    private void cart(HttpExchange ex) throws IOException {
        JsonObject customer = authorized(ex);
        if (customer == null) return;
        JsonObject owner = new JsonObject();
        owner.add("email", customer.get("email"));
        owner.add("firstname", customer.get("customerName"));
        JsonObject cart = new JsonObject();
        cart.add("id", customer.get("cartId"));
        cart.addProperty("is_active", true);
        cart.add("items_count", customer.get("cartItems"));
        cart.add("customer", owner);
        send(ex, 200, cart.toString());
    }

    private void membership(HttpExchange ex) throws IOException {
        JsonObject customer = authorized(ex);
        if (customer == null) return;
        JsonObject info = new JsonObject();
        for (String field : MEMBERSHIP_FIELDS) {
            info.add(field, customer.get(field));
        }
        send(ex, 200, info.toString());
    }

    /** The token's customer, or null after sending 401. */
    private JsonObject authorized(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String email = header == null ? null : tokens.get(header.replaceFirst("^Bearer ", ""));
        JsonObject customer = email == null ? null : customer(email);
        if (customer == null) {
            send(ex, 401, message("The consumer isn't authorized to access this resource."));
        }
        return customer;
    }

    private JsonObject customer(String email) throws IOException {
        for (JsonElement c : customers().getAsJsonArray()) {
            if (c.getAsJsonObject().get("email").getAsString().equals(email)) return c.getAsJsonObject();
        }
        return null;
    }

    private JsonElement customers() throws IOException {
        try (Reader r = new InputStreamReader(Files.newInputStream(new File(dataDir, "customers.json").toPath()),
                StandardCharsets.UTF_8)) {
            return new JsonParser().parse(r);
        }
    }

    /** The pairs of a form body, each value decoded once. */
    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    private String file(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private String message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o.toString();
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
