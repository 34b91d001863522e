/*
 * Replacement for the app's backend server (not available here): a small HTTP server on this
 * machine answering the ProviderApi endpoints the app calls, from in-memory state seeded from
 * seed.json beside this file. Each answer is computed from the request and that state.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.AppConstants;

public class Backend {

    private static Backend instance;

    private final HttpServer server;
    private final Map<String, Function<JsonObject, JsonObject>> endpoints = new HashMap<>();
    /** The state the requests read and change: settings and drivers, first as seeded. */
    public JsonObject state;
    /** Uploaded pictures by the path they are served under (after AppConstants.IMAGE_BASE_URL). */
    final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    /**
     * Endpoints that fail, as a test's own call sets them: 0 drops the connection as a network
     * failure does, any other number answers that HTTP status with no body.
     */
    public final Map<String, Integer> failing = new ConcurrentHashMap<>();

    /**
     * Starts the server once, on the port of AppConstants.BASE_URL, and returns it with its state
     * as seeded.
     */
    public static synchronized Backend start() throws IOException {
        if (instance == null) {
            instance = new Backend(URI.create(AppConstants.BASE_URL).getPort());
        }
        instance.state = resource("seed.json");
        instance.pictures.clear();
        instance.failing.clear();
        return instance;
    }

    private Backend(int port) throws IOException {
        new Accounts(this).register(endpoints);
        new History(this).register(endpoints);
        new Home(this).register(endpoints);
        new Trips(this).register(endpoints);
        new Payments(this).register(endpoints);
        new Settings(this).register(endpoints);
        new Profile(this).register(endpoints);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.createContext("/pay/", new Payments(this)::page);
        server.createContext("/provider/register", new Accounts(this)::registerPage);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] picture = pictures.get(path.substring(1));
        if (picture != null) {
            String type = URLConnection.guessContentTypeFromName(path);
            reply(exchange, 200, type == null ? "application/octet-stream" : type, picture);
            return;
        }
        String name = path.replaceFirst("^/(api/)?", "");
        Integer failure = failing.get(name);
        if (failure != null) {
            if (failure == 0) {
                exchange.close();
            } else {
                exchange.sendResponseHeaders(failure, -1);
                exchange.close();
            }
            return;
        }
        Function<JsonObject, JsonObject> endpoint = endpoints.get(name);
        if (endpoint == null) {
            reply(exchange, 404, "{}");
            return;
        }
        JsonObject request;
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            request = multipart(body, contentType);
        } else {
            JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            request = json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        }
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            request.addProperty(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        JsonObject answer;
        synchronized (this) {
            answer = endpoint.apply(request);
        }
        reply(exchange, 200, new Gson().toJson(answer));
    }

    /**
     * The fields of a multipart/form-data body: a text part as its text, a file part stored in
     * pictures under a new path, which becomes the field's value.
     */
    private JsonObject multipart(byte[] body, String contentType) {
        String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        JsonObject request = new JsonObject();
        // ISO-8859-1 maps each byte to one char and back, so a file's bytes stay as sent
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            String headers = part.substring(0, headersEnd);
            byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("; filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            if (file.find()) {
                String path = "pictures/" + UUID.randomUUID() + file.group(1).replaceFirst("^[^.]*", "");
                pictures.put(path, content);
                request.addProperty(name.group(1), path);
            } else {
                request.addProperty(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
        return request;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A JSON data file beside this class. */
    public static JsonObject resource(String name) {
        try (Reader reader = new InputStreamReader(Backend.class.getResourceAsStream(name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An answer with success true. */
    static JsonObject success() {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        return answer;
    }

    /** An answer with success false and the error code the app shows. */
    static JsonObject failure(int errorCode) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("error_code", errorCode);
        return answer;
    }

    /** A string of the request, or null when it was not sent. */
    static String text(JsonObject request, String key) {
        JsonElement value = request.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
