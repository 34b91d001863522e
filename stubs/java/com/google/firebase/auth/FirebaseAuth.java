/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served). The app
 * signs in to its own backend only and never to Firebase, so no Firebase user is ever signed in
 * here and signing out has nothing to end.
 */
package com.google.firebase.auth;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public void signOut() {
    }
}
