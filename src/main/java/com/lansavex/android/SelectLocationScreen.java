/*
 * Lets the user pick a place from Google Places results and hands the chosen address, country,
 * city and coordinates to the `Main` screen that was registered through the static setter. Typing,
 * clearing and GPS broadcasts restart one Handler-based debounce timer. When the timer fires, it
 * runs a Places query: nearby place likelihoods if the search text is empty, or city autocomplete
 * biased to a box around the last known location. Each result is kept as a JSONObject in
 * `_mAutoCompleteResults`, which `SearchListAdapter` draws by position. Rows and taps fetch place
 * details on demand and write them back into the same record, so later reads find them filled in.
 */
package com.lansavex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.lansavex.android.cells.ActIndCell;
import com.lansavex.android.location.GPSManager;
import com.lansavex.android.networking.Audit;
import com.lansavex.android.utils.FontableButton;
import com.lansavex.android.utils.FontableEditText;
import com.lansavex.android.utils.FontableTextView;
import com.lansavex.android.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectLocationScreen extends MyActivity {

    /**
     * Request code for which `onActivityResult` returns at once, without calling super.
     */
    private static final int POPUP_DO_NOTHING = 1;

    // ------
    // view elements
    // ------

    private Button _btnBack;
    private FontableTextView _lblTitle;
    private FontableButton _btnClear;
    /**
     * Turned on just before each Places request and off again in that request's callbacks.
     */
    private ActIndCell _actInd;
    /**
     * `_imgLocation` and `_btnLocation` show GPS state. `UpdateGPS` sets the image and the
     * button's alpha.
     */
    private ImageView _imgLocation;
    private RelativeLayout _btnLocation;
    private RelativeLayout _btnClearSearchTxt;
    private FontableEditText _txtSearch;
    private ListView _lstSearch;

    // ------
    // misc objects
    // ------

    private SearchListAdapter mSearchListAdapter = null;
    /**
     * The rows shown in the list. Each search response clears and refills it. A nearby-place row
     * carries `primaryText` and `placeID`; an autocomplete row carries `fullText`, `primaryText`
     * and `addressID`. Detail fetches later add address, coordinates and business fields to the
     * same objects.
     */
    private ArrayList<JSONObject> _mAutoCompleteResults = new ArrayList<>();

    /**
     * Static, so it outlives any one activity instance. When it is null, tapping a result delivers
     * nothing and the screen stays open, and Back skips `Main.setHowToHandleListOnReturn`.
     */
    private static Main _mMainScreenVC;

    /**
     * Must be called before this screen is shown, or a selected place has nowhere to go.
     */
    public static void InitSelectLocationScreenFromMainScreen(Main mainVC)
    {
        _mMainScreenVC = mainVC;
    }

    /**
     * `LayoutElements` runs before the receivers are registered because both receivers call
     * `UpdateGPS`, which needs `_imgLocation` and `_btnLocation` bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_location);

        // layout the screen elements
        LayoutElements();

        // register for location and gps status changed
        this.registerReceiver(this.mGPSLocationChangedReceiver,
                new IntentFilter("com.memo.android.memo.GPSLocationChanged"));
        this.registerReceiver(this.mGPSStatusChangedReceiver,
                new IntentFilter("com.memo.android.memo.GPSStatusChanged"));

    }

    /**
     * Unregisters the two receivers registered in `onCreate`, so each instance registers and
     * releases them exactly once.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        this.unregisterReceiver(this.mGPSLocationChangedReceiver);
        this.unregisterReceiver(this.mGPSStatusChangedReceiver);
    }

    /**
     * Runs on every return to the screen, including after permission and GPS dialogs, so the GPS
     * icon is redrawn and a search is queued each time.
     */
    @Override
    public void onResume() {
        super.onResume();

        viewWillAppear();
        viewDidAppear();
    }

    /**
     * A null argument means "read the search field". The timer task passes the field's current
     * text.
     */
    private void doAutoCompleteSearch(String searchTxt)
    {
        if(searchTxt == null)
            searchTxt = _txtSearch.getText().toString();
        DLog.MyLogI("dbg: ### SelectLocation, search: " + searchTxt);
        tryAddressSearch(searchTxt);
    }

    private void tryAddressSearch(String text) {

        // search
        doGoogleAPISearchFor(text);

    }

    /**
     * Does nothing, including not touching the list or the indicator, unless fine-location
     * permission is granted. Empty text asks Places for the device's likely current places; other
     * text asks for city predictions. Each branch replaces `_mAutoCompleteResults` in its callback
     * and then refreshes the list.
     */
    private void doGoogleAPISearchFor(String searchTxt)
    {
        // check gps permissions
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        // Initialize the SDK
        final SelectLocationScreen that = this;
        // A new `PlacesClient` is created on each search.
        PlacesClient placesClient = Places.createClient(this);

        // Empty text lists nearby places instead of predictions. These records carry `placeID`,
        // not `addressID`, which `HandlePressedRec` later checks.
        if(searchTxt.length() == 0)
        {
            _actInd.TurnActIndOn();

            List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME);
            final FindCurrentPlaceRequest request = FindCurrentPlaceRequest.builder(placeFields).build();
            final Task<FindCurrentPlaceResponse> placeResponse = placesClient.findCurrentPlace(request);
            // The list is cleared before the success check, so a failed lookup leaves an empty
            // list rather than the previous results.
            placeResponse.addOnCompleteListener( (task) -> {
                that._mAutoCompleteResults.clear();

                if (task.isSuccessful()){
                    FindCurrentPlaceResponse response = task.getResult();
                    for (PlaceLikelihood placeLikelihood : response.getPlaceLikelihoods()) {
                        JSONObject addressRec = new JSONObject();
                        try {
                            // If either put throws, that likelihood is skipped and the loop goes
                            // on with the rest.
                            addressRec.put("primaryText", placeLikelihood.getPlace().getName());
                            addressRec.put("placeID", placeLikelihood.getPlace().getId());
                            that._mAutoCompleteResults.add(addressRec);
                        } catch (JSONException ignored) { }
                    }

                    that._actInd.TurnActIndOff();
                    that.UpdateSearchList();
                } else {
                    Exception exception = task.getException();
                    if (exception instanceof ApiException) {
                        ApiException apiException = (ApiException) exception;
                        DLog.MyLogERR("Place not found: " + apiException.getStatusCode());
                    }
                    that._actInd.TurnActIndOff();
                    that.UpdateSearchList();
                }
            });

            return;
        }

        // Stays null, meaning no location bias, unless GPS is active and the app holds a valid
        // location.
        RectangularBounds bounds = null;
        if(GPSManager.isGPSActive(this) && MyApplication.currLocationValid())
        {
            // construct bounds based on location
            // gps is on - bias query results to the region around the gps location
            LatLng sw = new LatLng(MyApplication.mLocationLatitude - 0.06,
                                    MyApplication.mLocationLongitude - 0.128); // SW lat, lon
            LatLng ne = new LatLng(MyApplication.mLocationLatitude + 0.06,
                                    MyApplication.mLocationLongitude + 0.128); // NE lat, lon

            bounds = RectangularBounds.newInstance(sw, ne);
        }

        _actInd.TurnActIndOn();

        // Create a new token for the autocomplete session.
        AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();

        // Use the builder to create a FindAutocompletePredictionsRequest.
        FindAutocompletePredictionsRequest request =
                FindAutocompletePredictionsRequest.builder()
                        .setLocationBias(bounds)
                        .setTypeFilter(TypeFilter.CITIES) // restrict the results to cities
                        .setSessionToken(token)
                        .setQuery(searchTxt)
                        .build();

        // On success the list is replaced by the predictions. Passing null to `getFullText` and
        // `getPrimaryText` asks for plain text with no style spans.
        placesClient.findAutocompletePredictions(request).addOnSuccessListener( (response) -> {

            that._actInd.TurnActIndOff();

            that._mAutoCompleteResults.clear();
            for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {

                JSONObject addressRec = new JSONObject();
                Utils.SetStringParam("fullText", prediction.getFullText(null).toString(), addressRec);
                Utils.SetStringParam("primaryText", prediction.getPrimaryText(null).toString(), addressRec);
                Utils.SetStringParam("addressID", prediction.getPlaceId(), addressRec);

                that._mAutoCompleteResults.add(addressRec);
            }

            that.UpdateSearchList();

        }).addOnFailureListener((e) -> {
            if (e instanceof ApiException) {
                ApiException apiException = (ApiException) e;
                DLog.MyLogERR("Place not found: " + apiException.getStatusCode());
            }

            that._actInd.TurnActIndOff();

        });

    }

    /**
     * Compares the `kPref_UseLocation` preference with the actual GPS state. Both on shows
     * "selected" at full opacity, and both off shows "off" at half opacity. Any mismatch, such as
     * the preference being on while GPS has not started yet, shows the "changing" image.
     */
    private void UpdateGPS() {

        // determine gps location checkbox state

        boolean doUseGPSForLocations = Prefs.getBooleanPref(this, "kPref_UseLocation", false);
        boolean gpsActive = GPSManager.isGPSActive(this);

        if(doUseGPSForLocations && gpsActive)
        {
            // selected
            _imgLocation.setBackgroundResource(R.mipmap.location_selected);
            _btnLocation.setAlpha(1.0f);
        }
        else if(!doUseGPSForLocations && !gpsActive)
        {
            // deselected
            _imgLocation.setBackgroundResource(R.mipmap.location_off);
            _btnLocation.setAlpha(0.5f);
        }
        else
        {
            // hasn't changed yet
            _imgLocation.setBackgroundResource(R.mipmap.location_changing);
            _btnLocation.setAlpha(1.0f);
        }
    }

    /**
     * A start time of 0 means no search is pending; any other value means one is posted on the
     * handler.
     */
    private void StopAutoCompleteSearchTimer()
    {
        if(mAutoCompleteSearchTimerStartTime != 0) {
            mAutoCompleteSearchTimerHandler.removeCallbacks(mAutoCompleteSearchTimerTask);
            mAutoCompleteSearchTimerStartTime = 0;
        }
    }

    /**
     * Posts only when nothing is pending, so a second call while a search waits is ignored.
     * `triggerAutoCompleteSearchAfterDelay` therefore stops first.
     */
    private void StartAutoCompleteSearchTimer(long msDelay)
    {
        if(mAutoCompleteSearchTimerStartTime == 0) {
            mAutoCompleteSearchTimerStartTime = System.currentTimeMillis();
            mAutoCompleteSearchTimerHandler.removeCallbacks(mAutoCompleteSearchTimerTask);
            mAutoCompleteSearchTimerHandler.postDelayed(mAutoCompleteSearchTimerTask, msDelay);
        }
    }

    /**
     * Each call pushes the search back to msDelay from now. Typing five letters quickly, for
     * example, gives a single search 1000 ms after the last letter.
     */
    private void triggerAutoCompleteSearchAfterDelay(long msDelay)
    {
        // restart timer
        StopAutoCompleteSearchTimer();
        StartAutoCompleteSearchTimer(msDelay);
    }

    // ----------------------------------------------------------
    // ---- START HANDLE LOCATION PERMISSIONS ----
    // ----------------------------------------------------------

    private final static int MY_PERMISSIONS_REQUEST_LOCATION = 996;
    /**
     * These request codes are passed to `GPSManager` and matched again in `onActivityResult` and
     * `onRequestPermissionsResult`.
     */
    private final static int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 997;

    private final static int POPUP_REQUEST_GPS_ENABLE = 998;
    private final static int POPUP_REQUEST_EXPLAIN_GPS_PERMISSIONS = 999;

    // ----------------------------------------------------------
    // ---- START HANDLE LOCATION SERVICES ----
    // ----------------------------------------------------------

    private BroadcastReceiver mGPSLocationChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UpdateGPS();
            triggerAutoCompleteSearchAfterDelay(100);
        }
    };

    private BroadcastReceiver mGPSStatusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UpdateGPS();
            triggerAutoCompleteSearchAfterDelay(100);
        }
    };

    // ---- END HANDLE LOCATION SERVICE ----

    // ---- AUTO COMPLETE SEARCH TIMER ----
    private Handler mAutoCompleteSearchTimerHandler  = new Handler();
    private long mAutoCompleteSearchTimerStartTime = 0;
    /**
     * Checks the start time when it fires, so a run that outlived a stop does nothing. It resets
     * the time to 0 before searching so the next trigger can post again.
     */
    private Runnable mAutoCompleteSearchTimerTask = new Runnable() {

        @Override
        public void run() {

            // in case timer was stopped before and the timer event was left after

            if(mAutoCompleteSearchTimerStartTime != 0)
            {
                // remove self from auto stop
                mAutoCompleteSearchTimerHandler.removeCallbacks(mAutoCompleteSearchTimerTask);
                mAutoCompleteSearchTimerStartTime = 0;


                // do the auto complete
                doAutoCompleteSearch(_txtSearch.getText().toString());
            }



        }
    };

    /**
     * The permission flow starts at most once per install. The preference is set before
     * `TryToTurnGPSOn` is called, so a user who declines is not asked again on later visits.
     */
    private void viewWillAppear()
    {
        // check location security status

        // needs requesting permanent access to location?
        if(!Prefs.getBooleanPref(this, "kPref_ShowedLocationPermissions", false))
        {
            boolean needToRequestGPSPermissions = !GPSManager.hasGPSPermission(this);
            if(needToRequestGPSPermissions) {
                // set flag that we ran this once
                Prefs.setBooleanPref(this, "kPref_ShowedLocationPermissions", true);

                // start the checks that lead to the permission requests
                GPSManager.TryToTurnGPSOn(this, false, MY_PERMISSIONS_REQUEST_LOCATION, POPUP_REQUEST_EXPLAIN_GPS_PERMISSIONS, POPUP_REQUEST_GPS_ENABLE);
            }
        }

        UpdateGPS();
    }

    /**
     * Records the screen visit with `Audit`, then queues a search in 100 ms. With an empty field,
     * that search lists nearby places.
     */
    private void viewDidAppear()
    {
        Audit.markTime();
        Audit.AuditReportOpenScreen(this, "Select Location Screen");

        UpdateGPS();
        triggerAutoCompleteSearchAfterDelay(100);
    }

    /**
     * Binds every view and wires its listener. The text watcher restarts the search timer at 1000
     * ms on each edit.
     */
    private void LayoutElements()
    {
        _btnBack = (Button) findViewById(R.id.btnBack);
        _lblTitle= (FontableTextView) findViewById(R.id.lblTitle);
        _btnClear = (FontableButton) findViewById(R.id.btnClear);
        _actInd = (ActIndCell) findViewById(R.id.actInd);
        _imgLocation = (ImageView) findViewById(R.id.imgLocation);
        _btnLocation = (RelativeLayout) findViewById(R.id.btnLocation);
        _btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnLocationPressed();
            }
        });
        _btnClearSearchTxt = (RelativeLayout) findViewById(R.id.btnClearSearchTxt);
        _txtSearch = (FontableEditText) findViewById(R.id.txtSearch);
        _txtSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                // changed, add a timeout before firing search
                triggerAutoCompleteSearchAfterDelay(1000);

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });
        _lstSearch = (ListView) findViewById(R.id.lstSearch);

        // ---------------------------------------

        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                btnBackPressed();

            }
        });

        _btnClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                btnClearPressed();

            }
        });

        _btnClearSearchTxt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                btnClearSearchTxtPressed();

            }
        });

    }

    /**
     * `setText("")` fires the text watcher, which restarts the timer at 1000 ms. The list is
     * emptied right away, and the final trigger restarts the timer again at the same delay, so one
     * nearby-place search follows about a second later.
     */
    private void btnClearPressed()
    {
        _txtSearch.setText("");
        _actInd.TurnActIndOff();

        _mAutoCompleteResults.clear();
        UpdateSearchList();
        triggerAutoCompleteSearchAfterDelay(1000);
    }

    /**
     * The order matters here. `setText` fires the watcher's 1000 ms restart first, and the call
     * after it replaces that with 100 ms. In the reverse order, the search would wait a full
     * second.
     */
    private void btnClearSearchTxtPressed()
    {
        _txtSearch.setText("");
        triggerAutoCompleteSearchAfterDelay(100);
    }

    /**
     * Turning location off clears the preference, stops GPS and searches again without bias.
     * Turning it on is left to `GPSManager`, and the preference is not set here. The closing
     * `UpdateGPS` reflects whatever state results.
     */
    private void btnLocationPressed()
    {
        boolean doUse = Prefs.getBooleanPref(this, "kPref_UseLocation", false);

        if(doUse)
        {
            // turn gps off
            Prefs.setBooleanPref(this, "kPref_UseLocation", false);
            GPSManager.stopGPS(this);

            triggerAutoCompleteSearchAfterDelay(100);
        }
        else
        {
            // turn gps on
            GPSManager.TryToTurnGPSOn(this, false, MY_PERMISSIONS_REQUEST_LOCATION, POPUP_REQUEST_EXPLAIN_GPS_PERMISSIONS, POPUP_REQUEST_GPS_ENABLE);
        }
        UpdateGPS();
    }

    /**
     * Reports `RESULT_OK` and closes in every case. `Main` is told how to handle its list only
     * when a `Main` reference was registered.
     */
    private void btnBackPressed()
    {
        if(_mMainScreenVC != null) {
            Main.setHowToHandleListOnReturn(0);
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Reads the outer `_mAutoCompleteResults` directly rather than holding its own copy. Its count
     * is the list's size.
     */
    private class SearchListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private SelectLocationScreen mCtx;

        public SearchListAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
            // The cast needs a `SelectLocationScreen` context; `UpdateSearchList` passes the
            // activity itself.
            mCtx = (SelectLocationScreen)context;
            UpdateData();
        }

        public void UpdateData()
        {


        }

        public int getCount() {
            return _mAutoCompleteResults.size();
        }

        /**
         * Since the data comes from an array, just returning
         * the index is sufficient to get at the data. If we
         * were using a more complex data structure, we
         * would return whatever object represents one row
         * in the list.
         *
         * @param position
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            // Returns the position itself. Rows are looked up in `_mAutoCompleteResults` by index
            // instead.
            return position;
        }

        /**
         * Use the array index as a unique id.
         *
         * @param position
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         *
         * @param position
         * @param convertView
         * @param parent
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            SearchGroupCellHolder holder;

            // get rec for position
            JSONObject rec = null;
            // A position past the end of the list yields a blank, disabled row instead of
            // throwing.
            if(position < _mAutoCompleteResults.size()) {
                rec = _mAutoCompleteResults.get(position);
            }

            // a new row view is inflated every time
            holder = new SearchGroupCellHolder();
            // A row is inflated on every call. Because of this, each bind of a record that still
            // lacks `businessFullAddress` starts a new details fetch through `SetAddressField`.
            convertView = mInflater.inflate(R.layout.list_item_address_search, null);

            holder.relAll= (RelativeLayout) convertView.findViewById(R.id.relAll);
            holder.lblName = (FontableTextView) convertView.findViewById(R.id.lblName);
            holder.lblAddress = (FontableTextView) convertView.findViewById(R.id.lblAddress);

            if(rec == null) {
                holder.lblName.setVisibility(View.INVISIBLE);
                holder.lblAddress.setVisibility(View.INVISIBLE);

                // find / no rec cell, disable
                holder.relAll.setEnabled(false);
            } else {
                holder.lblName.setVisibility(View.INVISIBLE);
                holder.lblAddress.setVisibility(View.VISIBLE);

                // enable
                holder.relAll.setEnabled(true);

                holder.lblName.setText(Utils.GetStringFromDict(rec, "primaryText"));

                // Passing false shows `fullText`. If the record has no details yet, a fetch starts
                // and the label is set when it returns.
                SetAddressField(holder.lblAddress, rec, false);

                // The record carries its own index, and the row's tag holds the record, so the
                // click handler can find its position through `btnSearchCellPressed`.
                Utils.SetNumberParam("indexInArray", position, rec);

                holder.relAll.setTag(rec);
                holder.relAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        btnSearchCellPressed((JSONObject)v.getTag());
                    }
                });


            }

            return convertView;
        }


    }

    /**
     * Returns quietly until the layout is bound. The first call creates and attaches the adapter;
     * later calls only notify it. This is posted to the UI thread because Places callbacks call
     * it.
     */
    private void UpdateSearchList() {
            if(_lstSearch == null)
                return;

            runOnUiThread(new Runnable() {
                public void run() {
                    if(mSearchListAdapter == null) {
                        mSearchListAdapter = new SearchListAdapter(SelectLocationScreen.this);
                        _lstSearch.setAdapter(mSearchListAdapter);
                    } else {
                        mSearchListAdapter.UpdateData();
                        mSearchListAdapter.notifyDataSetChanged();
                    }
                }
            });
    }

    /**
     * If a details fetch was just started, this returns and the fetch callback calls it again with
     * the record filled in. The short form reads `fullText`, which the callback overwrites with
     * the formatted address. An empty value shows "(no address)".
     */
    private void SetAddressField(FontableTextView addressLbl, JSONObject rec, boolean fetchLongAddress)
    {
        // query more details if needed
        if(QueryDetailsForRecIfNeeded(rec, fetchLongAddress, addressLbl))
            return;

        String nameOfAddressField = fetchLongAddress ? "secondaryText" : "fullText";
        String address = Utils.GetStringFromDict(rec, nameOfAddressField);
        if(address.length() == 0)
            address = "(no address)";

         addressLbl.setText(address);
    }

    /**
     * Holds one row's views while `getView` wires them up.
     */
    static class SearchGroupCellHolder {
        RelativeLayout relAll;
        FontableTextView lblName;
        FontableTextView lblAddress;
        int index;



    }

    /**
     * Returns true when an asynchronous fetch was started, and the caller must stop and let the
     * callback continue. Returns false when `businessFullAddress` is already non-empty or the
     * record has neither `placeID` nor `addressID`. The callback writes into the same record held
     * in `_mAutoCompleteResults`, so the details persist for later binds and taps.
     */
    private boolean QueryDetailsForRecIfNeeded(final JSONObject rec, final boolean fetchLongAddress, FontableTextView addressLbl)
    {
        // is full address missing?
        String addressFull = Utils.GetStringFromDict(rec, "businessFullAddress");
        if(addressFull.length() > 0)
            return false;

        // search google for missing details
        String placeID = Utils.GetStringFromDict(rec, "placeID");
        if(placeID.length() == 0)
            placeID = Utils.GetStringFromDict(rec, "addressID"); // this was a prediction, which had addressID, move it to this const

        if(placeID.length() == 0)
        {
            return false;
        }
        final SelectLocationScreen that = this;
        final String queriedPlaceID = placeID;

        // Initialize the SDK
        PlacesClient placesClient = Places.createClient(this);

        // Specify the fields to return.
        List<Place.Field> placeFields;
        // The long form also asks for name, phone number and website, which are copied only in
        // that case.
        if(fetchLongAddress)
            placeFields = Arrays.asList(Place.Field.LAT_LNG, Place.Field.ADDRESS, Place.Field.NAME, Place.Field.PHONE_NUMBER, Place.Field.WEBSITE_URI, Place.Field.ADDRESS_COMPONENTS, Place.Field.TYPES);
        else
            placeFields = Arrays.asList(Place.Field.LAT_LNG, Place.Field.ADDRESS, Place.Field.ADDRESS_COMPONENTS, Place.Field.TYPES);

        // Construct a FetchPlaceRequest.
        FetchPlaceRequest request = FetchPlaceRequest.builder(placeID, placeFields)
                .build();

        placesClient.fetchPlace(request).addOnSuccessListener(
                (response) -> {
                    Place place = response.getPlace();

                    // save pos
                    LatLng latLng = place.getLatLng();
                    Utils.SetDoubleParam("fLatitude", latLng.latitude, rec);
                    Utils.SetDoubleParam("fLongitude", latLng.longitude, rec);

                    String address = place.getAddress();
                    if(address == null)
                        address = "";
                    Utils.SetStringParam("businessFullAddress", address, rec);
                    // `fullText` and `secondaryText` are both overwritten with the formatted
                    // address, so the row label switches from the prediction text to the full
                    // address.
                    Utils.SetStringParam("fullText", address, rec);
                    Utils.SetStringParam("secondaryText", address, rec);

                    // These fields are reset to empty on every fetch. Only the long form fills in
                    // name, phone and website below.
                    Utils.SetStringParam("businessName", "", rec); // name
                    Utils.SetStringParam("businessPhone", "", rec); // phone
                    Utils.SetStringParam("businessWebsite", "", rec); // website

                    Utils.SetStringParam("businessCountry", "", rec); // country
                    Utils.SetStringParam("businessCity", "", rec); // city

                    Utils.SetStringParam("image", "GooglePlaceID:" + queriedPlaceID, rec);

                    // Stores the place types as enum names in a JSONArray under "types". If a JSON
                    // error occurs, "types" is left out of the record.
                    List<Place.Type> types = place.getTypes();
                    if(types != null) {
                        try {
                            JSONArray jArray = new JSONArray();
                            Iterator<Place.Type> myIterator = types.iterator();
                            while (myIterator.hasNext()) {
                                Place.Type placeType = myIterator.next();
                                jArray.put(placeType.name());
                            }
                            rec.put("types", jArray);
                        } catch (JSONException e) {
                        }
                    }

                    if(fetchLongAddress) {
                        if (place.getName() != null) Utils.SetStringParam("businessName", place.getName(), rec);
                        if (place.getPhoneNumber() != null) Utils.SetStringParam("businessPhone", place.getPhoneNumber(), rec);
                        if (place.getWebsiteUri() != null) Utils.SetStringParam("businessWebsite", place.getWebsiteUri().toString(), rec);
                    }


                    // country & city
                    List<AddressComponent> addressComponents = place.getAddressComponents() != null ? place.getAddressComponents().asList() : null;
                    // Passes the address components, or null when there are none, to `GPSManager`
                    // together with the record.
                    GPSManager.GetCountryAndCityFrom(addressComponents, rec);

                    // handle rec
                    if(addressLbl == null) {
                        that.HandlePressedRec(rec, fetchLongAddress);
                    }
                    else
                    {
                        that.SetAddressField(addressLbl, rec, fetchLongAddress);
                    }
                }).addOnFailureListener((exception) -> {
                    if (exception instanceof ApiException) {
                        DLog.MyLogERR("Place not found: " + exception.getMessage());
                    }
                });

        return true;
    }

    /**
     * An index past the end of the list, or a null entry, is ignored.
     */
    private void HandleResultOfAutoComplete(int index, boolean fetchLongAddress)
    {

        if(index < _mAutoCompleteResults.size()) {
            JSONObject rec = _mAutoCompleteResults.get(index);
            if(rec != null) {
                HandlePressedRec(rec, fetchLongAddress);
            }
        }
    }

    private void btnSearchCellPressed(JSONObject rec)
    {
        // handle pressed rec
        int indexInArray = Utils.GetIntFromDict(rec, "indexInArray", 0);
        HandleResultOfAutoComplete(indexInArray, false);
    }

    /**
     * Fetches details first if needed, then passes address, country, city and coordinates to
     * `Main` and closes the screen. Both branches send the same fields. A record with neither
     * `placeID` nor `addressID` is not delivered. Missing coordinates are sent as 0.0.
     */
    private void HandlePressedRec(JSONObject rec, boolean fetchLongAddress)
    {


        if(QueryDetailsForRecIfNeeded(rec, fetchLongAddress, null))
            return;

		boolean foundPlaceIDOnGoogle = Utils.GetStringFromDict(rec, "placeID").length() != 0;
		String addressFull;

		if (!foundPlaceIDOnGoogle)
		{
			if( Utils.GetStringFromDict(rec, "addressID").length() > 0 )
			{
				// place taken from an autocomplete prediction
				if(_mMainScreenVC != null) {
					addressFull = Utils.GetStringFromDict(rec, "businessFullAddress");
					_mMainScreenVC.setSelectedLocation(addressFull,
							Utils.GetStringFromDict(rec, "businessCountry"),
							Utils.GetStringFromDict(rec, "businessCity"),
							Utils.GetDoubleFromDict(rec, "fLatitude",0.0),
							Utils.GetDoubleFromDict(rec, "fLongitude",0.0)
					);
					Main.setHowToHandleListOnReturn(0);
					setResult(RESULT_OK);
					finish();
				}
			}
		}
		else
		{
			// place found on google maps
			if(_mMainScreenVC != null) {
				addressFull = Utils.GetStringFromDict(rec, "businessFullAddress");
				_mMainScreenVC.setSelectedLocation(addressFull,
						Utils.GetStringFromDict(rec, "businessCountry"),
						Utils.GetStringFromDict(rec, "businessCity"),
						Utils.GetDoubleFromDict(rec, "fLatitude", 0.0),
						Utils.GetDoubleFromDict(rec, "fLongitude", 0.0)
				);
				Main.setHowToHandleListOnReturn(0);
				setResult(RESULT_OK);
				finish();
			}
		}
    }







    //  --------------------------------------------
    // START: Support physical Android buttons
    //  --------------------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // The hardware Back key goes through `btnBackPressed`, so `Main` is informed the same way
        // as with the on-screen button. The Menu key is consumed and does nothing.
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                btnBackPressed();
                return true;

            case KeyEvent.KEYCODE_MENU:
                return true;
        }

        return super.onKeyDown(keyCode, event); // Call regular handler
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For the GPS-enable popup, GPS is started only on `RESULT_OK`, and the icon is redrawn
        // either way. For the permission explanation, the flow moves on to the permission request.
        // Any other code goes to super.
        boolean bOK = (resultCode == RESULT_OK);

        switch (requestCode) {
            case POPUP_DO_NOTHING:
                return;


            case POPUP_REQUEST_GPS_ENABLE:
                if(bOK) {
                    GPSManager.startGPS(this);
                }
                UpdateGPS();
                return;


            case POPUP_REQUEST_EXPLAIN_GPS_PERMISSIONS: {
                GPSManager.validateGPSPermission(this, false, MY_PERMISSIONS_REQUEST_LOCATION, 0);

                return;
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Handles only the location request code; other codes return without calling super. Empty
        // result arrays, as on a cancelled request, or a denial leave GPS untouched. A grant moves
        // on to checking whether GPS is enabled.
        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_LOCATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    GPSManager.validateGPSEnabled(this, false, POPUP_REQUEST_GPS_ENABLE, new GPSManager.onGpsListener() {
                        @Override
                        public void gpsStatus(boolean isGPSEnable) {
                            // turn on GPS
                            if(isGPSEnable)
                                GPSManager.startGPS(SelectLocationScreen.this);

                            // Redrawn whether or not GPS could be started.
                            UpdateGPS();
                        }
                    });


                }
                return;
            }
        }
    }
}
