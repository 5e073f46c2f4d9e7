/*
 * Keeps one shared, static location listener running and feeds its fixes into app-wide location
 * fields on MyApplication. Callers usually go through TryToTurnGPSOn, which checks the
 * fine-location permission, asks the settings client to turn on high-accuracy location, and only
 * then calls startGPS. startGPS builds the single manager instance. Its callback turns status
 * strings into status broadcasts. Fixes that move more than 100 metres become the new latitude,
 * longitude and provider, followed by a Places lookup that fills city and country before a
 * location broadcast. Because all state is static, stopGPS must run before startGPS can build a
 * fresh listener, and stopGPS also resets the shared location to its idle values.
 */
package com.lansavex.android.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.lansavex.android.DLog;
import com.lansavex.android.Main;
import com.lansavex.android.MyApplication;
import com.lansavex.android.Prefs;
import com.lansavex.android.R;
import com.lansavex.android.utils.Utils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"MissingPermission"})
public class GPSManager
{
    private static   boolean isGPSFix = false;
    // Elapsed-realtime milliseconds of the latest non-null fix, stamped before the callback runs.
    private static   long mLastLocationMillis = 0;
    // Latest non-null fix seen by the listener, assigned only after the callback has handled it.
    private static  Location mLastLocation = null;
    // Minimum time in milliseconds (5000) and minimum distance in metres (100) between updates,
    // used for both the GPS and network provider registrations.
    private static final int gpsLowFreqMinTime = 5000;
    private static final int gpsLowFreqMinDistance = 100;

    // Last status forwarded as a broadcast. It is reset to empty on start and stop so the next
    // Enabled or Disabled status always differs and triggers a broadcast.
    private static String mPrevStatus = "";
    // Context passed to the most recent startGPS call, including calls made while a manager
    // already exists.
    private static Context mCtx = null;

    // Fetched lazily by GPS_StartListening and set back to null by GPS_StopListening, so every
    // start fetches it again.
    private static LocationManager locationManager;
    // The single running manager. It is non-null exactly between a successful startGPS and
    // stopGPS, which startGPS and isGPSActive both test.
    private static GPSManager mGPSManager = null;
    // Replaced by each constructor call. Because it is static, GPS_StopListening always removes
    // whichever listener was created last.
    private static LocationListener locationListener = null;
    private static GpsStatus.Listener mGPSStatusListener = null;
    // Receives every fix and provider status from the listener. startGPS installs it and stopGPS
    // clears it, after which the listener's calls reach nothing.
    private static GPSCallback gpsCallback = null;

