package app.util;

/**
 * Server addresses. The backend's base URL is a setting (system property {@code driver.base_url}),
 * pointed at the backend replacement on this machine unless set otherwise.
 */
public class AppConstants {
    public static String BASE_URL = System.getProperty("driver.base_url", "http://localhost:8090/");
    public static String IMAGE_BASE_URL = BASE_URL;
    /** The socket.io server that tells of trip changes (system property {@code driver.socket_url}). */
    public static String SOCKET_URL = System.getProperty("driver.socket_url", "http://localhost:8091/");
}
