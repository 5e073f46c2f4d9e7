/*
 * Stand-in for the Google Places SDK's AutocompleteSessionToken, written for this project: an
 * opaque random session id that autocomplete requests carry. The stand-in does not bill
 * sessions, so it only holds the id.
 */
package com.google.android.libraries.places.api.model;

import java.util.UUID;

public final class AutocompleteSessionToken {
    private final String id;

    private AutocompleteSessionToken(String id) {
        this.id = id;
    }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken(UUID.randomUUID().toString());
    }

    @Override
    public String toString() { return id; }
}
