package app.util;

import util.SocketManager;

/**
 * Work the app keeps running for a signed-in driver, the server's socket connection; stopped when
 * the landing screen shows.
 */
public class AppStarter {

    private static AppStarter instance;

    public static synchronized AppStarter getInstance() {
        if (instance == null) {
            instance = new AppStarter();
        }
        return instance;
    }

    public void stop() {
        SocketManager.getInstance().disconnect();
    }
}
