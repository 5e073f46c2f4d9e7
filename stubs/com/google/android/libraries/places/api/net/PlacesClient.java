/*
 * Stand-in for the Google Places SDK's PlacesClient, written for this project (the real SDK is
 * not served here and Google's server can't be reached). Places.createClient returns an
 * implementation that answers from the project's place data file (stubs/data/places.json, or the
 * file named by the system property places.data). Each call returns a real play-services Task
 * that completes on the main looper; failures are com.google.android.gms.common.api.ApiException.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

public interface PlacesClient {

    /** Places whose name or address contains the query, of the request's TypeFilter. */
    Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request);

    /** One place by id with only the requested fields; an unknown id fails (NOT_FOUND). */
    Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);

    /** A plain bitmap of the photo's colour within the requested maximum size. */
    Task<FetchPhotoResponse> fetchPhoto(FetchPhotoRequest request);

    /**
     * The places ranked by distance from the device's last known location. Throws
     * SecurityException without ACCESS_FINE_LOCATION; fails when there is no location.
     */
    Task<FindCurrentPlaceResponse> findCurrentPlace(FindCurrentPlaceRequest request);
}
