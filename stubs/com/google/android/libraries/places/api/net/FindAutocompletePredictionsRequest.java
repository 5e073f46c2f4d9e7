/*
 * Stand-in for the Google Places SDK's FindAutocompletePredictionsRequest, written for this
 * project: the typed query, an optional location-bias box, an optional TypeFilter and the
 * session token.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;

/**
 * Carries the query, location bias, type filter and session token from Builder; unlike the SDK,
 * the token has no getter, and there is no newInstance, setCountry or setLocationRestriction.
 */
public final class FindAutocompletePredictionsRequest {
    private final String query;
    private final RectangularBounds locationBias;
    private final TypeFilter typeFilter;
    private final AutocompleteSessionToken sessionToken;

    private FindAutocompletePredictionsRequest(Builder b) {
        query = b.query;
        locationBias = b.locationBias;
        typeFilter = b.typeFilter;
        sessionToken = b.sessionToken;
    }

    public static Builder builder() { return new Builder(); }

    public String getQuery() { return query; }

    /** null when not set. */
    public RectangularBounds getLocationBias() { return locationBias; }

    /** null when not set (every kind of place). */
    public TypeFilter getTypeFilter() { return typeFilter; }

    public static final class Builder {
        private String query;
        private RectangularBounds locationBias;
        private TypeFilter typeFilter;
        private AutocompleteSessionToken sessionToken;

        private Builder() { }

        public Builder setQuery(String query) { this.query = query; return this; }

        public Builder setLocationBias(RectangularBounds locationBias) { this.locationBias = locationBias; return this; }

        public Builder setTypeFilter(TypeFilter typeFilter) { this.typeFilter = typeFilter; return this; }

        public Builder setSessionToken(AutocompleteSessionToken sessionToken) { this.sessionToken = sessionToken; return this; }

        public FindAutocompletePredictionsRequest build() { return new FindAutocompletePredictionsRequest(this); }
    }
}
