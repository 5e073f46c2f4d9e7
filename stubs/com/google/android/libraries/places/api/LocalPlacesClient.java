/*
 * Part of the Google Places SDK stand-in written for this project: the PlacesClient that
 * Places.createClient returns. It answers from the place data file (PlaceData) instead of
 * Google's server. Every answer is delivered through a real play-services Task whose result or
 * failure is set on the main looper (Handler(Looper.getMainLooper()).post), so, as with the real
 * asynchronous SDK, listeners run only when the main looper runs.
 *
 * Failures are com.google.android.gms.common.api.ApiException with these status codes:
 *  - 9011 (STATUS_NOT_FOUND, the number the Places SDK uses for NOT_FOUND): fetchPlace with an
 *    unknown place id;
 *  - CommonStatusCodes.ERROR (13): findCurrentPlace when the device has no last known location;
 *  - CommonStatusCodes.INTERNAL_ERROR (8): the data file can't be read or parsed, or any other
 *    error while answering.
 * findCurrentPlace throws SecurityException at once when ACCESS_FINE_LOCATION is not granted.
 */
package com.google.android.libraries.places.api;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPhotoRequest;
import com.google.android.libraries.places.api.net.FetchPhotoResponse;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

final class LocalPlacesClient implements PlacesClient {
    /** The Places SDK's status code for an unknown place (its PlacesStatusCodes.NOT_FOUND). */
    static final int STATUS_NOT_FOUND = 9011;
    /** findCurrentPlace with no last known location. */
    static final int STATUS_NO_LOCATION = CommonStatusCodes.ERROR;

    private static final double EARTH_RADIUS_M = 6371008.8;

    private final Context context;

    LocalPlacesClient(Context context) {
        this.context = context;
    }

    // ---------------------------------------------------------------- autocomplete

    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(final FindAutocompletePredictionsRequest request) {
        return completeOnMainLooper(() -> {
            String query = request.getQuery() == null ? "" : request.getQuery().toLowerCase(Locale.ROOT);
            TypeFilter filter = request.getTypeFilter();
            final RectangularBounds bias = request.getLocationBias();

            List<Place> hits = new ArrayList<>();
            for (Place p : PlaceData.all()) {
                if (filter != null && !isOfKind(p, filter))
                    continue;
                if (contains(p.getName(), query) || contains(p.getAddress(), query))
                    hits.add(p);
            }

            if (bias != null) {
                final LatLng centre = centreOf(bias);
                // Stable sort: inside the box first, then nearer to the box's centre first.
                Collections.sort(hits, new Comparator<Place>() {
                    @Override
                    public int compare(Place a, Place b) {
                        boolean ia = isInside(bias, a.getLatLng());
                        boolean ib = isInside(bias, b.getLatLng());
                        if (ia != ib)
                            return ia ? -1 : 1;
                        return Double.compare(distanceM(centre, a.getLatLng()), distanceM(centre, b.getLatLng()));
                    }
                });
            }

            List<AutocompletePrediction> predictions = new ArrayList<>();
            for (Place p : hits)
                predictions.add(AutocompletePrediction.newInstance(p.getId(), p.getName(), fullTextOf(p)));
            return FindAutocompletePredictionsResponse.newInstance(predictions);
        });
    }

    private static boolean isOfKind(Place p, TypeFilter filter) {
        List<Place.Type> types = p.getTypes();
        switch (filter) {
            case ESTABLISHMENT:
                return types.contains(Place.Type.ESTABLISHMENT);
            case ADDRESS:
                return types.contains(Place.Type.STREET_ADDRESS) || types.contains(Place.Type.ROUTE)
                        || types.contains(Place.Type.PREMISE);
            case CITIES:
                return types.contains(Place.Type.LOCALITY) || types.contains(Place.Type.ADMINISTRATIVE_AREA_LEVEL_3);
            default:
                return true;
        }
    }

