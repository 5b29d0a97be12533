package me.surrogate.app.helpers;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * A new socket.io client on the configured address (Configuration.SOCKET_URL). A Java getter, so
 * Kotlin reads it both as socketInstance and getSocketInstance().
 */
public class SocketInstance {
    private final Socket socketInstance;

    public SocketInstance() {
        try {
            socketInstance = IO.socket(Configuration.Companion.getSOCKET_URL());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Socket getSocketInstance() {
        return socketInstance;
    }
}
