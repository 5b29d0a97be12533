// Stands in for the app's backend server, which can't be had: the REST API under API_URL.
package me.surrogate.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.surrogate.backend.Store.ApiError;

/**
 * Every route of the app's api/ApiRoute.kt, chat/get/{id}, the uploads and the Stripe page. The
 * bearer token is required on every route but login, disconnect/check and the Stripe page (a web
 * view sends none).
 */
public class ApiServer {
    private final Store store;
    private final Settings settings;
    private HttpServer server;
    private ExecutorService executor;

    public ApiServer(Store store, Settings settings) {
        this.store = store;
        this.settings = settings;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(settings.host, settings.apiPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String base = settings.apiPath;
            if (path.startsWith(base + "-v2/payment/stripe")) {
                stripePage(exchange);
            } else if (path.equals("/upload") || path.equals("/upload/")) {
                upload(exchange, "upload");
            } else if (path.startsWith(base + "/")) {
                String route = path.substring(base.length() + 1);
                if (route.endsWith("/")) route = route.substring(0, route.length() - 1);
                send(exchange, 200, route(exchange, route.split("/")));
            } else {
                throw new ApiError(404, "Not found: " + path);
            }
        } catch (ApiError e) {
            send(exchange, e.code, e.body);
        } catch (NumberFormatException | IllegalStateException | UnsupportedOperationException e) {
            send(exchange, 400, new ApiError(400, "Bad request: " + e.getMessage()).body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, new ApiError(500, String.valueOf(e)).body);
        } finally {
            exchange.close();
        }
    }

