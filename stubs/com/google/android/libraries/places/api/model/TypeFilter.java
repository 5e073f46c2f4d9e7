/*
 * Stand-in for the Google Places SDK's TypeFilter, written for this project: which kind of place
 * an autocomplete request returns. ESTABLISHMENT: places of type establishment; ADDRESS: places
 * of type street_address, route or premise; CITIES: places of type locality or
 * administrative_area_level_3.
 */
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    ESTABLISHMENT, ADDRESS, CITIES
}
