package com.lansavex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.libraries.places.api.model.AddressComponent;
import com.lansavex.android.location.GPSManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** GPS fixes, through GPSManager and the Places stand-in, into MyApplication's location. */
public class GPSTest extends AppTestBase {
    private static final String LOCATION_CHANGED = "com.memo.android.memo.GPSLocationChanged";

    private Application app;
    private LocationManager lm;

    @Before
    public void gpsOn() {
        app = RuntimeEnvironment.getApplication();
        GPSManager.stopGPS(app); // a manager left by an earlier test belongs to another Application
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void gpsOff() {
        GPSManager.stopGPS(app);
        System.clearProperty("places.data");
    }

    @Test
    public void fixesSetCityAndCountryUntilStopped() {
        // The device already knows where it is, about 20 m from the museum on Rothschild Boulevard,
        // Tel Aviv; starting replays that fix.
        fix(LocationManager.GPS_PROVIDER, 32.0639, 34.7745, 1000);
        GPSManager.startGPS(app);
        assertTrue(Prefs.getBooleanPref(app, Prefs.kPref_UseLocation, false));
        waitFor("city of the first fix", () -> MyApplication.mLocationCity != null);
        assertEquals(32.0639, MyApplication.mLocationLatitude, 1e-9);
        assertEquals(34.7745, MyApplication.mLocationLongitude, 1e-9);
        assertEquals("Tel Aviv-Yafo", MyApplication.mLocationCity);
        assertEquals("Israel", MyApplication.mLocationCountry);
        assertEquals(1, locationBroadcasts());

        // A fix about 55 m away is not a move. (The replayed fix never went through the listener,
        // so the location manager's own 100 m filter hands this one on.)
        fix(LocationManager.GPS_PROVIDER, 32.0644, 34.7745, 20000);
        assertEquals(32.0639, MyApplication.mLocationLatitude, 1e-9);
        assertEquals("Tel Aviv-Yafo", MyApplication.mLocationCity);

        // A fix in Camden, London, is; the place there has a postal town but no locality.
        fix(LocationManager.GPS_PROVIDER, 51.5393, -0.1430, 40000);
        waitFor("city of the London fix", () -> "London".equals(MyApplication.mLocationCity));
        assertEquals(51.5393, MyApplication.mLocationLatitude, 1e-9);
        assertEquals("United Kingdom", MyApplication.mLocationCountry);
        assertEquals(2, locationBroadcasts());

        // A network fix never replaces a GPS fix, however far it is.
        fix(LocationManager.NETWORK_PROVIDER, 32.8159, 34.9943, 60000);
        assertEquals(51.5393, MyApplication.mLocationLatitude, 1e-9);

        GPSManager.stopGPS(app);
        assertFalse(MyApplication.currLocationValid());
        assertNull(MyApplication.mLocationCity);
        assertNull(MyApplication.mLocationCountry);
        fix(LocationManager.GPS_PROVIDER, 32.8159, 34.9943, 80000);
        assertFalse(MyApplication.currLocationValid());
        assertEquals(2, locationBroadcasts());
    }

    @Test
    public void placesWithoutCandidatesOrAddressParts() throws Exception {
        // No place near the device: the fix is kept, with no city, country or broadcast.
        places("[]");
        GPSManager.startGPS(app);
        fix(LocationManager.GPS_PROVIDER, 32.0639, 34.7745, 1000);
        assertEquals(32.0639, MyApplication.mLocationLatitude, 1e-9);
        assertNull(MyApplication.mLocationCity);
        assertEquals(0, locationBroadcasts());

        // The one place there has no address parts: the fallback names country and city.
        places("[{\"id\":\"pl_pier\",\"name\":\"Old Pier\",\"lat\":32.05,\"lng\":34.75,\"types\":[\"park\"]}]");
        fix(LocationManager.GPS_PROVIDER, 32.05, 34.75, 20000);
        waitFor("city of the pier", () -> MyApplication.mLocationCity != null);
        assertEquals("USA", MyApplication.mLocationCity);
        assertEquals("USA", MyApplication.mLocationCountry);
        assertEquals(1, locationBroadcasts());
    }

    /** Points the Places stand-in at a data file with just these places. */
    static void places(String json) throws Exception {
        Path f = Files.createTempFile("places", ".json");
        f.toFile().deleteOnExit();
        Files.write(f, ("{\"places\":" + json + "}").getBytes("UTF-8"));
        System.setProperty("places.data", f.toString());
    }

    @Test
    public void countryAndCityFallBack() throws Exception {
        // Haifa's Wadi Nisnas: no country or locality; the district and the sublocality stand in.
        assertCountryAndCity("Haifa District", "Wadi Nisnas", Arrays.asList(
                part("Khuri Street", "route"),
                part("Wadi Nisnas", "sublocality", "sublocality_level_1", "political"),
                part("Haifa District", "administrative_area_level_1", "political")));
        // A park: no locality, postal town or sublocality; its neighborhood is the city.
        assertCountryAndCity("Israel", "Park HaYarkon", Arrays.asList(
                part("Park HaYarkon", "neighborhood", "political"),
                part("Tel Aviv District", "administrative_area_level_1", "political"),
                part("Israel", "country", "political")));
        // Only a country: it is the city too.
        assertCountryAndCity("France", "France", Arrays.asList(part("France", "country", "political")));
        // Nothing at all.
        assertCountryAndCity("USA", "USA", new ArrayList<>());
    }

    private static void assertCountryAndCity(String country, String city, List<AddressComponent> parts) {
        JSONObject dict = new JSONObject();
        GPSManager.GetCountryAndCityFrom(parts, dict);
        assertEquals(country, dict.optString("businessCountry"));
        assertEquals(city, dict.optString("businessCity"));
    }

    private static AddressComponent part(String name, String... types) {
        return AddressComponent.newInstance(name, null, Arrays.asList(types));
    }

    private void fix(String provider, double lat, double lng, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(time);
        // The location manager spaces updates (5 s) by this clock.
        l.setElapsedRealtimeNanos(time * 1000000L);
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long locationBroadcasts() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.stream().filter(i -> LOCATION_CHANGED.equals(i.getAction())).count();
    }
}