    private JsonObject route(HttpExchange exchange, String[] p) throws IOException {
        String method = exchange.getRequestMethod();
        String route = String.join("/", p);

        if (route.equals("account/login")) {
            expect(method, "POST");
            JsonObject body = body(exchange);
            String token = store.login(Store.string(body, "login", ""), Store.string(body, "password", ""));
            if (token == null) throw new ApiError(401, "Wrong login or password");
            JsonObject json = store.userJson(store.userForToken(token));
            json.addProperty("token", token);
            return json;
        }
        if (p[0].equals("upload")) {
            upload(exchange, route);
            return null;
        }
        if (p[0].equals("uploads") && p.length == 3) {
            expect(method, "GET");
            uploadedFile(exchange, Integer.parseInt(p[1]), Integer.parseInt(p[2]));
            return null;
        }
        // The path names the user, and a push can start the app before any token is set.
        if (p.length == 3 && p[0].equals("disconnect") && p[1].equals("check")) {
            expect(method, "POST");
            Store.Connection connection = store.latestIncoming(Integer.parseInt(p[2]));
            return standard(connection == null ? "none" : connection.status,
                    connection == null ? "No connection" : "Connection " + connection.id);
        }

        Store.User me = authorized(exchange);

        if (route.equals("my-account")) {
            expect(method, "GET");
            return user(me);
        }
        if (p.length == 3 && p[0].equals("user") && p[1].equals("profile")) {
            expect(method, "GET");
            Store.User user = store.user(Integer.parseInt(p[2]));
            if (user == null) throw new ApiError(404, "User " + p[2] + " not found");
            return user(user);
        }
        if (p.length == 5 && route.startsWith("user/status/pre-call/cancel/")) {
            expect(method, "POST");
            int userId = Integer.parseInt(p[4]);
            boolean cleared = store.cancelPreCall(userId);
            return standard("success", cleared ? "Pre-call status of user " + userId + " cleared"
                    : "User " + userId + " had no pre-call status");
        }
        if (route.equals("user/notification")) {
            expect(method, "POST");
            JsonObject body = body(exchange);
            Map<String, String> query = query(exchange);
            Store.Notification notification = store.saveNotification(number(body, "sender").intValue(), number(body, "user").intValue(),
                    Store.string(body, "type", ""), query.getOrDefault("connection-type", ""), "1".equals(query.get("reverted")));
            return standard("success", "Notification " + notification.id + " saved");
        }
        if (route.equals("user/status")) {
            expect(method, "PUT");
            String status = Store.string(body(exchange), "user_status", "");
            if (status.isEmpty()) throw new ApiError(422, "user_status is required");
            store.setStatus(me.id, status);
            return standard("success", "Status set to " + status);
        }
        if (route.equals("wallet")) {
            expect(method, "GET");
            JsonObject json = new JsonObject();
            json.addProperty("status", "success");
            json.addProperty("show_bonus_5", false);
            json.addProperty("days", (System.currentTimeMillis() - me.createdAt) / 86_400_000L);
            json.add("wallet", store.walletJson(me));
            return json;
        }
        if (p.length == 3 && p[0].equals("wallet") && p[1].equals("send-cash")) {
            expect(method, "POST");
            double value = number(body(exchange), "value").doubleValue();
            store.sendCash(me.id, Integer.parseInt(p[2]), value);
            JsonObject json = new JsonObject();
            json.addProperty("status", "success");
            json.add("wallet", store.walletJson(me));
            return json;
        }
        if (route.equals("wallet/prepare-stripe")) {
            expect(method, "POST");
            Store.StripeSession session = store.prepareStripe(me.id, number(body(exchange), "value").doubleValue());
            JsonObject json = new JsonObject();
            JsonObject s = new JsonObject();
            s.addProperty("id", session.id);
            s.addProperty("payment_intent", session.paymentIntent);
            json.add("session", s);
            return json;
        }
        if (route.equals("transaction-history/latest")) {
            expect(method, "GET");
            Store.Transaction transaction = store.latestCallTransaction(me.id);
            Store.Connection connection = store.latestConnection(me.id);
            JsonObject json = new JsonObject();
            json.addProperty("status", "success");
            json.addProperty("message", transaction == null ? "No transactions yet" : "");
            if (connection != null) json.add("connection", store.connectionJson(connection));
            if (transaction != null) json.add("transaction", store.transactionJson(transaction, me.id));
            return json;
        }
        if (p.length == 4 && route.startsWith("transaction-history/latest/tip/")) {
            expect(method, "POST");
            Store.Transaction transaction = store.tip(me.id, p[3], number(body(exchange), "tip").doubleValue());
            return standard("success", "Tip of " + Store.format(transaction.tip) + " sent");
        }
        if (p.length == 5 && route.startsWith("transaction-history/latest/stars/")) {
            expect(method, "POST");
            int stars = number(body(exchange), "stars").intValue();
            store.rate(me.id, Integer.parseInt(p[3]), p[4], stars);
            return standard("success", "Rated " + stars);
        }
        if (route.equals("connection/both-online")) {
            expect(method, "POST");
            JsonObject body = body(exchange);
            int user1 = number(body, "user1").intValue();
            int user2 = number(body, "user2").intValue();
            Store.Connection connection = store.activeConnection(user1, user2);
            if (connection == null) throw new ApiError(404, "No connection between " + user1 + " and " + user2);
            store.start(connection);
            JsonObject json = new JsonObject();
            json.addProperty("status", store.isOnline(user1) && store.isOnline(user2) ? "online" : "offline");
            json.addProperty("price", connection.hourlyPrice);
            return json;
        }
        if (p.length == 3 && p[0].equals("connection") && p[1].equals("current")) {
            expect(method, "GET");
            Store.Connection connection = store.activeConnection(me.id, Integer.parseInt(p[2]));
            JsonObject json = new JsonObject();
            json.addProperty("status", connection == null ? "none" : connection.status);
            json.add("connection", store.connectionJson(connection));
            return json;
        }
        if (p.length == 3 && p[0].equals("chat") && p[1].equals("message")) {
            expect(method, "POST");
            Store.ChatMessage chat = store.addChat(me.id, Integer.parseInt(p[2]), body(exchange));
            JsonObject json = new JsonObject();
            json.addProperty("status", "success");
            json.add("chat", store.chatJson(chat));
            return json;
        }
        if (p.length == 3 && p[0].equals("chat") && p[1].equals("get")) {
            expect(method, "GET");
            Store.ChatMessage chat = store.chat(Integer.parseInt(p[2]));
            if (chat == null || (chat.sender != me.id && chat.receiver != me.id)) throw new ApiError(404, "Chat " + p[2] + " not found");
            JsonObject json = store.chatJson(chat);
            json.addProperty("id", chat.id);
            json.addProperty("module", "chat");
            json.addProperty("title", store.user(chat.sender).nick);
            json.addProperty("sender", chat.sender);
            json.addProperty("receiver", chat.receiver);
            return json;
        }
        throw new ApiError(404, "Not found: " + route);
    }

    private JsonObject user(Store.User user) {
        JsonObject json = new JsonObject();
        json.add("user", store.userJson(user));
        return json;
    }

    private static JsonObject standard(String status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("message", message);
        return json;
    }

    private static void expect(String method, String expected) {
        if (!method.equals(expected)) throw new ApiError(405, "Method " + method + " not allowed");
    }

