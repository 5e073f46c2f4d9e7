/*
 * Stand-in for the Google Places SDK's FindCurrentPlaceRequest, written for this project: the
 * Place.Fields to fill in each answered place.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds a copied, read-only field list; unlike the SDK, there is no newInstance, only builder.
 */
public final class FindCurrentPlaceRequest {
    private final List<Place.Field> placeFields;

    private FindCurrentPlaceRequest(List<Place.Field> placeFields) {
        this.placeFields = placeFields;
    }

    public static Builder builder(List<Place.Field> placeFields) {
        return new Builder(placeFields);
    }

    public List<Place.Field> getPlaceFields() { return placeFields; }

    public static final class Builder {
        private final List<Place.Field> placeFields;

        private Builder(List<Place.Field> placeFields) {
            this.placeFields = Collections.unmodifiableList(new ArrayList<>(placeFields));
        }

        public FindCurrentPlaceRequest build() { return new FindCurrentPlaceRequest(placeFields); }
    }
}
