package util;

import java.net.URI;

import app.util.AppConstants;
import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * The app's one socket.io connection to the server, over which the server tells of changes to a
 * trip.
 */
public class SocketManager {

    private static SocketManager instance;

    private final Socket socket;

    private SocketManager() {
        socket = IO.socket(URI.create(AppConstants.SOCKET_URL));
    }

    public static synchronized SocketManager getInstance() {
        if (instance == null) {
            instance = new SocketManager();
        }
        return instance;
    }

    public Socket getSocket() {
        return socket;
    }

    public void connect() {
        if (!socket.connected()) {
            socket.connect();
        }
    }

    public void disconnect() {
        socket.disconnect();
    }
}
