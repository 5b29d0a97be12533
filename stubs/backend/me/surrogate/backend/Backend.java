// Stands in for the app's backend server, which can't be had: one entry point that starts it all.
package me.surrogate.backend;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The backend replacement on this machine: REST (API_URL), socket.io, and the TLS signaling and
 * messenger relays, over one in-memory Store. `main` starts it and prints its ports; tests use
 * start()/stop() in-process and reach the state through store().
 */
public class Backend {
    private final Settings settings;
    private final Store store = new Store();
    private ApiServer api;
    private SocketServer socket;
    private RelayServer signaling, messenger;

    public Backend() {
        this(new Settings());
    }

    public Backend(Settings settings) {
        this.settings = settings;
    }

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend();
        backend.start();
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        Settings s = backend.settings;
        System.out.println("backend: REST      " + s.apiUrl());
        System.out.println("backend: socket.io http://" + s.host + ":" + s.socketPort);
        System.out.println("backend: signaling wss://" + s.host + ":" + s.signalingPort + "/");
        System.out.println("backend: messenger wss://" + s.host + ":" + s.messengerPort + "/");
        for (Store.User user : backend.store.users()) {
            System.out.println("backend: user " + user.id + " " + user.nick + " (" + user.statusTitle + ") "
                    + user.email + " / " + user.password);
        }
    }

    public synchronized Backend start() throws Exception {
        if (settings.seed && store.users().isEmpty()) store.seed();
        SSLContext tls = tls(settings.keystore, settings.keystorePassword);
        try {
            api = new ApiServer(store, settings);
            api.start();
            socket = new SocketServer(store, settings);
            socket.start();
            signaling = new RelayServer(RelayServer.Kind.SIGNALING, store, settings.host, settings.signalingPort, tls);
            signaling.startAndWait();
            messenger = new RelayServer(RelayServer.Kind.MESSENGER, store, settings.host, settings.messengerPort, tls);
            messenger.startAndWait();
        } catch (Exception e) {
            stop();
            throw e;
        }
        return this;
    }

    public synchronized void stop() {
        if (api != null) api.stop();
        if (socket != null) socket.stop();
        try {
            if (signaling != null) signaling.stop(1000);
            if (messenger != null) messenger.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        api = null;
        socket = null;
        signaling = null;
        messenger = null;
    }

    public Store store() {
        return store;
    }

    public Settings settings() {
        return settings;
    }

    /** The server key from the PKCS12 keystore of the settings. */
    static SSLContext tls(String path, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password.toCharArray());
        } catch (FileNotFoundException e) {
            throw new FileNotFoundException("backend: no keystore at " + path + " (backend.tls.keystore); create it with: "
                    + "keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 "
                    + "-ext SAN=ip:127.0.0.1,dns:localhost -storetype PKCS12 -keystore " + path
                    + " -storepass " + password + " -keypass " + password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
