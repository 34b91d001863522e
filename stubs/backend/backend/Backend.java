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
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import app.util.AppConstants;

public class Backend {

    private static Backend instance;

    private final HttpServer server;
    private final Map<String, Function<JsonObject, JsonObject>> endpoints = new HashMap<>();
    /** The state the requests read and change: settings and drivers, first as seeded. */
    public JsonObject state;

    /**
     * Starts the server once, on the port of AppConstants.BASE_URL, and returns it with its state
     * as seeded.
     */
    public static synchronized Backend start() throws IOException {
        if (instance == null) {
            instance = new Backend(URI.create(AppConstants.BASE_URL).getPort());
        }
        instance.state = resource("seed.json");
        return instance;
    }

    private Backend(int port) throws IOException {
        new Accounts(this).register(endpoints);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Function<JsonObject, JsonObject> endpoint = endpoints.get(path.replaceFirst("^/api/", ""));
        if (endpoint == null) {
            reply(exchange, 404, "{}");
            return;
        }
        JsonObject request;
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement body = JsonParser.parseReader(reader);
            request = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }
        JsonObject answer;
        synchronized (this) {
            answer = endpoint.apply(request);
        }
        reply(exchange, 200, new Gson().toJson(answer));
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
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