    // Returns true when fine location is granted, or on versions before M where no runtime check
    // runs. When the permission is missing and prmRequestCode is non-zero, it either requests it
    // directly or shows an alert built from promptMessageId. A false result then only means not
    // granted yet, and the answer arrives later through the activity's permission result. A zero
    // request code turns the method into a pure check that never prompts.
    public static boolean validateGPSPermission(final Context context, final boolean bIsFromMain, int prmRequestCode, int promptMessageId) {
        boolean bRet = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionLocation = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
                bRet = false;
                if (prmRequestCode != 0) {
                    if (bIsFromMain) {
                        // Set before leaving Main for the permission UI, so Main knows how to
                        // handle its list when control returns.
                        Main.setHowToHandleListOnReturn(0);
                    }
                    // A non-zero request code requires the context to be an Activity, because of
                    // this cast.
                    Activity activity = (Activity) context;
                    // Requests directly when the system says no rationale is needed, or when no
                    // prompt message was supplied; otherwise shows the alert instead of the system
                    // dialog.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) || promptMessageId == 0) {
                        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, prmRequestCode);
                    }
                    else {
                        Utils.ShowAlert(context, context.getString(R.string.gps_permission), context.getString(R.string.ok), promptMessageId);
                    }
                }
            }
        }
        return bRet;
    }

    // Passes a zero request code, so validateGPSPermission only checks and never prompts.
    public static boolean hasGPSPermission(final Context context) {
        return validateGPSPermission(context, false, 0, 0);
    }

    // Receives whether GPS can be used once validateGPSEnabled finishes, which may be synchronous
    // or after the settings task completes.
    public interface onGpsListener {
        public void gpsStatus(boolean isGPSEnable);
    }

    // Reports true at once when the GPS provider is already on. Otherwise it asks the settings
    // client about a high-accuracy request (10 s interval, 2 s fastest) with the dialog always
    // shown. Success reports true. A resolvable failure opens the system enable dialog and reports
    // nothing, because that answer arrives through onActivityResult with
    // onActivityResultCodeForEnableGPS. Every other failure reports false. Both task listeners are
    // bound to ctx as an Activity.
    public static void validateGPSEnabled(final Context ctx, final boolean bIsFromMain,
                                          int onActivityResultCodeForEnableGPS, final onGpsListener listener) {
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        boolean isProviderEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isProviderEnable) {
            if (listener != null) {
                listener.gpsStatus(true);
            }
            return;
        }

        SettingsClient settingsClient = LocationServices.getSettingsClient(ctx);
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10 * 1000);
        locationRequest.setFastestInterval(2 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        LocationSettingsRequest locationSettingsRequest = builder.build();
        Task<LocationSettingsResponse> locationSettingsResponseTask = settingsClient.checkLocationSettings(locationSettingsRequest);
        Activity activity = (Activity)ctx;
        locationSettingsResponseTask.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            @SuppressLint("MissingPermission")
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                if (listener != null) {
                    listener.gpsStatus(true);
                }
            }
        }).addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The status code decides whether the user can be offered the system dialog to
                // change location settings.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            if (bIsFromMain) {
                                Main.setHowToHandleListOnReturn(0);
                            }
                            ResolvableApiException resolvableApiException = (ResolvableApiException) e;
                            resolvableApiException.startResolutionForResult((Activity)ctx, onActivityResultCodeForEnableGPS);
                            // Returns without calling the listener; the user's choice comes back
                            // as an activity result instead.
                            return;
                        } catch (IntentSender.SendIntentException sendIntentException) {
                            DLog.MyLogI("PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        DLog.MyLogERR("Location settings are inadequate, and cannot be fixed here. Fix in Settings.");
                        break;
                }
                // Reached after a failed dialog launch, an unfixable setting or any other status
                // code, so the caller learns GPS stays off.
                if (listener != null) {
                    listener.gpsStatus(false);
                }
            }
        });
    }

    // Chains the permission check, the enable check and startGPS. If the permission is only being
    // requested, or the enable dialog is shown, nothing starts here, and the caller has to run
    // this again from the permission or activity result. When called from Main, the waiting popup
    // is shown before listening starts.
    public static void TryToTurnGPSOn(final Context ctx, final boolean bIsFromMain, int prmGPSPermissionRequestCode,
                                      int promptMessageId, final int onActivityResultCodeForEnableGPS)
    {
        if (validateGPSPermission(ctx, bIsFromMain, prmGPSPermissionRequestCode, promptMessageId)) {
            validateGPSEnabled(ctx, bIsFromMain, onActivityResultCodeForEnableGPS, new onGpsListener() {
                @Override
                public void gpsStatus(boolean isGPSEnable) {
                    if (isGPSEnable) {
                        if (bIsFromMain) {
                            Main.PopupWaitingForGPSIfNeeded(ctx);
                        }
                        startGPS(ctx);
                    }
                }
            });
        }
    }

    // Builds the listener shared by the GPS and network registrations. Non-null fixes are stamped,
    // passed to the current callback and then kept as the last location. GPS provider enable and
    // disable events become the status strings Enabled and Disabled, sent with a null location.
    public GPSManager() {
        mGPSStatusListener = new GpsStatus.Listener()
        {
            @Override
            public void onGpsStatusChanged(int event)
            {
            }
        };

        locationListener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                if (location == null)
                {
                    return;
                }

                DLog.MyLogV("dbg: ### GPS: onLocationChanged ###");

                // Elapsed realtime is monotonic, so the stamp is not affected by wall-clock
                // changes.
                mLastLocationMillis = SystemClock.elapsedRealtime();

                if (gpsCallback != null)
                {
                    gpsCallback.onGPSUpdate(location, null);
                }

                mLastLocation = location;
            }

            @Override
            public void onProviderDisabled(String provider)
            {
                DLog.MyLogV("dbg: ### GPS: onProviderDisabled ###");
                // Only the GPS provider turns into a status; network provider changes are ignored.
                if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER) && gpsCallback != null)
                {
                    gpsCallback.onGPSUpdate(null, "Disabled");
                }
            }

            @Override public void onProviderEnabled(final String provider)
            {
                DLog.MyLogV("dbg: ### GPS: onProviderEnabled ###");
                if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER) && gpsCallback != null)
                {
                    gpsCallback.onGPSUpdate(null, "Enabled");
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
            }
        };
    }

    public GPSCallback getGPSCallback()
    {
        return gpsCallback;
    }

    public void setGPSCallback(GPSCallback callback)
    {
        gpsCallback = callback;
    }

    // Registers the shared listener with GPS and, if it is on, the network provider. It then
    // replays the last known GPS fix through the callback, so a position can appear before the
    // first live update. Without fine-location permission, nothing is registered.
    public void GPS_StartListening(Context ctx)
    {
        if (locationManager == null)
        {
            locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        }
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            DLog.MyLogV("dbg: ### Start using gps");
            if (hasGPSPermission(ctx)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsLowFreqMinTime, gpsLowFreqMinDistance, locationListener);
                // The network provider is added only if it is on at this moment; turning it on
                // later does not register it.
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, gpsLowFreqMinTime, gpsLowFreqMinDistance, locationListener);
                }
                // Only the GPS provider's cached fix is replayed, not the network one.
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    DLog.MyLogV("dbg: ################################################################");
                    DLog.MyLogV("dbg: ######## Last known location: " + location.getLatitude() + ", " + location.getLongitude() + " ########");
                    DLog.MyLogV("dbg: ################################################################");
                    if (gpsCallback != null) {
                        gpsCallback.onGPSUpdate(location, null);
                    }
                }
            }
        }
    }

    // Removes the listener and drops the location manager so the next start fetches a fresh one.
    // Any exception is swallowed, so stopping never throws.
    public void GPS_StopListening()
    {
        try {
            if (locationManager != null && locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
            locationManager = null;
        }
        catch (Exception e)
        {
        }
    }

    private static boolean IsGPSStateUsable(String status)
    {
        return !status.equalsIgnoreCase("No SAT") && !status.equalsIgnoreCase("OutOfService") && !status.equalsIgnoreCase("Unavailable");
    }

    // Stops the manager, forgets it and broadcasts the status change only when one was running.
    // The shared location fields are reset to idle on every call, even when nothing was running.
    public static void stopGPS(Context ctx)
    {
        if (mGPSManager != null)
        {
            DLog.MyLogV("dbg: ### GPS stop! ###");
            mGPSManager.GPS_StopListening();
            // Clearing the callback after removing updates means any listener call still arriving
            // is ignored instead of changing the shared fields.
            mGPSManager.setGPSCallback(null);
            mGPSManager = null;
            DLog.MyLogV("dbg: ######## NEW GPS: status: StopGPS  ########");
            mPrevStatus = "";
            SendGPSStatusChangedEvent(ctx);
        }

        MyApplication.mLocationCity = null;
        MyApplication.mLocationCountry = null;
        MyApplication.mLocationLatitude = MyApplication.IDLE_LAT_LONG;
        MyApplication.mLocationLongitude = MyApplication.IDLE_LAT_LONG;
        MyApplication.mLocationIsFrom = null;
    }

    // Starts listening at most once; while a manager exists, later calls only update mCtx. A first
    // call broadcasts the initial status, installs the callback, registers for updates and stores
    // the use-location preference as true. An exception anywhere in that sequence is undone
    // through stopGPS.
    public static void startGPS(Context ctx)
    {
        mCtx = ctx;

        if (mGPSManager == null)
        {
            DLog.MyLogV("dbg: ######## NEW GPS: status: Start GPS  ########");
            mPrevStatus = "";
            SendGPSStatusChangedEvent(ctx);

            try
            {
                mGPSManager = new GPSManager();

                mGPSManager.setGPSCallback(new GPSCallback()
                {
                    @Override
                    public void onGPSUpdate(Location location, String status)
                    {
                        // Status-only calls carry no location. The case-insensitive compare means
                        // a repeated Enabled or Disabled sends one broadcast, not one per report.
                        if (status != null)
                        {
                            if (!mPrevStatus.equalsIgnoreCase(status))
                            {
                                DLog.MyLogV("dbg: ######## NEW GPS: status: " + status + " ########");

                                mPrevStatus = status;
                                SendGPSStatusChangedEvent(ctx);
                            }

                            return;
                        }

                        if (location != null)
                        {
                            double lat = location.getLatitude();
                            double lng = location.getLongitude();
                            String provider = location.getProvider();
                            String oldProvider = null;
                            // This large starting distance (about ten thousand kilometres) makes a
                            // fix with no valid stored location pass the 100 m test below.
                            float distance = 9.999999E06F;
                            if (MyApplication.currLocationValid())
                            {
                                // Rebuilds the stored position as a Location only to measure the
                                // distance in metres; the provider label does not affect
                                // distanceTo.
                                Location oldLocation = new Location(LocationManager.GPS_PROVIDER);
                                oldLocation.setLatitude(MyApplication.mLocationLatitude);
                                oldLocation.setLongitude(MyApplication.mLocationLongitude);
                                oldProvider = MyApplication.mLocationIsFrom;
                                distance = oldLocation.distanceTo(location);
                            }

                            // A network fix never replaces a stored GPS fix, however far away it
                            // is, while a GPS fix may replace a network fix. Example: stored from
                            // gps, new network fix 500 m away gives distance 500 but
                            // bNetworkOverGPS true, so the fix is ignored.
                            boolean bNetworkOverGPS = oldProvider != null && oldProvider.equalsIgnoreCase(LocationManager.GPS_PROVIDER) && provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER);

                            // Example: a fix 80 m from the stored one is ignored; one 150 m away
                            // replaces coordinates and provider and starts a new place lookup.
                            if (distance > 100.0F && !bNetworkOverGPS)
                            {
                                // moved enough
                                MyApplication.mLocationLatitude = lat;
                                MyApplication.mLocationLongitude = lng;
                                MyApplication.mLocationIsFrom = provider;
                                // City and country stay null until the Places lookup below
                                // succeeds. If the lookup fails or finds no place, they remain null
                                // and no location broadcast is sent.
                                MyApplication.mLocationCity = null;
                                MyApplication.mLocationCountry = null;
                                DLog.MyLogV("dbg: ################################################################");
                                DLog.MyLogV("dbg: ######## NEW " + provider + ": location: " + lat + ", " + lng + " ########");
                                DLog.MyLogV("dbg: ################################################################");
                                // A new Places client is created for every accepted fix.
                                PlacesClient placesClient = Places.createClient(ctx);

                                // Use fields to define the data types to return.
                                List<Place.Field> placeFields = Arrays.asList(Place.Field.ID);

                                // Use the builder to create a FindCurrentPlaceRequest.
                                FindCurrentPlaceRequest request = FindCurrentPlaceRequest.builder(placeFields).build();

                                // Call findCurrentPlace and handle the response (first check that the user has granted permission).
                                if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                                {
                                    // Asynchronous: the coordinates are already stored, while city
                                    // and country arrive only when both Places tasks complete.
                                    Task<FindCurrentPlaceResponse> placeResponse = placesClient.findCurrentPlace(request);

                                    placeResponse.addOnCompleteListener(task -> {
                                        // Only the first likelihood in the response is used. Its
                                        // ID is fetched again because the first request asked only
                                        // for the ID, not the address components.
                                        if (task.isSuccessful() && !task.getResult().getPlaceLikelihoods().isEmpty()){
                                            FindCurrentPlaceResponse response = task.getResult();

                                            PlaceLikelihood placeLikelihood = response.getPlaceLikelihoods().get(0);

                                            DLog.MyLogV(String.format("Place '%s' has likelihood: %f", placeLikelihood.getPlace().getName(), placeLikelihood.getLikelihood()));

                                            FetchPlaceRequest requestPlace = FetchPlaceRequest.builder(placeLikelihood.getPlace().getId(), Arrays.asList(Place.Field.ADDRESS_COMPONENTS)).build();
                                            placesClient.fetchPlace(requestPlace).addOnSuccessListener((responsePlace) -> {
                                                Place place = responsePlace.getPlace();
                                                DLog.MyLogV("Place found: " + place.getName());

                                                JSONObject obj = new JSONObject();
                                                // When the place has no address components, null is
                                                // passed, which makes GetCountryAndCityFrom give USA
                                                // for both country and city.
                                                GPSManager.GetCountryAndCityFrom(place.getAddressComponents() != null ? place.getAddressComponents().asList() : null, obj);
                                                MyApplication.mLocationCountry = Utils.GetStringFromDict(obj, "businessCountry");
                                                MyApplication.mLocationCity = Utils.GetStringFromDict(obj, "businessCity");

                                                // Only a successful fetch sends the location
                                                // broadcast; both failure paths just log.
                                                SendLocationChangedEvent(ctx);

                                            }).addOnFailureListener((exception) -> {
                                                if (exception instanceof ApiException) {
                                                    DLog.MyLogERR("Place not found: " + exception.getMessage());
                                                }
                                            });
                                        } else {
                                            Exception exception = task.getException();
                                            if (exception instanceof ApiException) {
                                                ApiException apiException = (ApiException) exception;
                                                DLog.MyLogERR("Place not found: " + apiException.getStatusCode());
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
                //Starting the location Services
                mGPSManager.GPS_StartListening(ctx);
                // Records that location use is on; stopGPS leaves this preference as it is.
                Prefs.setBooleanPref(ctx, Prefs.kPref_UseLocation, true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Not listening: drop the manager so a later start tries again.
                stopGPS(ctx);
            }
        }
    }

    // Carries no extras; the new location stays in the MyApplication fields set before this call.
    private static void SendLocationChangedEvent(Context ctx)
    {
        Intent intent = new Intent();
        intent.setAction("com.memo.android.memo.GPSLocationChanged");
        ctx.sendBroadcast(intent);
    }

    // Carries no extras; the status itself is not sent with the broadcast.
    private static void SendGPSStatusChangedEvent(Context ctx)
    {
        Intent intent = new Intent();
        intent.setAction("com.memo.android.memo.GPSStatusChanged");
        ctx.sendBroadcast(intent);
    }

    // Fills dict with businessCountry and businessCity from address components in up to three
    // passes. Pass one takes country and locality, and a later match overwrites an earlier one. If
    // either is missing, pass two fills only the missing one, using administrative_area_level_1 as
    // the country and postal_town or sublocality as the city. If city is still missing, pass three
    // takes the first broader area, neighborhood, airport or park. Example: locality Springfield
    // plus administrative_area_level_1 Ohio with no country gives city Springfield, country Ohio.
    public static void GetCountryAndCityFrom(List<AddressComponent> addressComponents, JSONObject dict)
    {
        String state = null;
        String city = null;
        String country = null;
        try
        {
            if (addressComponents != null && addressComponents.size() > 0)
            {
                AddressComponent addr;
                DLog.MyLogI("dbg: ###");
                Iterator<AddressComponent> iterator = addressComponents.iterator();
                while (iterator.hasNext()) {
                    addr = iterator.next();
                    if (addr.getTypes().contains("country")) {
                        if (addr.getName() != null && addr.getName().length() > 0) {
                            state = addr.getName();
                            dict.put("businessCountry", state);
                        }
                    }
                    if (addr.getTypes().contains("locality")) {
                        if (addr.getName() != null && addr.getName().length() > 0) {
                            city = addr.getName();
                            dict.put("businessCity", city);
                        }
                    }
                }
                // Despite its name, state holds the country name found in pass one.
                if (state != null && city != null)
                {
                    country = state;
                }
                else
                {
                    iterator = addressComponents.iterator();
                    while (iterator.hasNext())
                    {
                        addr = iterator.next();
                        if (state == null) {
                            if (addr.getTypes().contains("administrative_area_level_1")) {
                                if (addr.getName() != null && addr.getName().length() > 0) {
                                    state = addr.getName();
                                    dict.put("businessCountry", state);
                                }
                            }
                        }
                        if (city == null) {
                            if (addr.getTypes().contains("postal_town")
                                    || addr.getTypes().contains("sublocality_level_1")
                                    || addr.getTypes().contains("sublocality")) {
                                if (addr.getName() != null && addr.getName().length() > 0) {
                                    city = addr.getName();
                                    dict.put("businessCity", city);
                                }
                            }
                        }
                    }
                    // country stays null when neither pass found a value, which the USA default
                    // below covers.
                    country = state;
                }
                if (city == null)
                {
                    iterator = addressComponents.iterator();
                    while (iterator.hasNext())
                    {
                        addr = iterator.next();
                        if (city == null) {
                            if (addr.getTypes().contains("administrative_area_level_1")
                                    || addr.getTypes().contains("administrative_area_level_2")
                                    || addr.getTypes().contains("sublocality_level_2")
                                    || addr.getTypes().contains("sublocality_level_3")
                                    || addr.getTypes().contains("sublocality_level_4")
                                    || addr.getTypes().contains("sublocality_level_5")
                                    || addr.getTypes().contains("neighborhood")
                                    || addr.getTypes().contains("airport")
                                    || addr.getTypes().contains("park")) {
                                if (addr.getName() != null && addr.getName().length() > 0) {
                                    city = addr.getName();
                                    dict.put("businessCity", city);
                                }
                            }
                        }
                    }
                }
            }
            // Also runs for a null or empty list, so both keys become USA in that case.
            if (country == null)
            {
                country = "USA";
                dict.put("businessCountry", "USA");
            }
            // A missing city falls back to the country name, for example USA when nothing was
            // found at all.
            if (city == null)
            {
                city = country;
                dict.put("businessCity", city);
            }
            DLog.MyLogI("dbg: ### country=" + country + ", city=" + city + " ###");
        }
        catch (JSONException e)
        {
        }
    }

    // True only when the GPS provider is on and a manager has been started and not stopped. Any
    // exception while querying the provider yields false.
    public static boolean isGPSActive(Context ctx)
    {
        boolean result = false;

        try
        {
            LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                result = mGPSManager != null;
            }
        }
        catch (Exception e)
        {
        }

        return result;
    }

}
