// Stands in for the app's backend server, which can't be had: everything it holds, in memory.
package me.surrogate.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Users, tokens, wallets, connections, transactions, chat messages, notifications, Stripe
 * sessions and uploads. Every method is synchronized: the REST, socket.io and relay threads share
 * one store. JSON is written in the shapes of the app's api/models.
 */
public class Store {
    /** An answer the REST side turns into an error body with this HTTP status. */
    public static class ApiError extends RuntimeException {
        public final int code;
        public final JsonObject body;

        public ApiError(int code, String message) {
            this(code, message, new JsonObject());
        }

        public ApiError(int code, String message, JsonObject body) {
            super(message);
            this.code = code;
            this.body = body;
            body.addProperty("status", "error");
            body.addProperty("error", message);
            body.addProperty("message", message);
        }
    }

    public static class User {
        public int id;
        public String nick, email, password, gender = "", status = "free", statusTitle;
        public String path = "", pushImage = "";
        /** Hourly price. */
        public double price;
        public double wallet, walletPromo, promoCoins;
        public long createdAt = System.currentTimeMillis();
        public final List<Integer> ratings = new ArrayList<>();
    }

    public static class Connection {
        public int id, caller, receiver;
        /** pending, accepted, started, ended or canceled. */
        public String status = "pending";
        public long createdAt = System.currentTimeMillis(), startedAt, canceledAt, endedAt;
        public double negotiationValue, hourlyPrice;
        public String type = "video";
        public boolean fromMakeDeal;
        /** The shared room of connection-prepare ("3_7"). */
        public String room = "";
        /** The run time the surrogate last sent on connection-timer. */
        public long timerSeconds;
        public long surrogateOnlineAt;

        boolean active() {
            return status.equals("pending") || status.equals("accepted") || status.equals("started");
        }

        boolean between(int a, int b) {
            return (caller == a && receiver == b) || (caller == b && receiver == a);
        }
    }

    public static class Transaction {
        public int id;
        /** The payer and the payee. */
        public int sender, user;
        public double value, negotiationValue, tip;
        public long createdAt = System.currentTimeMillis();
        public Integer connectionId;
        public long seconds;
        public String status = "paid", hash, connectionType;
        public boolean cash;
        public int stars;
    }

    public static class ChatMessage {
        public int id, sender, receiver;
        public String content, type, mimeType, surrogationType, timeToken;
        public double value;
        public boolean isRead;
        public long createdAt = System.currentTimeMillis();
    }

    public static class Notification {
        public int id, sender, user;
        public String type, connectionType;
        public boolean reverted;
        public long createdAt = System.currentTimeMillis();
    }

    public static class StripeSession {
        public String id, paymentIntent;
        public int userId;
        public double value;
    }

    public static class UploadedFile {
        public String field, name, contentType;
        public byte[] data;
    }

    public static class Upload {
        public int id, userId;
        public String endpoint;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final List<UploadedFile> files = new ArrayList<>();
        public long createdAt = System.currentTimeMillis();
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final List<Connection> connections = new ArrayList<>();
    private final List<Transaction> transactions = new ArrayList<>();
    private final List<ChatMessage> chats = new ArrayList<>();
    private final List<Notification> notifications = new ArrayList<>();
    private final Map<String, StripeSession> stripeSessions = new HashMap<>();
    private final List<Upload> uploads = new ArrayList<>();
    /** Open sessions per user (socket.io subscriptions and relay logins). */
    private final Map<Integer, Integer> presence = new HashMap<>();
    private int nextUserId = 1, nextConnectionId = 1, nextTransactionId = 1, nextChatId = 1,
            nextNotificationId = 1, nextUploadId = 1;

    // ---- users and tokens ----

    /** A client (wallet 100) and a surrogate (36 an hour), both free. */
    public synchronized void seed() {
        addUser("client", "client@example.com", "client-pass", "client", 0, 100);
        addUser("surro", "surro@example.com", "surro-pass", "surro", 36, 0);
    }

    public synchronized User addUser(String nick, String email, String password, String statusTitle, double price, double wallet) {
        User user = new User();
        user.id = nextUserId++;
        user.nick = nick;
        user.email = email;
        user.password = password;
        user.statusTitle = statusTitle;
        user.price = price;
        user.wallet = wallet;
        users.put(user.id, user);
        return user;
    }

