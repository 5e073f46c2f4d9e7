/*
 * Stand-in for the Google Places SDK's AddressComponent, written for this project: one part of a
 * place's address (name, short name and Google's address types such as "locality" or
 * "country"), read from the project's place data file.
 */
package com.google.android.libraries.places.api.model;

import java.util.Collections;
import java.util.List;

public final class AddressComponent {
    private final String name;
    private final String shortName;
    private final List<String> types;

    private AddressComponent(String name, String shortName, List<String> types) {
        this.name = name;
        this.shortName = shortName;
        this.types = Collections.unmodifiableList(types);
    }

    public static AddressComponent newInstance(String name, String shortName, List<String> types) {
        return new AddressComponent(name, shortName, types);
    }

    public String getName() { return name; }

    public String getShortName() { return shortName; }

    public List<String> getTypes() { return types; }

    @Override
    public String toString() { return name + " " + types; }
}
