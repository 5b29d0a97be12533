// Stands in for the app's backend server, which can't be had: the signaling and messenger relays.
package me.surrogate.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;

/**
 * A TLS WebSocket relay. Each connection is greeted with {"type":"connected"}; a `login` names it
 * and is answered with {"type":"login"}. Signaling relays every message that carries `name` to the
 * connection logged in under that name; the messenger relays `send-message` to every connection of
 * `data.receiver`.
 */
public class RelayServer extends WebSocketServer {
    public enum Kind { SIGNALING, MESSENGER }

    private final Kind kind;
    private final Store store;
    /** Logged-in connections by user name; the messenger keeps every device of a user. */
    private final Map<String, Set<WebSocket>> logins = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    public RelayServer(Kind kind, Store store, String host, int port, SSLContext tls) {
        super(new InetSocketAddress(host, port));
        this.kind = kind;
        this.store = store;
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
    }

    /** Starts and waits until the port is bound. */
    public void startAndWait() throws Exception {
        start();
        started.await();
        if (startError != null) throw startError;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        JsonObject connected = new JsonObject();
        connected.addProperty("type", "connected");
        conn.send(connected.toString());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(message);
        } catch (RuntimeException e) {
            return;
        }
        if (!parsed.isJsonObject()) return;
        JsonObject json = parsed.getAsJsonObject();
        String type = Store.string(json, "type", "");

        if (type.equals("login")) {
            String name = Store.string(json, "name", "");
            login(conn, name);
            JsonObject answer = new JsonObject();
            answer.addProperty("type", "login");
            answer.addProperty("success", !name.isEmpty());
            conn.send(answer.toString());
        } else if (type.equals("server-ping")) {
            JsonObject pong = new JsonObject();
            pong.addProperty("type", "server-pong");
            conn.send(pong.toString());
        } else if (kind == Kind.SIGNALING && json.has("name")) {
            sendTo(Store.string(json, "name", ""), message);
        } else if (kind == Kind.MESSENGER && type.equals("send-message") && json.has("data") && json.get("data").isJsonObject()) {
            sendTo(Store.string(json.getAsJsonObject("data"), "receiver", ""), message);
        }
    }

    private void login(WebSocket conn, String name) {
        String previous = conn.getAttachment();
        List<Integer> offline = new ArrayList<>();
        synchronized (logins) {
            if (previous != null) {
                Set<WebSocket> set = logins.get(previous);
                if (set != null && set.remove(conn)) offline.add(userId(previous));
            }
            Set<WebSocket> set = logins.computeIfAbsent(name, k -> new HashSet<>());
            // Signaling knows one connection per user: a new login replaces the old one.
            if (kind == Kind.SIGNALING) {
                for (WebSocket old : set) {
                    old.setAttachment(null);
                    offline.add(userId(name));
                }
                set.clear();
            }
            set.add(conn);
            conn.setAttachment(name);
        }
        for (Integer id : offline) if (id != null) store.online(id, false);
        Integer id = userId(name);
        if (id != null) store.online(id, true);
    }

    private void sendTo(String name, String message) {
        List<WebSocket> targets;
        synchronized (logins) {
            targets = new ArrayList<>(logins.getOrDefault(name, new HashSet<>()));
        }
        for (WebSocket target : targets) {
            if (target.isOpen()) target.send(message);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String name = conn.getAttachment();
        if (name == null) return;
        boolean removed;
        synchronized (logins) {
            Set<WebSocket> set = logins.get(name);
            removed = set != null && set.remove(conn);
        }
        Integer id = userId(name);
        if (removed && id != null) store.online(id, false);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            // The server itself failed, e.g. the port is taken.
            startError = ex;
            started.countDown();
        }
    }

    private static Integer userId(String name) {
        try {
            return Integer.valueOf(name);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
