/*
 * Stand-in for the Google Places SDK's entry point, Places, written for this project (the real
 * SDK is not served here and Google's server can't be reached). initialize() records that the app
 * set Places up (the API key is kept but never used); createClient() returns a PlacesClient that
 * does the real work over the project's place data file: stubs/data/places.json relative to the
 * working directory, or the file named by the system property "places.data".
 */
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {
    private static volatile String apiKey;

    private Places() { }

    public static void initialize(Context context, String key) {
        if (context == null)
            throw new NullPointerException("Context must not be null.");
        if (key == null || key.isEmpty())
            throw new IllegalArgumentException("API Key must not be null or empty.");
        apiKey = key;
    }

    /** Like the real SDK, a client can only be made after initialize(). */
    public static PlacesClient createClient(Context context) {
        if (apiKey == null)
            throw new IllegalStateException("Places must be initialized first.");
        Context app = context.getApplicationContext();
        return new LocalPlacesClient(app != null ? app : context);
    }
}
