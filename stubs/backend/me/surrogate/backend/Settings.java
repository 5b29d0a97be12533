// Stands in for the app's backend server, which can't be had: the settings of the replacement.
package me.surrogate.backend;

import java.net.URI;

/**
 * Every value is a JVM system property with a default on this machine. The REST address follows
 * the app's own setting (surrogate.api.url) unless backend.api.port / backend.api.path say
 * otherwise, so one property points both sides at the same place.
 */
public class Settings {
    public String host = get("backend.host", "127.0.0.1");
    public int apiPort;
    public String apiPath;
    public int socketPort = Integer.parseInt(get("backend.socket.port",
            String.valueOf(portOf(System.getProperty("surrogate.socket.url"), 3000))));
    public int signalingPort = Integer.parseInt(get("backend.signaling.port", "9090"));
    public int messengerPort = Integer.parseInt(get("backend.messenger.port", "9098"));
    public String keystore = get("backend.tls.keystore", "target/stub-tls.p12");
    public String keystorePassword = get("backend.tls.password", "changeit");
    /** Seed users created by start(); "false" starts with no users. */
    public boolean seed = Boolean.parseBoolean(get("backend.seed", "true"));

    public Settings() {
        URI api = URI.create(System.getProperty("surrogate.api.url", "http://127.0.0.1:8080/api"));
        apiPort = Integer.parseInt(get("backend.api.port", String.valueOf(api.getPort() == -1 ? 80 : api.getPort())));
        String path = api.getPath() == null ? "" : api.getPath();
        apiPath = get("backend.api.path", path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
    }

    private static String get(String name, String def) {
        String value = System.getProperty(name);
        return value == null || value.isEmpty() ? def : value;
    }

    private static int portOf(String url, int def) {
        if (url == null) return def;
        int port = URI.create(url).getPort();
        return port == -1 ? def : port;
    }

    public String apiUrl() {
        return "http://" + host + ":" + apiPort + apiPath;
    }
}