    private static boolean contains(String text, String lowerQuery) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(lowerQuery);
    }

    /** Name and address; just the address when it already starts with the name. */
    private static String fullTextOf(Place p) {
        String name = p.getName();
        String address = p.getAddress();
        if (address == null || address.isEmpty())
            return name;
        if (address.toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)))
            return address;
        return name + ", " + address;
    }

    // ---------------------------------------------------------------- fetchPlace

    @Override
    public Task<FetchPlaceResponse> fetchPlace(final FetchPlaceRequest request) {
        return completeOnMainLooper(() -> {
            Place p = PlaceData.byId(request.getPlaceId());
            if (p == null)
                throw new ApiException(new Status(STATUS_NOT_FOUND, "NOT_FOUND: no place with id " + request.getPlaceId()));
            return FetchPlaceResponse.newInstance(withFields(p, request.getPlaceFields()));
        });
    }

    /** A copy of the place with only the given fields filled. */
    private static Place withFields(Place p, List<Place.Field> fields) {
        Place.Builder b = Place.builder();
        for (Place.Field f : fields) {
            switch (f) {
                case ID: b.setId(p.getId()); break;
                case NAME: b.setName(p.getName()); break;
                case ADDRESS: b.setAddress(p.getAddress()); break;
                case LAT_LNG: b.setLatLng(p.getLatLng()); break;
                case PHONE_NUMBER: b.setPhoneNumber(p.getPhoneNumber()); break;
                case WEBSITE_URI: b.setWebsiteUri(p.getWebsiteUri()); break;
                case ADDRESS_COMPONENTS: b.setAddressComponents(p.getAddressComponents()); break;
                case TYPES: b.setTypes(p.getTypes()); break;
                case PHOTO_METADATAS:
                    // A place without a photo has no PhotoMetadata (null, as when not found).
                    b.setPhotoMetadatas(p.getPhotoMetadatas().isEmpty() ? null : p.getPhotoMetadatas());
                    break;
            }
        }
        return b.build();
    }

    // ---------------------------------------------------------------- fetchPhoto

    @Override
    public Task<FetchPhotoResponse> fetchPhoto(final FetchPhotoRequest request) {
        return completeOnMainLooper(() -> {
            PhotoMetadata m = request.getPhotoMetadata();
            if (m == null)
                throw new IllegalArgumentException("no PhotoMetadata in the request");
            // Scale the photo's natural size down (never up) to fit the maximum, keeping its shape.
            double scale = 1.0;
            if (request.getMaxWidth() != null && request.getMaxWidth() > 0)
                scale = Math.min(scale, request.getMaxWidth() / (double) m.getWidth());
            if (request.getMaxHeight() != null && request.getMaxHeight() > 0)
                scale = Math.min(scale, request.getMaxHeight() / (double) m.getHeight());
            int w = Math.max(1, (int) Math.floor(m.getWidth() * scale));
            int h = Math.max(1, (int) Math.floor(m.getHeight() * scale));
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(m.getColor());
            return FetchPhotoResponse.newInstance(bitmap);
        });
    }

    // ---------------------------------------------------------------- findCurrentPlace

    @Override
    public Task<FindCurrentPlaceResponse> findCurrentPlace(final FindCurrentPlaceRequest request) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("findCurrentPlace requires the ACCESS_FINE_LOCATION permission");
        final Location here = lastKnownLocation();
        return completeOnMainLooper(() -> {
            if (here == null)
                throw new ApiException(new Status(STATUS_NO_LOCATION, "The device has no last known location"));
            final LatLng at = new LatLng(here.getLatitude(), here.getLongitude());

            List<Place> places = PlaceData.all();
            final double[] dist = new double[places.size()];
            List<Integer> order = new ArrayList<>();
            double sum = 0;
            for (int i = 0; i < places.size(); i++) {
                dist[i] = distanceM(at, places.get(i).getLatLng());
                sum += weight(dist[i]);
                order.add(i);
            }
            Collections.sort(order, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) { return Double.compare(dist[a], dist[b]); }
            });

            List<PlaceLikelihood> result = new ArrayList<>();
            for (int i : order)
                result.add(PlaceLikelihood.newInstance(withFields(places.get(i), request.getPlaceFields()), weight(dist[i]) / sum));
            return FindCurrentPlaceResponse.newInstance(result);
        });
    }

    /** Likelihood weight from a distance in metres: 1/(d + 10 m), normalised over all places. */
    private static double weight(double distanceM) {
        return 1.0 / (distanceM + 10.0);
    }

    /** LocationManager's last known GPS location, else its last known network location. */
    private Location lastKnownLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null)
            return null;
        Location l = lastKnown(lm, LocationManager.GPS_PROVIDER);
        return l != null ? l : lastKnown(lm, LocationManager.NETWORK_PROVIDER);
    }

    private static Location lastKnown(LocationManager lm, String provider) {
        try {
            return lm.getLastKnownLocation(provider);
        } catch (IllegalArgumentException e) { // no such provider on this device
            return null;
        }
    }

    // ---------------------------------------------------------------- geometry

    private static boolean isInside(RectangularBounds b, LatLng p) {
        LatLng sw = b.getSouthwest();
        LatLng ne = b.getNortheast();
        if (p.latitude < sw.latitude || p.latitude > ne.latitude)
            return false;
        if (sw.longitude <= ne.longitude)
            return p.longitude >= sw.longitude && p.longitude <= ne.longitude;
        return p.longitude >= sw.longitude || p.longitude <= ne.longitude; // box crosses 180°
    }

    private static LatLng centreOf(RectangularBounds b) {
        LatLng sw = b.getSouthwest();
        LatLng ne = b.getNortheast();
        double east = ne.longitude < sw.longitude ? ne.longitude + 360.0 : ne.longitude;
        double lng = (sw.longitude + east) / 2.0;
        if (lng > 180.0)
            lng -= 360.0;
        return new LatLng((sw.latitude + ne.latitude) / 2.0, lng);
    }

    /** Great-circle (haversine) distance in metres. */
    private static double distanceM(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    // ---------------------------------------------------------------- tasks

    /**
     * Runs the work on the main looper and completes the Task there: its result, or an
     * ApiException (an ApiException the work throws as it is; anything else as INTERNAL_ERROR).
     */
    private static <T> Task<T> completeOnMainLooper(final Callable<T> work) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            T result;
            try {
                result = work.call();
            } catch (ApiException e) {
                source.setException(e);
                return;
            } catch (Exception e) {
                source.setException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, String.valueOf(e.getMessage()))));
                return;
            }
            source.setResult(result);
        });
        return source.getTask();
    }
}
