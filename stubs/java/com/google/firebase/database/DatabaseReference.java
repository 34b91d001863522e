/*
 * Stand-in for firebase-database's DatabaseReference (see FirebaseDatabase): a node of the
 * in-memory database, written at once.
 */
package com.google.firebase.database;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    /** A new child with a key that sorts after the children pushed before it. */
    public DatabaseReference push() {
        return child(database.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Stores the value (an object is stored by its JSON fields) and tells the listeners. */
    public void setValue(Object value) {
        database.write(path, value);
    }
}
