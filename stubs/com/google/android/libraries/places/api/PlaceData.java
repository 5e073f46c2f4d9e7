/*
 * Part of the Google Places SDK stand-in written for this project: reads the place data file
 * (system property "places.data", default "stubs/data/places.json" relative to the working
 * directory) lazily, and again when the setting names another file, into Place objects with every
 * field filled; a place without "addressComponents" has none (null), as the SDK then gives.
 *
 * File format: {"places":[{"id","name","address","phone","website","lat","lng",
 *   "types":["restaurant",...], "addressComponents":[{"name","shortName","types":[...]}],
 *   "photo":{"color":"#RRGGBB","width":800,"height":600,"attributions":"..."}}]}
 * Only id, name, lat, lng and types are required. A type that is not a Place.Type fails the load.
 */
package com.google.android.libraries.places.api;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PlaceData {
    static final String PROPERTY = "places.data";
    static final String DEFAULT_PATH = "stubs/data/places.json";

    private static Map<String, Place> places;
    private static String placesPath;

    private PlaceData() { }

    /** Every place in file order. */
    static synchronized List<Place> all() throws IOException, JSONException {
        return new ArrayList<>(load().values());
    }

    /** The place with this id, or null. */
    static synchronized Place byId(String id) throws IOException, JSONException {
        return load().get(id);
    }

    /**
     * Unlike the Places SDK, which gets its places from Google's server, places come here from a
     * local JSON file. The parsed map is kept and rebuilt only when the property names a different
     * path, so a change to the same file is not seen until the path changes. A failed read or
     * parse leaves the previous map and path in place.
     */
    private static Map<String, Place> load() throws IOException, JSONException {
        String path = System.getProperty(PROPERTY, DEFAULT_PATH);
        if (places == null || !path.equals(placesPath)) {
            String text;
            try {
                text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IOException("cannot read the place data file " + path + " (setting " + PROPERTY + "): " + e, e);
            }
            JSONArray arr = new JSONObject(text).getJSONArray("places");
            Map<String, Place> map = new LinkedHashMap<>();
            for (int i = 0; i < arr.length(); i++) {
                Place p = parse(arr.getJSONObject(i));
                if (map.put(p.getId(), p) != null)
                    throw new JSONException("duplicate place id " + p.getId() + " in " + path);
            }
            places = map;
            placesPath = path;
        }
        return places;
    }

    private static Place parse(JSONObject o) throws JSONException {
        String id = o.getString("id");
        List<Place.Type> types = new ArrayList<>();
        JSONArray t = o.getJSONArray("types");
        for (int i = 0; i < t.length(); i++) {
            String name = t.getString(i);
            try {
                types.add(Place.Type.valueOf(name.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                throw new JSONException("place " + id + ": unknown place type '" + name + "'");
            }
        }

        List<AddressComponent> components = new ArrayList<>();
        JSONArray c = o.optJSONArray("addressComponents");
        if (c != null) {
            for (int i = 0; i < c.length(); i++) {
                JSONObject ac = c.getJSONObject(i);
                String name = ac.getString("name");
                List<String> acTypes = new ArrayList<>();
                JSONArray at = ac.getJSONArray("types");
                for (int j = 0; j < at.length(); j++)
                    acTypes.add(at.getString(j));
                components.add(AddressComponent.newInstance(name, ac.optString("shortName", name), acTypes));
            }
        }

        List<PhotoMetadata> photos = new ArrayList<>();
        JSONObject photo = o.optJSONObject("photo");
        if (photo != null) {
            photos.add(PhotoMetadata.newInstance(parseColor(id, photo.getString("color")),
                    photo.optInt("width", 800), photo.optInt("height", 600),
                    photo.optString("attributions", "")));
        }

        String website = o.optString("website", "");
        return Place.builder()
                .setId(id)
                .setName(o.getString("name"))
                .setAddress(o.has("address") ? o.getString("address") : null)
                .setLatLng(new LatLng(o.getDouble("lat"), o.getDouble("lng")))
                .setPhoneNumber(o.has("phone") ? o.getString("phone") : null)
                .setWebsiteUri(website.isEmpty() ? null : Uri.parse(website))
                .setAddressComponents(c == null ? null : AddressComponents.newInstance(components))
                .setTypes(Collections.unmodifiableList(types))
                .setPhotoMetadatas(Collections.unmodifiableList(photos))
                .build();
    }

    /** "#RRGGBB" or "#AARRGGBB" to an ARGB int. */
    private static int parseColor(String id, String s) throws JSONException {
        String hex = s.startsWith("#") ? s.substring(1) : s;
        try {
            long v = Long.parseLong(hex, 16);
            if (hex.length() == 6)
                return (int) (0xFF000000L | v);
            if (hex.length() == 8)
                return (int) v;
        } catch (NumberFormatException ignored) {
        }
        throw new JSONException("place " + id + ": bad photo colour '" + s + "'");
    }
}
