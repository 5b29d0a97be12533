// Stands in for the app's backend server, which can't be had: the socket.io rooms of the calls.
package me.surrogate.backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * socket.io (netty-socketio, which pairs with the app's socket.io-client 1.0.2). `subscribe` joins
 * a room; an event that carries `room` goes to everyone else in that room; the call events update
 * the stored connection on the way.
 */
public class SocketServer {
    /**
     * The events the app emits or listens to. `connection-request` starts a call (the web app's
     * part: the caller asks for the surrogate), `connection-end` ends and bills it, `camera-switch`
     * and `video-recorder-asking` are the caller's requests to the surrogate's screen.
     */
    public static final List<String> EVENTS = Collections.unmodifiableList(Arrays.asList(
            "connection-request", "connection-accept", "connection-accepted", "connection-prepare",
            "connection-cancel", "connection-canceled", "connection-canceled-my-devices",
            "user-status-change", "connection-timer", "connection-surrogate-online", "reconnection-ended",
            "camera-switch", "camera-switch-ended", "video-recorder-asking", "video-recorder-accept",
            "video-recorder-deny", "connection-end"));

    private static final Pattern PAIR_ROOM = Pattern.compile("(\\d+)_(\\d+)");
    private static final Pattern USER_ROOM = Pattern.compile("global_(\\d+)");

    private final Store store;
    private final Settings settings;
    private SocketIOServer server;

    public SocketServer(Store store, Settings settings) {
        this.store = store;
        this.settings = settings;
    }

    public void start() {
        Configuration config = new Configuration();
        config.setHostname(settings.host);
        config.setPort(settings.socketPort);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addEventListener("subscribe", Object.class, (client, data, ack) -> subscribe(client, map(data)));
        for (String event : EVENTS) {
            server.addEventListener(event, Object.class, (client, data, ack) -> onEvent(client, event, data));
        }
        server.addDisconnectListener(client -> {
            Integer user = client.get("user");
            if (user != null) store.online(user, false);
        });
        server.start();
    }

    public void stop() {
        if (server != null) server.stop();
    }

    private void subscribe(SocketIOClient client, Map<String, Object> data) {
        Object room = data.get("room");
        if (room != null) client.joinRoom(room.toString());
        Integer user = toInt(data.get("user"));
        if (user != null && client.get("user") == null) {
            client.set("user", user);
            store.online(user, true);
        }
    }

    private void onEvent(SocketIOClient client, String event, Object raw) {
        Map<String, Object> data = map(raw);
        try {
            update(client, event, data);
        } catch (RuntimeException e) {
            // A call event about users or calls that don't exist changes nothing; it still goes on.
            System.err.println("backend: " + event + " " + data + ": " + e.getMessage());
        }
        Object room = data.get("room");
        if (room != null) {
            server.getRoomOperations(room.toString()).sendEvent(event, client, raw);
        } else if (event.equals("connection-accepted") || event.equals("connection-canceled-my-devices")) {
            // To the user's other devices.
            server.getRoomOperations("global_" + data.get("caller")).sendEvent(event, client, raw);
        } else if (event.equals("user-status-change")) {
            server.getBroadcastOperations().sendEvent(event, client, raw);
        }
    }

    private void update(SocketIOClient client, String event, Map<String, Object> data) {
        switch (event) {
            case "connection-request": {
                double price = data.get("price") == null ? 0 : Double.parseDouble(data.get("price").toString());
                Object source = data.get("source");
                store.requestConnection(toInt(data.get("caller")), toInt(data.get("receiver")),
                        source == null ? "standard" : source.toString(), price);
                break;
            }
            case "connection-accept": {
                Store.Connection connection = find(client, data);
                if (connection != null) store.accept(connection);
                break;
            }
            case "connection-prepare": {
                Store.Connection connection = find(client, data);
                if (connection != null && data.get("_room") != null) store.prepare(connection, data.get("_room").toString());
                break;
            }
            case "connection-cancel":
            case "connection-canceled": {
                Store.Connection connection = find(client, data);
                if (connection != null) store.cancel(connection);
                break;
            }
            case "user-status-change": {
                Object status = data.get("status");
                if (status == null) break;
                for (String key : new String[]{"user1", "user2"}) {
                    Integer user = toInt(data.get(key));
                    if (user != null) store.setStatus(user, status.toString());
                }
                break;
            }
            case "connection-timer": {
                Store.Connection connection = find(client, data);
                Object timer = data.get("timer");
                if (connection != null && timer instanceof Map) {
                    Map<?, ?> t = (Map<?, ?>) timer;
                    store.timer(connection, toInt(t.get("hours")) * 3600L + toInt(t.get("minutes")) * 60L + toInt(t.get("seconds")));
                }
                break;
            }
            case "connection-surrogate-online": {
                Store.Connection connection = find(client, data);
                if (connection != null) store.surrogateOnline(connection);
                break;
            }
            case "connection-end": {
                Store.Connection connection = find(client, data);
                if (connection != null) store.end(connection);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The active connection an event is about: by its two user ids (caller/receiver/sender, in
     * either order), by the shared room, or by the room's user and the sender's subscribed user.
     */
    private Store.Connection find(SocketIOClient client, Map<String, Object> data) {
        Integer me = client.get("user");
        Integer a = null, b = null;
        for (String key : new String[]{"caller", "receiver", "sender"}) {
            Integer id = toInt(data.get(key));
            if (id == null) continue;
            if (a == null) a = id;
            else if (!id.equals(a) && b == null) b = id;
        }
        if (a != null && b != null) return store.activeConnection(a, b);
        String room = data.get("room") == null ? "" : data.get("room").toString();
        Store.Connection connection = store.connectionByRoom(room);
        if (connection != null) return connection;
        Matcher pair = PAIR_ROOM.matcher(room);
        if (pair.matches()) return store.activeConnection(Integer.parseInt(pair.group(1)), Integer.parseInt(pair.group(2)));
        Matcher user = USER_ROOM.matcher(room);
        if (user.matches() && me != null) return store.activeConnection(Integer.parseInt(user.group(1)), me);
        if (a != null && me != null) return store.activeConnection(a, me);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object data) {
        return data instanceof Map ? (Map<String, Object>) data : Collections.emptyMap();
    }

    private static Integer toInt(Object value) {
        if (value == null) return null;
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return Integer.valueOf(value.toString().replace("\"", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
