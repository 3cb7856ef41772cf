/*
 * Replacement of the app's socket.io chat server (which can't be had here), on netty-socketio,
 * which speaks the socket.io 1.x protocol of the app's client. A client sends "login" with its
 * settings {socket, user, guest} and is asked to "join". A conversation ("<smaller id>-<larger
 * id>") then gets its stored messages as "updatechat" (user, message) and "enable"; the random
 * chat ("random") pairs two waiting clients and enables both, or answers "disable" while one
 * waits. "send" is stored with the conversation and sent to both sides; a random partner who
 * leaves leaves the other a "renew".
 */
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ChatServer {

    static final String RANDOM = "random";

    private final Store store;
    private final SocketIOServer server;
    private final int port;
    /** The random chat: who waits for a partner, and who talks with whom. */
    private UUID waiting;
    private final Map<UUID, UUID> partners = new HashMap<>();

    public ChatServer(Store store) throws IOException {
        this.store = store;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
        server.addEventListener("login", Map.class, (client, settings, ack) -> {
            client.set("settings", settings);
            client.sendEvent("join");
        });
        server.addEventListener("join", Object.class, (client, data, ack) -> join(client));
        server.addEventListener("send", String.class, (client, text, ack) -> send(client, text));
        server.addDisconnectListener(this::leave);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> settings(SocketIOClient client) {
        Map<String, Object> settings = client.get("settings");
        return settings == null ? new HashMap<>() : settings;
    }

    private static String socket(SocketIOClient client) {
        return String.valueOf(settings(client).get("socket"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> user(SocketIOClient client) {
        Object user = settings(client).get("user");
        return user instanceof Map ? (Map<String, Object>) user : new HashMap<>();
    }

    private static Map<String, Object> message(Store.Message message) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("message_content", message.content);
        json.put("message_date", Store.date(message.date));
        return json;
    }

    private void join(SocketIOClient client) {
        String socket = socket(client);
        if (socket.equals(RANDOM)) {
            synchronized (this) {
                SocketIOClient other = waiting == null ? null : server.getClient(waiting);
                if (other != null && other != client) {
                    waiting = null;
                    partners.put(client.getSessionId(), other.getSessionId());
                    partners.put(other.getSessionId(), client.getSessionId());
                    other.sendEvent("enable");
                    client.sendEvent("enable");
                } else {
                    waiting = client.getSessionId();
                    client.sendEvent("disable");
                }
            }
            return;
        }
        client.joinRoom(socket);
        for (Store.Message stored : store.messages(socket)) {
            client.sendEvent("updatechat", stored.user, message(stored));
        }
        store.read(socket, Store.parse(String.valueOf(user(client).get("id"))));
        client.sendEvent("enable");
    }

    private void send(SocketIOClient client, String text) {
        String socket = socket(client);
        if (socket.equals(RANDOM)) {
            Store.Message message = new Store.Message();
            message.content = text;
            message.date = System.currentTimeMillis();
            UUID partner;
            synchronized (this) {
                partner = partners.get(client.getSessionId());
            }
            client.sendEvent("updatechat", user(client), message(message));
            SocketIOClient other = partner == null ? null : server.getClient(partner);
            if (other != null) {
                other.sendEvent("updatechat", user(client), message(message));
            }
            return;
        }
        Store.Message message = store.addMessage(socket, user(client), text);
        server.getRoomOperations(socket).sendEvent("updatechat", message.user, message(message));
        for (SocketIOClient reader : server.getRoomOperations(socket).getClients()) {
            if (reader != client) {
                store.read(socket, Store.parse(String.valueOf(user(reader).get("id"))));
            }
        }
    }

    /** Whether a client waits in the random chat for a partner. */
    synchronized boolean randomWaiting() {
        return waiting != null;
    }

    private void leave(SocketIOClient client) {
        UUID partner;
        synchronized (this) {
            if (client.getSessionId().equals(waiting)) {
                waiting = null;
            }
            partner = partners.remove(client.getSessionId());
            if (partner != null) {
                partners.remove(partner);
            }
        }
        SocketIOClient other = partner == null ? null : server.getClient(partner);
        if (other != null) {
            other.sendEvent("renew");
        }
    }

    public void stop() {
        server.stop();
    }
}
