/*
 * Stand-in for Google's Places SDK (com.google.android.libraries.places:places), which no registry
 * here serves. Only the members the app calls; place data comes from the backend replacement.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private static String apiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String key) {
        apiKey = key;
    }
}