    private Store.User authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || header.isEmpty()) throw new ApiError(401, "Missing token");
        String token = header.startsWith("Bearer ") ? header.substring(7).trim() : header.trim();
        Store.User user = store.userForToken(token);
        if (user == null) throw new ApiError(401, "Invalid token");
        return user;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        JsonElement json = JsonParser.parseString(text);
        if (!json.isJsonObject()) throw new ApiError(400, "The body must be a JSON object");
        return json.getAsJsonObject();
    }

    /** A required number of the body (a JSON number or a numeric string). */
    private static Number number(JsonObject body, String key) {
        if (!body.has(key) || body.get(key).isJsonNull()) throw new ApiError(422, key + " is required");
        return Double.valueOf(body.get(key).getAsString());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        return form(exchange.getRequestURI().getRawQuery());
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void send(HttpExchange exchange, int code, JsonObject json) throws IOException {
        if (json == null) return; // already answered
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendBytes(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- uploads ----

    /** A multipart POST with at least one file, from a user with a token; everything is kept. */
    private void upload(HttpExchange exchange, String endpoint) throws IOException {
        expect(exchange.getRequestMethod(), "POST");
        Store.User me = authorized(exchange);
        String boundary = Multipart.boundary(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (boundary == null) throw new ApiError(415, "multipart/form-data expected");
        Store.Upload upload = new Store.Upload();
        upload.userId = me.id;
        upload.endpoint = endpoint;
        for (Multipart.Part part : Multipart.parse(readAll(exchange.getRequestBody()), boundary)) {
            if (part.isFile() && !(part.fileName.isEmpty() && part.data.length == 0)) {
                Store.UploadedFile file = new Store.UploadedFile();
                file.field = part.name;
                file.name = part.fileName;
                file.contentType = part.contentType == null ? "application/octet-stream" : part.contentType;
                file.data = part.data;
                upload.files.add(file);
            } else if (!part.isFile()) {
                upload.fields.put(part.name, part.text());
            }
        }
        if (upload.files.isEmpty()) throw new ApiError(400, "No file in the upload");
        store.addUpload(upload);
        JsonObject json = new JsonObject();
        json.addProperty("status", "success");
        json.add("upload", store.uploadJson(upload, settings.apiUrl() + "/uploads"));
        send(exchange, 200, json);
    }

    private void uploadedFile(HttpExchange exchange, int id, int index) throws IOException {
        Store.Upload upload = store.upload(id);
        if (upload == null || index < 0 || index >= upload.files.size()) throw new ApiError(404, "No such file");
        Store.UploadedFile file = upload.files.get(index);
        sendBytes(exchange, 200, file.contentType, file.data);
    }

    // ---- Stripe page ----

    /**
     * GET shows the session's amount with a pay and a cancel button. Stripe is a billing service, so
     * POST declines the payment and leaves the session unpaid. Both end by calling the page's
     * AppAndroid.closePayment() when the app hosts it.
     */
    private void stripePage(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        Map<String, String> params = query(exchange);
        if (method.equals("POST")) {
            params.putAll(form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        }
        Store.StripeSession session = store.stripeSession(params.get("session"));
        String close = "<script>function closePayment(){if(window.AppAndroid){AppAndroid.closePayment();}}</script>";
        if (session == null || !session.paymentIntent.equals(params.get("paymentIntent"))) {
            html(exchange, 404, "<h1>Payment not found</h1><button id=\"close\" onclick=\"closePayment()\">Close</button>" + close);
            return;
        }
        String amount = "$ " + Store.format(session.value);
        if (method.equals("POST")) {
            html(exchange, 200, "<h1 id=\"result\">Payment of " + amount + " declined</h1>" + close
                    + "<script>closePayment();</script>");
        } else if (method.equals("GET")) {
            html(exchange, 200, "<h1>Top up " + amount + "</h1>"
                    + "<form method=\"post\"><input type=\"hidden\" name=\"session\" value=\"" + session.id + "\">"
                    + "<input type=\"hidden\" name=\"paymentIntent\" value=\"" + session.paymentIntent + "\">"
                    + "<button id=\"pay\" type=\"submit\">Pay " + amount + "</button></form>"
                    + "<button id=\"close\" onclick=\"closePayment()\">Cancel</button>" + close);
        } else {
            throw new ApiError(405, "Method " + method + " not allowed");
        }
    }

    private static void html(HttpExchange exchange, int code, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Stripe payment</title></head><body>"
                + body + "</body></html>";
        sendBytes(exchange, code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
