/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase:firebase-database, not
 * served): called members only. One in-memory database in the JVM: a tree of nodes whose listeners
 * hear each change at, above or below the node they listen to, at once on the writing thread.
 */
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    static final Gson GSON = new Gson();

    /** The root node: nested maps by child key, leaves are strings, numbers and booleans. */
    private final Map<String, Object> root = new TreeMap<>();
    private final List<Query> listened = new ArrayList<>();
    private final List<ValueEventListener> listeners = new ArrayList<>();
    private long lastPushTime;
    private int pushCount;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** A new child key; keys made later sort after earlier ones. */
    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        pushCount = now == lastPushTime ? pushCount + 1 : 0;
        lastPushTime = now;
        return String.format("-%013d%04d", now, pushCount);
    }

    /** The value at path, or null. */
    synchronized Object read(String path) {
        Object node = root;
        for (String key : keys(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    void write(String path, Object value) {
        List<String> keys = keys(path);
        synchronized (this) {
            Map<String, Object> node = root;
            for (String key : keys.subList(0, keys.size() - 1)) {
                Object child = node.get(key);
                if (!(child instanceof Map)) {
                    child = new TreeMap<String, Object>();
                    node.put(key, child);
                }
                node = (Map<String, Object>) child;
            }
            Object tree = value == null ? null : toTree(GSON.toJsonTree(value));
            if (tree == null) {
                node.remove(keys.get(keys.size() - 1));
            } else {
                node.put(keys.get(keys.size() - 1), tree);
            }
        }
        List<Query> queries;
        List<ValueEventListener> heard;
        synchronized (this) {
            queries = new ArrayList<>(listened);
            heard = new ArrayList<>(listeners);
        }
        for (int i = 0; i < queries.size(); i++) {
            String listenedPath = queries.get(i).path;
            if ((listenedPath + "/").startsWith(path + "/") || (path + "/").startsWith(listenedPath + "/")) {
                heard.get(i).onDataChange(queries.get(i).snapshot());
            }
        }
    }

    synchronized void listen(Query query, ValueEventListener listener) {
        listened.add(query);
        listeners.add(listener);
    }

    synchronized void stopListening(Query query, ValueEventListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i) == listener && listened.get(i).path.equals(query.path)) {
                listeners.remove(i);
                listened.remove(i);
            }
        }
    }

    private static List<String> keys(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) keys.add(key);
        }
        return keys;
    }

    /** JSON as the stored node: objects become sorted maps, numbers longs or doubles. */
    private static Object toTree(JsonElement json) {
        if (json.isJsonNull()) return null;
        if (json.isJsonObject()) {
            Map<String, Object> node = new TreeMap<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) json).entrySet()) {
                Object child = toTree(entry.getValue());
                if (child != null) node.put(entry.getKey(), child);
            }
            return node.isEmpty() ? null : node;
        }
        if (json.getAsJsonPrimitive().isBoolean()) return json.getAsBoolean();
        if (json.getAsJsonPrimitive().isNumber()) {
            double number = json.getAsDouble();
            return number == Math.rint(number) ? (Object) json.getAsLong() : number;
        }
        return json.getAsString();
    }
}
