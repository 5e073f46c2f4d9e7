/*
 * Stand-in for the Google Places SDK's RectangularBounds, written for this project: the
 * south-west and north-east corners of a location-bias box. The stand-in's autocomplete lists the
 * places inside the box first, then orders by distance from the box's centre.
 */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class RectangularBounds {
    private final LatLng southwest;
    private final LatLng northeast;

    private RectangularBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static RectangularBounds newInstance(LatLng southwest, LatLng northeast) {
        if (southwest == null || northeast == null)
            throw new NullPointerException("both corners are required");
        if (southwest.latitude > northeast.latitude)
            throw new IllegalArgumentException("southwest latitude is above northeast latitude");
        return new RectangularBounds(southwest, northeast);
    }

    public LatLng getSouthwest() { return southwest; }

    public LatLng getNortheast() { return northeast; }
}
