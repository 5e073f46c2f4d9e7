/*
 * Stand-in for the Google Places SDK's PlaceLikelihood, written for this project: one place of a
 * findCurrentPlace answer with the likelihood (0..1) that the device is there. The stand-in's
 * PlacesClient derives the likelihood from the distance to the device's last known location.
 */
package com.google.android.libraries.places.api.model;

public final class PlaceLikelihood {
    private final Place place;
    private final double likelihood;

    private PlaceLikelihood(Place place, double likelihood) {
        this.place = place;
        this.likelihood = likelihood;
    }

    public static PlaceLikelihood newInstance(Place place, double likelihood) {
        return new PlaceLikelihood(place, likelihood);
    }

    public Place getPlace() { return place; }

    public double getLikelihood() { return likelihood; }
}
