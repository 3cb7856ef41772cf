/*
 * Replacement of the app's REST API (which can't be had here): form-encoded POSTs to
 * <base>/<path>, each answered with JSON whose "data" field holds the result, from the Store.
 * The requester is known by its user_email and user_password. Avatars are served at
 * <base>/avatar/<id>/<size>.jpg.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    static final String BASE = "/rest/index.php/";

    private final Store store;
    private final HttpServer server;

    public ApiServer(Store store) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(BASE, this::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        store.avatarBaseUrl = url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(BASE.length());
            if (path.startsWith("avatar/") && exchange.getRequestMethod().equals("GET")) {
                avatar(exchange, path);
                return;
            }
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            Object data;
            try {
                data = answer(path, form(body.toString(StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                data = false;
            }
            byte[] bytes = new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private void avatar(HttpExchange exchange, String path) throws IOException {
        Store.User user = store.user(Store.parse(path.split("/")[1]));
        if (user == null || user.avatar == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, user.avatar.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(user.avatar);
        }
    }

    /** The "data" of the answer to path with the posted form. */
    private Object answer(String path, Map<String, String> form) throws JSONException {
        String[] parts = path.split("/");
        String command = parts[0];
        String argument = parts.length > 1 ? parts[parts.length - 1] : null;
        if (command.equals("join")) {
            Store.User user = store.join(form.get("user_email"), form.get("user_password"), form.get("user_name"), form.get("user_lang"));
            return user == null ? false : store.self(user);
        }
        Store.User user = store.login(form.get("user_email"), form.get("user_password"));
        if (user == null) {
            return false;
        }
        Store.User guest = store.user(Store.parse(form.get("guest_id")));
        switch (path.startsWith("friendship/") || path.startsWith("favorite/") || path.startsWith("ban/") || path.startsWith("gcm/") ? path : command) {
            case "login":
                return store.self(user);
            case "settings":
                store.settings(user, form);
                return store.self(user);
            case "avatar":
                store.setAvatar(user, Base64.getMimeDecoder().decode(form.getOrDefault("avatar_string", "")));
                return store.self(user);
            case "user":
                Store.User other = store.user(Store.parse(argument));
                if (other == null) {
                    return false;
                }
                store.viewed(user, other);
                return store.seenBy(user, other);
            case "countries":
                return store.countries(user);
            case "counties":
                return store.counties(user, argument);
            case "cities":
                return store.cities(user, argument);
            case "friendship/invite":
                return guest != null && store.invite(user, guest);
            case "friendship/accept":
                return guest != null && store.accept(user, guest);
            case "friendship/remove":
                return guest != null && store.removeFriendship(user, guest);
            case "favorite/add":
            case "favorite/remove":
                return guest != null && store.favorite(user, guest, path.endsWith("add"));
            case "ban/add":
            case "ban/remove":
                return guest != null && store.ban(user, guest, path.endsWith("add"));
            case "friends":
                return store.friends(user, Store.parse(argument));
            case "favorites":
                return store.favorites(user, Store.parse(argument));
            case "search":
                return store.search(user, form, Store.parse(argument));
            case "suggested":
                return store.suggested(user);
            case "online":
                return store.online(user);
            case "conversations":
                return store.conversations(user, Store.parse(argument));
            case "notifications":
                return store.notifications(user, Store.parse(argument));
            case "notifications_count":
                return store.counts(user);
            case "contact":
                synchronized (store) {
                    store.contactMessages.add(form.get("message"));
                }
                return true;
            case "delete_account":
                if (!user.password.equals(form.get("user_password_confirm"))) {
                    return false;
                }
                store.delete(user);
                return true;
            case "gcm/register":
                user.gcmId = form.get("gcm_id");
                return true;
            case "gcm/unregister":
                user.gcmId = null;
                return true;
            default:
                return false;
        }
    }

    public void stop() {
        server.stop(0);
    }
}