    public synchronized User user(int id) {
        return users.get(id);
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    /** A new token for the user whose email or nick and password match, or null. */
    public synchronized String login(String login, String password) {
        for (User user : users.values()) {
            if ((user.email.equalsIgnoreCase(login) || user.nick.equals(login)) && user.password.equals(password)) {
                return issueToken(user.id);
            }
        }
        return null;
    }

    public synchronized String issueToken(int userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    public synchronized User userForToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    User require(int id) {
        User user = users.get(id);
        if (user == null) throw new ApiError(404, "User " + id + " not found");
        return user;
    }

    public synchronized void setStatus(int userId, String status) {
        require(userId).status = status;
    }

    /** Clears the ringing ("pre-call") state of the user; true if it was set. */
    public synchronized boolean cancelPreCall(int userId) {
        User user = require(userId);
        if (!user.status.equals("pre-call")) return false;
        user.status = "free";
        return true;
    }

    public synchronized void online(int userId, boolean open) {
        int count = presence.getOrDefault(userId, 0) + (open ? 1 : -1);
        if (count <= 0) presence.remove(userId);
        else presence.put(userId, count);
    }

    public synchronized boolean isOnline(int userId) {
        return presence.containsKey(userId);
    }

    public synchronized void rate(int raterId, int userId, String transactionId, int stars) {
        require(userId);
        if (stars < 1 || stars > 5) throw new ApiError(422, "Stars must be 1 to 5");
        Transaction transaction = transaction(transactionId);
        if (transaction == null || !(transaction.sender == raterId && transaction.user == userId
                || transaction.user == raterId && transaction.sender == userId)) {
            throw new ApiError(404, "Transaction " + transactionId + " not found");
        }
        transaction.stars = stars;
        users.get(userId).ratings.add(stars);
    }

    // ---- connections ----

    /** A pending call from caller to receiver; make-deal calls carry their own hourly price. */
    public synchronized Connection requestConnection(int caller, int receiver, String source, double price) {
        require(caller);
        User to = require(receiver);
        Connection connection = new Connection();
        connection.id = nextConnectionId++;
        connection.caller = caller;
        connection.receiver = receiver;
        connection.fromMakeDeal = "make-deal".equals(source);
        connection.hourlyPrice = connection.fromMakeDeal && price > 0 ? price : to.price;
        connection.negotiationValue = connection.fromMakeDeal ? connection.hourlyPrice : 0;
        connections.add(connection);
        if (to.status.equals("free")) to.status = "pre-call";
        return connection;
    }

    /** The latest pending, accepted or started connection between the two users. */
    public synchronized Connection activeConnection(int a, int b) {
        for (int i = connections.size() - 1; i >= 0; i--) {
            Connection connection = connections.get(i);
            if (connection.between(a, b) && connection.active()) return connection;
        }
        return null;
    }

    public synchronized Connection connectionByRoom(String room) {
        for (int i = connections.size() - 1; i >= 0; i--) {
            Connection connection = connections.get(i);
            if (connection.active() && connection.room.equals(room)) return connection;
        }
        return null;
    }

    /** The latest connection the user was called on, or null. */
    public synchronized Connection latestIncoming(int userId) {
        for (int i = connections.size() - 1; i >= 0; i--) {
            if (connections.get(i).receiver == userId) return connections.get(i);
        }
        return null;
    }

    public synchronized Connection latestConnection(int userId) {
        for (int i = connections.size() - 1; i >= 0; i--) {
            Connection connection = connections.get(i);
            if (connection.caller == userId || connection.receiver == userId) return connection;
        }
        return null;
    }

    public synchronized List<Connection> connections() {
        return new ArrayList<>(connections);
    }

    public synchronized Connection accept(Connection connection) {
        if (connection.status.equals("pending")) connection.status = "accepted";
        return connection;
    }

    /** The shared room both sides named in connection-prepare. */
    public synchronized void prepare(Connection connection, String room) {
        connection.room = room;
    }

    public synchronized void timer(Connection connection, long seconds) {
        connection.timerSeconds = seconds;
    }

    public synchronized void surrogateOnline(Connection connection) {
        connection.surrogateOnlineAt = System.currentTimeMillis();
    }

    /** A call not yet started is canceled; the surrogate stops ringing. */
    public synchronized Connection cancel(Connection connection) {
        if (connection.status.equals("pending") || connection.status.equals("accepted")) {
            connection.status = "canceled";
            connection.canceledAt = System.currentTimeMillis();
            User receiver = users.get(connection.receiver);
            if (receiver.status.equals("pre-call")) receiver.status = "free";
        }
        return connection;
    }

    /** Billing starts: both sides are in the call after the free minute. */
    public synchronized Connection start(Connection connection) {
        if (connection.status.equals("pending") || connection.status.equals("accepted")) {
            connection.status = "started";
            connection.startedAt = System.currentTimeMillis();
        }
        return connection;
    }

    /**
     * Ends the call and bills it: whole seconds since billing started, at the hourly price, from
     * the caller's wallet to the surrogate's. A call that never started billing costs nothing.
     */
    public synchronized Transaction end(Connection connection) {
        if (!connection.active()) return transactionOf(connection);
        connection.endedAt = System.currentTimeMillis();
        long seconds = connection.startedAt == 0 ? 0 : (connection.endedAt - connection.startedAt) / 1000;
        connection.status = "ended";
        Transaction transaction = newTransaction(connection.caller, connection.receiver,
                round(seconds * connection.hourlyPrice / 3600), "video");
        transaction.connectionId = connection.id;
        transaction.seconds = seconds;
        transaction.negotiationValue = connection.hourlyPrice;
        users.get(connection.caller).wallet = round(users.get(connection.caller).wallet - transaction.value);
        users.get(connection.receiver).wallet = round(users.get(connection.receiver).wallet + transaction.value);
        return transaction;
    }

    public synchronized Transaction transactionOf(Connection connection) {
        for (Transaction transaction : transactions) {
            if (!transaction.cash && transaction.connectionId != null && transaction.connectionId == connection.id) return transaction;
        }
        return null;
    }

    // ---- money ----

    private Transaction newTransaction(int sender, int user, double value, String type) {
        Transaction transaction = new Transaction();
        transaction.id = nextTransactionId++;
        transaction.sender = sender;
        transaction.user = user;
        transaction.value = value;
        transaction.connectionType = type;
        transaction.hash = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        transactions.add(transaction);
        return transaction;
    }

    public synchronized Transaction transaction(String id) {
        for (Transaction transaction : transactions) {
            if (String.valueOf(transaction.id).equals(id)) return transaction;
        }
        return null;
    }

    /** The user's latest call transaction (paid or earned). */
    public synchronized Transaction latestCallTransaction(int userId) {
        for (int i = transactions.size() - 1; i >= 0; i--) {
            Transaction transaction = transactions.get(i);
            if (!transaction.cash && (transaction.sender == userId || transaction.user == userId)) return transaction;
        }
        return null;
    }

    public synchronized Transaction sendCash(int from, int to, double value) {
        User sender = require(from);
        User receiver = require(to);
        if (from == to) throw cashError(sender, "You can't send cash to yourself");
        if (value < 0.1) throw cashError(sender, "The minimum is 0.10");
        if (value > sender.wallet) throw cashError(sender, "Not enough money in the wallet: " + format(sender.wallet));
        sender.wallet = round(sender.wallet - value);
        receiver.wallet = round(receiver.wallet + value);
        Transaction transaction = newTransaction(from, to, round(value), "cash");
        transaction.cash = true;
        Connection connection = activeConnection(from, to);
        if (connection != null) transaction.connectionId = connection.id;
        return transaction;
    }

    private ApiError cashError(User sender, String message) {
        JsonObject body = new JsonObject();
        body.add("wallet", walletJson(sender));
        JsonObject errors = new JsonObject();
        errors.addProperty("value", message);
        body.add("errors", errors);
        return new ApiError(422, message, body);
    }

    /** Moves a tip from the payer of a transaction to its payee. */
    public synchronized Transaction tip(int payerId, String transactionId, double tip) {
        Transaction transaction = transaction(transactionId);
        if (transaction == null || transaction.sender != payerId) {
            throw new ApiError(404, "Transaction " + transactionId + " not found");
        }
        User payer = users.get(payerId);
        if (tip <= 0) throw new ApiError(422, "The tip must be more than 0");
        if (tip > payer.wallet) throw new ApiError(422, "Not enough money in the wallet: " + format(payer.wallet));
        payer.wallet = round(payer.wallet - tip);
        users.get(transaction.user).wallet = round(users.get(transaction.user).wallet + tip);
        transaction.tip = round(transaction.tip + tip);
        return transaction;
    }

    public synchronized StripeSession prepareStripe(int userId, double value) {
        if (value < 1) throw new ApiError(422, "The minimum top-up is 1.00");
        StripeSession session = new StripeSession();
        session.id = "cs_" + UUID.randomUUID().toString().replace("-", "");
        session.paymentIntent = "pi_" + UUID.randomUUID().toString().replace("-", "");
        session.userId = userId;
        session.value = round(value);
        stripeSessions.put(session.id, session);
        return session;
    }

    public synchronized StripeSession stripeSession(String id) {
        return id == null ? null : stripeSessions.get(id);
    }

    // ---- chat, notifications, uploads ----

    public synchronized ChatMessage addChat(int sender, int receiver, JsonObject body) {
        require(receiver);
        ChatMessage chat = new ChatMessage();
        chat.id = nextChatId++;
        chat.sender = sender;
        chat.receiver = receiver;
        chat.content = string(body, "content", "");
        chat.type = string(body, "type", "chat-message");
        chat.mimeType = string(body, "mime_type", "");
        chat.surrogationType = string(body, "surrogation_type", "");
        chat.timeToken = string(body, "time_token", String.valueOf(chat.createdAt));
        chat.value = body.has("value") && !body.get("value").isJsonNull() ? body.get("value").getAsDouble() : 0;
        chat.isRead = body.has("is_read") && !body.get("is_read").isJsonNull() && body.get("is_read").getAsBoolean();
        chats.add(chat);
        return chat;
    }

    public synchronized ChatMessage chat(int id) {
        for (ChatMessage chat : chats) {
            if (chat.id == id) return chat;
        }
        return null;
    }

    public synchronized List<ChatMessage> chats() {
        return new ArrayList<>(chats);
    }

    /** Records a canceled call for the user; the call between the two ends canceled. */
    public synchronized Notification saveNotification(int sender, int user, String type, String connectionType, boolean reverted) {
        require(sender);
        require(user);
        Notification notification = new Notification();
        notification.id = nextNotificationId++;
        notification.sender = sender;
        notification.user = user;
        notification.type = type;
        notification.connectionType = connectionType;
        notification.reverted = reverted;
        notifications.add(notification);
        Connection connection = activeConnection(sender, user);
        if (connection != null && "connection-cancel".equals(type)) cancel(connection);
        return notification;
    }

    public synchronized List<Notification> notifications() {
        return new ArrayList<>(notifications);
    }

    public synchronized Upload addUpload(Upload upload) {
        upload.id = nextUploadId++;
        uploads.add(upload);
        return upload;
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    public synchronized Upload upload(int id) {
        for (Upload upload : uploads) {
            if (upload.id == id) return upload;
        }
        return null;
    }

    // ---- JSON in the app's model shapes ----

    public synchronized JsonObject userJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("nick", user.nick);
        json.addProperty("email", user.email);
        json.addProperty("gender", user.gender);
        json.addProperty("status", user.status);
        json.addProperty("status_title", user.statusTitle);
        json.addProperty("price", user.price);
        json.addProperty("price_per_minute", round(user.price / 60));
        json.addProperty("path", user.path);
        json.addProperty("push_image", user.pushImage);
        return json;
    }

    public synchronized JsonObject walletJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("value", user.wallet);
        json.addProperty("value_promo", user.walletPromo);
        json.addProperty("promo_coins", user.promoCoins);
        return json;
    }

    public synchronized JsonElement connectionJson(Connection connection) {
        if (connection == null) return JsonNull.INSTANCE;
        JsonObject json = new JsonObject();
        json.addProperty("id", String.valueOf(connection.id));
        json.add("caller", userJson(users.get(connection.caller)));
        json.add("receiver", userJson(users.get(connection.receiver)));
        json.addProperty("status", connection.status);
        json.addProperty("started_at", time(connection.startedAt));
        json.addProperty("canceled_at", time(connection.canceledAt));
        json.addProperty("ended_at", time(connection.endedAt));
        json.addProperty("created_at", time(connection.createdAt));
        json.addProperty("negotiation_value", connection.negotiationValue);
        json.addProperty("hourly_price", connection.hourlyPrice);
        json.addProperty("type", connection.type);
        json.addProperty("from_make_deal", connection.fromMakeDeal);
        return json;
    }

    /** viewerId decides is_send_cash / is_receive_cash. */
    public synchronized JsonObject transactionJson(Transaction transaction, int viewerId) {
        JsonObject json = new JsonObject();
        json.addProperty("id", String.valueOf(transaction.id));
        json.addProperty("value", transaction.value);
        json.addProperty("negotiation_value", transaction.negotiationValue);
        json.addProperty("tip", transaction.tip);
        json.add("user", userJson(users.get(transaction.user)));
        json.add("sender", userJson(users.get(transaction.sender)));
        json.addProperty("created_at", time(transaction.createdAt));
        Connection connection = null;
        for (Connection c : connections) {
            if (transaction.connectionId != null && c.id == transaction.connectionId) connection = c;
        }
        if (connection != null) json.add("connection", connectionJson(connection));
        json.addProperty("status", transaction.status);
        json.addProperty("hash", transaction.hash);
        json.addProperty("provision_value", 0.0);
        json.addProperty("connection_time", String.format(Locale.US, "%02d:%02d:%02d",
                transaction.seconds / 3600, transaction.seconds / 60 % 60, transaction.seconds % 60));
        json.addProperty("ago", ago(transaction.createdAt));
        json.addProperty("is_read", false);
        json.addProperty("is_from_transaction", !transaction.cash);
        json.addProperty("is_from_verification", false);
        json.addProperty("connection_type", transaction.connectionType);
        json.addProperty("tip_provision_value", 0.0);
        json.addProperty("is_send_cash", transaction.cash && transaction.sender == viewerId);
        json.addProperty("is_receive_cash", transaction.cash && transaction.user == viewerId);
        if (transaction.cash) json.add("cash_receiver", userJson(users.get(transaction.user)));
        json.addProperty("promo_coin", 0.0);
        return json;
    }

    public synchronized JsonObject chatJson(ChatMessage chat) {
        Date date = new Date(chat.createdAt);
        JsonObject json = new JsonObject();
        json.addProperty("id", String.valueOf(chat.id));
        json.addProperty("content", chat.content);
        json.addProperty("time", new SimpleDateFormat("HH:mm", Locale.US).format(date));
        json.addProperty("value", chat.value);
        json.addProperty("mime_type", chat.mimeType);
        json.addProperty("is_read", chat.isRead);
        json.addProperty("is_read_sender", true);
        json.addProperty("is_read_receiver", chat.isRead);
        json.addProperty("surrogation_type", chat.surrogationType);
        json.addProperty("time_token", chat.timeToken);
        json.addProperty("local_token", "");
        json.addProperty("make_deal_end_date_time", "");
        json.addProperty("make_deal_canceled_by", "");
        json.addProperty("make_deal_canceled_at", "");
        json.addProperty("received_by_app", false);
        json.addProperty("received_by_server", true);
        json.addProperty("received_by_user", false);
        json.addProperty("created_at", time(chat.createdAt));
        json.addProperty("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date));
        json.addProperty("date_long", new SimpleDateFormat("d MMMM yyyy", Locale.US).format(date));
        json.addProperty("dateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date));
        json.addProperty("systemDateFull", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(date));
        json.addProperty("system_date", time(chat.createdAt));
        return json;
    }

    public synchronized JsonObject uploadJson(Upload upload, String filesUrl) {
        JsonObject json = new JsonObject();
        json.addProperty("id", upload.id);
        json.addProperty("endpoint", upload.endpoint);
        json.addProperty("user_id", upload.userId);
        JsonObject fields = new JsonObject();
        upload.fields.forEach(fields::addProperty);
        json.add("fields", fields);
        JsonArray files = new JsonArray();
        for (int i = 0; i < upload.files.size(); i++) {
            UploadedFile file = upload.files.get(i);
            JsonObject f = new JsonObject();
            f.addProperty("field", file.field);
            f.addProperty("name", file.name);
            f.addProperty("type", file.contentType);
            f.addProperty("size", file.data.length);
            f.addProperty("url", filesUrl + "/" + upload.id + "/" + i);
            files.add(f);
        }
        json.add("files", files);
        return json;
    }

    // ---- helpers ----

    static String string(JsonObject body, String key, String def) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : def;
    }

    static double round(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    static String format(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    static String time(long millis) {
        return millis == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    private static String ago(long millis) {
        long seconds = (System.currentTimeMillis() - millis) / 1000;
        if (seconds < 60) return seconds + " s";
        if (seconds < 3600) return seconds / 60 + " min";
        return seconds / 3600 + " h";
    }
}
