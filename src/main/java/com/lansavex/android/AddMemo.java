/*
 * Runs a single screen that creates, updates, duplicates or deletes a memo about a business. One
 * of the two static Init methods must run before the activity starts: it fills the static initial
 * and edited memos and the mode that every handler below reads. The business name and address come
 * from Google Places searches, debounced by a Handler timer. Picking a result fetches its details,
 * then asks the server whether the user already has a private memo for that id. Saving posts to
 * the server and then runs a share chain before finishing: it uploads one composed image per
 * chosen network to get a link, then opens Facebook, Twitter and Instagram in turn. Popup answers,
 * permission answers and returns from other apps all come back through onActivityResult and
 * onRequestPermissionsResult, which switch on the request codes declared at the top.
 */
package com.lansavex.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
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
import com.lansavex.android.cells.CategoryButton;
import com.lansavex.android.location.GPSManager;
import com.lansavex.android.networking.Audit;
import com.lansavex.android.networking.Cloud;
import com.lansavex.android.objects.MemoItem;
import com.lansavex.android.objects.MemoMergedItem;
import com.lansavex.android.utils.FontableButton;
import com.lansavex.android.utils.FontableEditText;
import com.lansavex.android.utils.FontableTextView;
import com.lansavex.android.utils.RoundedImageView;
import com.lansavex.android.utils.Utils;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class keeps its memo state in static fields so the Init methods can set them before the
 * activity exists. A later Init call overwrites whatever an earlier screen left there.
 */
public class AddMemo extends MyActivity{
    // what the screen was opened for
    private static final int ADD_MEMO_CALLED_FOR_CREATE_MEMO = 0;
    /**
     * Update mode locks the name and address rows, offers the delete line, and sends changes to
     * memos/updatememo instead of memos/creatememo.
     */
    private static final int ADD_MEMO_CALLED_FOR_UPDATE_MEMO = 1;
    /**
     * Duplicate mode behaves like create on save (tryToCreateMemo), but keeps the business fields
     * locked as in update and reports the new code back to ShowMemo.
     */
    private static final int ADD_MEMO_CALLED_FOR_DUPLICATE_MEMO = 2;

    // screen modes (normal, edit desc, edit business name, edit address
    private static final int SCREEN_MODE_DEFAULT = 0;
    /**
     * Screen modes choose what the popup area shows and what the top-right button and the
     * cancel/back button do. SCREEN_MODE_DEFAULT hides the popup. The three edit modes show it.
     */
    private static final int SCREEN_MODE_EDIT_DESC = 1;
    private static final int SCREEN_MODE_EDIT_NAME = 2;
    private static final int SCREEN_MODE_EDIT_ADDR = 3;

    /**
     * Request codes for alerts whose answer needs no action. onActivityResult simply returns for
     * it.
     */
    private static final int POPUP_REQUEST_NOP = 2;
    /**
     * Sent to GPSManager, which uses these codes for its explanation popup and GPS-settings popup.
     * Both answers come back through onActivityResult.
     */
    private static final int POPUP_REQUEST_EXPLAIN_GPS_PERMISSIONS = 999;
    private static final int POPUP_REQUEST_GPS_ENABLE = 998;

    /**
     * Passed to each CategoryButton as the third argument of UpdateCatButton.
     */
    public static final int CAT_SELECTED_NONE = -1;

    // popup requests
    private static final int POPUP_ASK_ABOUT_DELETE = 304;
    /**
     * Popup request codes. Each one is matched in onActivityResult, so they must stay distinct
     * from the album, camera, crop and permission codes.
     */
    private static final int POPUP_REQUEST_ASK_UPDATE = 305;
    private static final int POPUP_GOTO_NEXT_SHARE = 306;
    private static final int POPUP_REQUEST_SHARE_ON_INSTAGRAM = 307;
    private static final int POPUP_REQUEST_SHARE_ON_TWITTER = 308;

    /**
     * Static so the Facebook callback registered in ShareToFacebook still receives the dialog
     * result that onActivityResult forwards. Each Facebook share replaces both objects.
     */
    private static CallbackManager callbackManager;
    private static ShareDialog shareDialog;

    /**
     * Activity request codes for the camera/album chooser popup, the album picker and the camera
     * capture.
     */
    private static final int APP_REQUEST_CAMERA_OR_ALBUM = 301;
    private static final int APP_REQUEST_SELECT_FROM_ALBUM = 302;
    private static final int APP_REQUEST_TAKE_PHOTO = 303;

    /**
     * Permission request codes. onRequestPermissionsResult reruns the action that asked, once the
     * first permission in the answer is granted.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 996;
    private static final int MY_PERMISSIONS_REQUEST_ENABLE_TWITTER = 994;
    private static final int MY_PERMISSIONS_REQUEST_ENABLE_INSTAGRAM = 995;
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 997;

    /**
     * Used both as the target package and in grantUriPermission, so Instagram can read the shared
     * file.
     */
    private static final String INSTAGRAM_PACKAGE_NAME = "com.instagram.android";

    // whether to start with editing name or not
    private static boolean _mStartWithName;
    // calling screens
    private static Main _mMainScreenVC = null;
    /**
     * Caller screens. When _mShowMemoVC is null the screen was opened from the main list, and
     * Main's static setters get the result instead.
     */
    private static ShowMemo _mShowMemoVC = null;

    /**
     * Comparing these two tells tryToUpdateMemo which fields changed. It compares image, desc,
     * privacy and category array, and skips the server call when none differ.
     */
    private static MemoItem _mInitialMemo; // memo as it was BEFORE any change
    private static MemoItem _mEditedMemo; // memo with edits so far
    /**
     * One of the ADD_MEMO_CALLED_FOR_* values. btnUpdateMemoYesPressed can switch it to update
     * while the screen is open.
     */
    private static int _mCalledFor;

    // response of the last check for an existing memo
    private JSONObject mExistingMemoResponse;

    // auto complete for search
    private int _mScreenMode;
    private SearchListAdapter mSearchListAdapter = null;
    /**
     * Current search results as JSONObjects with keys such as primaryText, fullText,
     * secondaryText, placeID or addressID. After a details fetch they also hold
     * businessFullAddress and lat/lon. The list adapter reads from here directly.
     */
    private ArrayList<JSONObject> _mAutoCompleteResults = new ArrayList<>();
    /**
     * A copy of the record that was pressed, kept until the existing-memo check answers. The
     * Handle*IDForRec methods then read the address fields from it.
     */
    private JSONObject _mSelectedPlaceRec;
    private int mSelectedImageRotation;

    // sharing
    private ArrayList<String> _mSharingQueue = new ArrayList<>();
    /**
     * Two queues with the same network order. The prepare queue is drained first, uploading one
     * image per network. The sharing queue is drained afterwards, opening each network's share UI.
     */
    private ArrayList<String> _mPrepareForSharingQueue = new ArrayList<>();
    private Bitmap _mBigImage;
    private HashMap<String, Bitmap> _mArrImagesToShare = new HashMap<>();
    /**
     * Both maps are keyed by network name ("Facebook", "Twitter" or "Instagram"). They hold the
     * composed image and the link the server returned for that network.
     */
    private HashMap<String, String> _mArrUrlsToShare = new HashMap<>();
    /**
     * These flags tell onResume whether the user came back from an external share app. Twitter and
     * Instagram return without a result, so onResume advances the chain itself. Facebook reports
     * through its callback, so onResume only clears the flag.
     */
    private boolean bReturningFromTwitterOrInstagram = false;
    private boolean bReturningFromFacebook = false;

    // UI objects
    private LinearLayout _linList;
    private ScrollView _lstAddMemo;
    private RelativeLayout _viewPopup;
    private RelativeLayout _viewSearch;
    private ListView _lstSearch;

    private ImageView _imgLocation;
    private ImageView _imgArrowBusinessName;
    private View _viewSep;
    private RelativeLayout _lineBusinessName;
    private ImageView _imgArrowAddress;
    private RelativeLayout _lineAddress;
    private RelativeLayout _lineDesc;
    private ImageView _imgPublic;
    private RelativeLayout _linePublic;
    private Button _btnShareInstagram;
    private Button _btnShareTwitter;
    private Button _btnShareFB;
    private RelativeLayout _lineDelete;

    private FontableTextView _lblTitle;
    private ActIndCell _actInd;
    private FontableTextView _lblBusinessName;
    private FontableTextView _lblAddress;
    private RoundedImageView _img;
    private FontableTextView _lblDescription;
    private FontableButton _btnSelectImage;
    private FontableEditText _txtSearch;
    private RelativeLayout _btnClearSearchTxt;
    private Button _btnCancel;
    private FontableButton _btnAddMemo;
    private RelativeLayout _btnLocation;
    private FontableButton _btnDelete;

    // category buttons
    private RelativeLayout _viewCat1;
    private RelativeLayout _viewCat2;
    private RelativeLayout _viewCat3;
    private RelativeLayout _viewCat4;
    private RelativeLayout _viewCat5;
    private RelativeLayout _viewCat6;
    private CategoryButton _btnCat1;
    private CategoryButton _btnCat2;
    private CategoryButton _btnCat3;
    private CategoryButton _btnCat4;
    private CategoryButton _btnCat5;
    private CategoryButton _btnCat6;

    private FontableEditText _txtDescription;

    /**
     * Per-screen copies of the global categories, each with an added isSelected flag. The index in
     * this list is the category button slot 0 to 5.
     */
    private ArrayList<JSONObject> _mLocalCategories;

    // called from main screen - starting with business name
    public static void InitAddMemoFromMainScreen(Context ctx, Main vc)
    {
        // Fresh memos for a new memo owned by the current user. The temporary share flags start
        // from the user's saved defaults, so toggles on this screen can later be written back to
        // those defaults.
        _mMainScreenVC = vc;
        _mShowMemoVC = null;
        _mCalledFor = ADD_MEMO_CALLED_FOR_CREATE_MEMO;
        _mStartWithName = true;

        _mInitialMemo = new MemoItem();
        _mInitialMemo.isPrivate = false;
        _mInitialMemo.desc = "";
        _mInitialMemo.memoCreatorID = MyApplication.mMyUser.serverUserID;

        _mEditedMemo = new MemoItem();
        _mEditedMemo.isPrivate = false;
        _mEditedMemo.desc = "";
        _mEditedMemo.businessName = "";
        _mEditedMemo.memoCreatorID = MyApplication.mMyUser.serverUserID;

        boolean bShareOnFacebook = Prefs.getBooleanPref(ctx, "kPref_ShareOnFacebook", true);
        boolean bShareOnTwitter = Prefs.getBooleanPref(ctx, "kPref_ShareOnTwitter", false);
        boolean bShareOnInstagram = Prefs.getBooleanPref(ctx, "kPref_ShareOnInstagram", false);

        Prefs.setBooleanPref(ctx, "kPref_TempShareOnFacebook", bShareOnFacebook);
        Prefs.setBooleanPref(ctx, "kPref_TempShareOnTwitter", bShareOnTwitter);
        Prefs.setBooleanPref(ctx, "kPref_TempShareOnInstagram", bShareOnInstagram);

    }

    // called from ShowMemo - starting with desc (normal update)
    public static void InitAddMemoFromShowMemoScreen(Context ctx, Main mainVC, ShowMemo vc, MemoMergedItem memoItem, int deltaIdx, boolean bDuplicate)
    {
        // Starts from blank memos owned by the current user. If a merged memo is given, both are
        // replaced by copies of its entry at deltaIdx, so edits never touch the caller's item.
        _mMainScreenVC = mainVC;
        _mShowMemoVC = vc;
        _mCalledFor = (bDuplicate)?ADD_MEMO_CALLED_FOR_DUPLICATE_MEMO:ADD_MEMO_CALLED_FOR_UPDATE_MEMO;
        _mStartWithName = false;

        _mInitialMemo = new MemoItem();
        _mInitialMemo.isPrivate = false;
        _mInitialMemo.desc = "";
        _mInitialMemo.memoCreatorID = MyApplication.mMyUser.serverUserID;

        _mEditedMemo = new MemoItem();
        _mEditedMemo.isPrivate = false;
        _mEditedMemo.desc = "";
        _mEditedMemo.memoCreatorID = MyApplication.mMyUser.serverUserID;

        if(memoItem != null)
        {
            _mInitialMemo = memoItem.copyToNormalMemo(deltaIdx);
            _mEditedMemo = memoItem.copyToNormalMemo(deltaIdx);

            // A duplicate becomes a new public memo by the current user with an empty description.
            // The cache file name is built after memoCreatorID is reset, so it names this user's
            // file, for example "123(u7)" for baseMemoID 123.
            if(bDuplicate)
            {
                // reset memo owner, desc, etc
                _mInitialMemo.isPrivate = false;
                _mInitialMemo.desc = "";
                _mInitialMemo.memoCreatorID = MyApplication.mMyUser.serverUserID;
                _mEditedMemo.isPrivate = false;
                _mEditedMemo.desc = "";
                _mEditedMemo.memoCreatorID = MyApplication.mMyUser.serverUserID;

                // if it was created image just for this memo - remove it
                String sFileName = _mEditedMemo.baseMemoID + "(" + _mEditedMemo.memoCreatorID + ")";
                Utils.removeImageFromCache(sFileName);

                // make sure we won't upload image if we didn't have one before
                _mInitialMemo.image = "GooglePlaceID:" + _mInitialMemo.businessPlaceID;
                _mEditedMemo.image = "GooglePlaceID:" + _mEditedMemo.businessPlaceID;

            }
        }

        // Shares start switched off when the screen is opened from an existing memo, and these
        // toggles do not change the saved defaults (see btnShareOnFacebookPressed).
        Prefs.setBooleanPref(ctx, "kPref_TempShareOnFacebook", false);
        Prefs.setBooleanPref(ctx, "kPref_TempShareOnTwitter", false);
        Prefs.setBooleanPref(ctx, "kPref_TempShareOnInstagram", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be found before InitCats and UpdateAddMemoList, which draw into them.
        // InitCats must run before UpdateAddMemoList, because UpdateCats reads _mLocalCategories.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_memo);

        // Reset to 0 when the screen opens. Create sets 4, and update or delete set 2, just
        // before the share chain or finish; returns from shares and popups keep it.
        if(_mMainScreenVC != null)
        {
            Main.setHowToHandleListOnReturn(0);
        }

        // Finds every view, wires the click handlers and sizes the six category buttons.
        LayoutElements();

        // Restored after the process was killed, no Init method ran: start from an empty memo, as
        // onResume does, with no business name yet.
        if(_mEditedMemo == null)
        {
            _mEditedMemo = new MemoItem();
            _mEditedMemo.isPrivate = false;
            _mEditedMemo.desc = "";
            _mEditedMemo.businessName = "";
            _mEditedMemo.memoCreatorID = MyApplication.mMyUser.serverUserID;
        }
        // the photo path of the screen this one replaces, whose camera may still be open
        if(savedInstanceState != null)
        {
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        }

        // Builds the category selection from the edited memo, then draws all rows once with
        // bNeedLayout true so the description label can be shrunk to fit the scroll view.
        InitCats();
        UpdateAddMemoList(true);

        // receiver to detect gps settings change
        IntentFilter gpsLocationChangedIntentFilter = new IntentFilter("com.memo.android.memo.GPSLocationChanged");
        // Both GPS broadcasts refresh the location icon and rerun the search. They are registered
        // here and unregistered in onDestroy, so each registration has exactly one matching
        // unregister.
        registerReceiver(mGPSLocationChangedReceiver, gpsLocationChangedIntentFilter);

        IntentFilter gpsStatusChangedIntentFilter = new IntentFilter("com.memo.android.memo.GPSStatusChanged");
        registerReceiver(mGPSStatusChangedReceiver, gpsStatusChangedIntentFilter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // unregister location receivers
        unregisterReceiver(mGPSLocationChangedReceiver);
        // These must match the two registerReceiver calls in onCreate, or the platform reports a
        // leaked receiver.
        unregisterReceiver(mGPSStatusChangedReceiver);

    }

    /**
     * On a location fix, redraws the GPS icon. After 100 ms it reruns the current search with the
     * text in the search box, so results follow the new location bias.
     */
    private BroadcastReceiver mGPSLocationChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UpdateGPS();

            // trigger auto complete search after a while
            triggerAutoCompleteSearchAfterDelay(100, null);
        }
    };

    /**
     * On a GPS on/off change, does the same as a location change: redraws the icon and reruns the
     * search after 100 ms.
     */
    private BroadcastReceiver mGPSStatusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UpdateGPS();

            // trigger auto complete search after a while
            triggerAutoCompleteSearchAfterDelay(100, null);
        }
    };

    //###################################################################
    //                  Overrided Methods
    //###################################################################

    @Override
    public void onResume()
    {
        // Runs on every return to the screen, including after the camera, crop or a share app. So
        // the screen mode is reset to default here, and stale search results are dropped.
        super.onResume();

        // reset prev results
        _mAutoCompleteResults.clear();

        // onCreate already starts from an empty memo when no Init method ran in this process.
        if(_mEditedMemo == null)
        {
            _mEditedMemo = new MemoItem();
            _mEditedMemo.isPrivate = false;
            _mEditedMemo.desc = "";
            _mEditedMemo.memoCreatorID = MyApplication.mMyUser.serverUserID;

        }

        // viewWillAppear opens the business-name search only on the first resume of a create flow.
        // On later resumes the default mode is shown.
        viewWillAppear();

        viewDidAppear();

        // Facebook reports back through its callback, which already advanced the chain, so the
        // flag is only cleared. Twitter and Instagram give no result, so coming back from them
        // counts as done and the next share starts.
        if(bReturningFromFacebook)
    	{
    		bReturningFromFacebook = false;
    	}
    	else if(bReturningFromTwitterOrInstagram)
        {
        	bReturningFromTwitterOrInstagram = false;
        	HandleNextShareOrExit();
        }

    }
    @Override
    public void onPause()
    {
        super.onPause();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Keeps the camera output path across process death, because the camera app may still be
        // in front when this activity is recreated.
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }


    //###################################################################
    //                  Generic Methods
    //###################################################################
    private void viewWillAppear()
    {
        // Each appearance starts in default mode, which also closes the keyboard and hides the
        // popup.
        openDescriptionViewForMode(SCREEN_MODE_DEFAULT);

        // if location permission not yet requested - ask permission
        if(!Prefs.getBooleanPref(this, "kPref_ShowedLocationPermissions", false)) {
            // The permission prompt is offered once per install. The flag is set before asking, so
            // a refusal is not asked again on the next open.
            if (!GPSManager.hasGPSPermission(this)) {
            	Prefs.setBooleanPref(this, "kPref_ShowedLocationPermissions", true);
                // check if GPS settings are enabled
                GPSManager.TryToTurnGPSOn(this, false, MY_PERMISSIONS_REQUEST_LOCATION, POPUP_REQUEST_EXPLAIN_GPS_PERMISSIONS, POPUP_REQUEST_GPS_ENABLE);
            }
        }

        UpdateGPS();

        // Create flows open straight into the business-name search. The static flag is cleared so
        // later resumes, such as after picking a photo, keep the default view.
        if(_mStartWithName)
        {
            // will be called only first time
            _mStartWithName = false;

            openDescriptionViewForMode(SCREEN_MODE_EDIT_NAME);

            // set timer to fetch results (will be called in half a second)
            triggerAutoCompleteSearchAfterDelay(500, null);
        }

    }

    private void viewDidAppear()
    {
        // Marks the start time that Audit.timePassed later measures for the create, update, delete
        // and unsaved reports.
        Audit.markTime();

        Audit.AuditReportOpenScreen(this, "Add Memo Screen");
    }

    private void LayoutElements()
    {
        // Handlers only call into the btn*Pressed methods. The name and address rows ignore taps
        // unless the memo is being created.
        _linList = (LinearLayout) findViewById(R.id.linList);
        _imgLocation = (ImageView) findViewById(R.id.imgLocation);

        _lblTitle = findViewById(R.id.lblTitle);
        _actInd = (ActIndCell) findViewById(R.id.actInd);

        _lstAddMemo = (ScrollView) findViewById(R.id.lstAddMemo);
        _viewPopup = (RelativeLayout) findViewById(R.id.viewPopup);
        _viewSep = findViewById(R.id.viewSep);


        // search related UI
        _txtDescription = (FontableEditText) findViewById(R.id.txtDescription);
        _txtSearch = (FontableEditText) findViewById(R.id.txtSearch);
        _btnClearSearchTxt = (RelativeLayout) findViewById(R.id.btnClearSearchTxt);
        _viewSearch = (RelativeLayout) findViewById(R.id.viewSearch);
        _lstSearch = (ListView) findViewById(R.id.lstSearch);

        //Handler level
        _btnClearSearchTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnClearSearchPressed();
            }
        });
        // Each edit restarts a 1000 ms timer, so a burst of typing produces one search, 1000 ms
        // after the last keystroke. The null text makes the search read the box when it fires.
        _txtSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                triggerAutoCompleteSearchAfterDelay(1000, null);
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) { }
        });

        // populate addMemo list
        _lineBusinessName = (RelativeLayout) findViewById(R.id.lineBusinessName);
        _lblBusinessName = (FontableTextView) findViewById(R.id.lblBusinessName);
        _imgArrowBusinessName = (ImageView) findViewById(R.id.imgArrowBusinessName);
        _lineAddress = (RelativeLayout) findViewById(R.id.lineAddress);
        _lblAddress = (FontableTextView) findViewById(R.id.lblAddress);
        _imgArrowAddress = (ImageView) findViewById(R.id.imgArrowAddress);
        
        // Handler
        _lineBusinessName.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                if(_mCalledFor == ADD_MEMO_CALLED_FOR_CREATE_MEMO)
                {
                    btnNameOfBusinessPressed();
                }
            }
        });
        
        // Handler
        _lineAddress.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                if(_mCalledFor == ADD_MEMO_CALLED_FOR_CREATE_MEMO)
                {
                    btnAddressOfBusinessPressed();
                }
            }
        });

        _img = (RoundedImageView) findViewById(R.id.img);
        _btnSelectImage = (FontableButton) findViewById(R.id.btnSelectImage);
        
        // Handler level
        _btnSelectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSelectImagePressed();
            }
        });

        _lblDescription = (FontableTextView) findViewById(R.id.lblDesc);
        _lineDesc = (RelativeLayout) findViewById(R.id.lineDesc);
        
        // Handler level
        _lineDesc.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                btnEnterTextPressed();
            }
        });

        _imgPublic = (ImageView) findViewById(R.id.imgPublic);
        _linePublic = (RelativeLayout) findViewById(R.id.linePublic);
        _linePublic.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                btnSwitchPublicPressed();
            }
        });

        _btnShareInstagram = (Button) findViewById(R.id.btnShareInstagram);
        _btnShareInstagram.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                btnShareOnInstagramPressed();
            }
        });
        _btnShareTwitter = (Button) findViewById(R.id.btnShareTwitter);
        _btnShareTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                btnShareOnTwitterPressed();
            }
        });
        _btnShareFB = (Button) findViewById(R.id.btnShareFB);
        _btnShareFB.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                btnShareOnFacebookPressed();
            }
        });
        _lineDelete = (RelativeLayout) findViewById(R.id.lineDelete);
        _btnDelete = (FontableButton) findViewById(R.id.btnDelete);
        _btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                btnDeletePressed();
            }
        });

        _btnCancel = (Button) findViewById(R.id.btnCancel);
        _btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                btnCancelPressed();
            }
        });
        _btnAddMemo = (FontableButton) findViewById(R.id.btnAddMemo);
        _btnAddMemo.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                btnAddMemoPressed();
            }
        });
        _btnLocation = (RelativeLayout) findViewById(R.id.btnLocation);
        _btnLocation.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
                btnLocationPressed();
            }
        });

        // cat buttons
        _viewCat1 = (RelativeLayout) findViewById(R.id.viewCat1);
        _viewCat2 = (RelativeLayout) findViewById(R.id.viewCat2);
        _viewCat3 = (RelativeLayout) findViewById(R.id.viewCat3);
        _viewCat4 = (RelativeLayout) findViewById(R.id.viewCat4);
        _viewCat5 = (RelativeLayout) findViewById(R.id.viewCat5);
        _viewCat6 = (RelativeLayout) findViewById(R.id.viewCat6);

        // Six equal square buttons share the screen width minus the extra margins. For example,
        // with a totalWidth of 1020 px, each diameter is 170 px.
        int width = getResources().getDisplayMetrics().widthPixels;
        // extra margins
        int totalWidth = width - Splash.CalcReal(22);
        // width of a square button
        int diameter = totalWidth/6;
        
        _btnCat1 = CategoryButton.createButton(this, _viewCat1, diameter);
        _btnCat2 = CategoryButton.createButton(this, _viewCat2, diameter);
        _btnCat3 = CategoryButton.createButton(this, _viewCat3, diameter);
        _btnCat4 = CategoryButton.createButton(this, _viewCat4, diameter);
        _btnCat5 = CategoryButton.createButton(this, _viewCat5, diameter);
        _btnCat6 = CategoryButton.createButton(this, _viewCat6, diameter);

        // Handler
        _viewCat1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCatPressed(0);
            }
        });
        _viewCat2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCatPressed(1);
            }
        });
        _viewCat3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCatPressed(2);
            }
        });
        _viewCat4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCatPressed(3);
            }
        });
        _viewCat5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCatPressed(4);
            }
        });
        _viewCat6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnCatPressed(5);
            }
        });

        _actInd.TurnActIndOff();

    }

    //######################################################################################
    //                              Categories
    //######################################################################################
    private boolean isCatActive(int catIndex)
    {
        // A category is usable only when its Status is 1. Indexes past the list, such as an unused
        // slot when fewer than six categories exist, count as inactive.
        boolean bRetVal = false;

        if(catIndex < _mLocalCategories.size()) {
            JSONObject rec = _mLocalCategories.get(catIndex);
            int nStatus = Utils.GetIntFromDict(rec, "Status", 0);

            bRetVal = (nStatus==1);
        }

        return bRetVal;
    }

    private boolean isCatSelected(int catIndex)
    {
        // Reads the isSelected flag added by InitCats. Indexes outside the list read as not
        // selected.
        boolean bRetVal = false;

        if(catIndex < _mLocalCategories.size()) {
            JSONObject rec = _mLocalCategories.get(catIndex);
            bRetVal = Utils.GetBoolFromDict(rec, "isSelected", false);
        }

        return bRetVal;
    }

    private void setCatSelected(boolean bSelected, int catIndex)
    {
        // Out-of-range indexes are ignored. A JSONException from put is swallowed.
        if(catIndex < _mLocalCategories.size()) {

            try {
                JSONObject rec = _mLocalCategories.get(catIndex);
                rec.put("isSelected", bSelected);
            }
            catch(JSONException e){};

        }
    }

    private void setAllCatsOn()
    {
        // Marks every category selected, including inactive ones. areAllCategorisOn ignores
        // inactive ones anyway.
        int nCount = _mLocalCategories.size();

        for(int i=0; i<nCount; i++) {
            setCatSelected(true, i);
        }
    }

    private void setSingleCatOn(int onlyCat)
    {
        // Leaves exactly one index selected. An index outside the list leaves none selected.
        int nCount = _mLocalCategories.size();

        for(int i=0; i<nCount; i++) {
            setCatSelected((i==onlyCat), i);
        }
    }

    private String getCategoriesField()
    {
        String sCategories = "";

        if(areAllCategorisOn())
        {
            // all cats
            sCategories = "";
        }
        else
        {
            // go over all cats if code is ok and if activ - add it to the list
            int nCount = _mLocalCategories.size();

            for(int i=0; i<nCount; i++) {
                if(isCatSelected(i)) {
                    JSONObject rec = _mLocalCategories.get(i);
                    int nStatus = Utils.GetIntFromDict(rec, "Status", 0);
                    if (nStatus == 1) {
                        int nCode = Utils.GetIntFromDict(rec, "Code", 0);

                        if (sCategories.length() > 0) {
                            sCategories += ("," + nCode);
                        } else {
                            sCategories += nCode;
                        }
                    }
                }
            }
        }

        return sCategories;
    }

    private boolean areAllCategorisOn()
    {
        // Inactive categories (Status other than 1) do not count. An empty category list, or one
        // with no active entries, returns true.
        boolean bRetVal = true;

        // go over all cats and if at least 1 not selected - return false
        int nCount = _mLocalCategories.size();

        for(int i=0; i<nCount; i++)
        {
            JSONObject rec = _mLocalCategories.get(i);
            int nStatus = Utils.GetIntFromDict(rec, "Status", 0);
            if(nStatus == 1)
            {
                if(!Utils.GetBoolFromDict(rec, "isSelected", false)) {
                    bRetVal = false;
                    break;
                }
            }
        }

        return bRetVal;
    }

    private boolean areAllCategorisOff()
    {
        boolean bRetVal = true;

        // go over all cats and if at least 1 selected - return false
        int nCount = _mLocalCategories.size();

        for(int i=0; i<nCount; i++)
        {
            JSONObject rec = _mLocalCategories.get(i);
            int nStatus = Utils.GetIntFromDict(rec, "Status", 0);
            if(nStatus == 1)
            {
                if(Utils.GetBoolFromDict(rec, "isSelected", false)) {
                    bRetVal = false;
                    break;
                }
            }
        }

        return bRetVal;
    }

    private void InitCats()
    {
        // Each global category is copied through a toString round trip, so adding isSelected never
        // changes MyApplication.mArrCategories. In create mode nothing starts selected. Otherwise
        // a category is selected when its Code matches, ignoring case, any ID in the edited memo.
        try {
            _mLocalCategories = new ArrayList<>();
            // prepare local categories that will be used to data-source category buttons
            int nCount = MyApplication.mArrCategories.size();
            for (int i = 0; i < nCount; i++) {
                JSONObject newCat = new JSONObject(MyApplication.mArrCategories.get(i).toString());

                // decide if this category should be marked as selected
                boolean bSelected = false;

                // check if this cat was preselected
                if(_mCalledFor != ADD_MEMO_CALLED_FOR_CREATE_MEMO)
                {
                    String sCode = Utils.GetStringFromDict(newCat, "Code");
                    int nCnt2 = _mEditedMemo.arrCategoryIDs.length();
                    for(int j=0; j<nCnt2; j++) {
                        String s = _mEditedMemo.arrCategoryIDs.getString(j);
                        if (s.equalsIgnoreCase(sCode)) {
                            bSelected = true;
                            break;
                        }
                    }
                }

                newCat.put("isSelected", bSelected);

                _mLocalCategories.add(newCat);
            }
        }
        catch(JSONException e) {};

    }

    private void UpdateCats()
    {
        // Slot i passes i when selected and 99 when not, plus CAT_SELECTED_NONE. Null checks cover
        // buttons that were not created.
        int nSelectedIndex1 = isCatSelected(0)?0:99;
        if(_btnCat1!=null) {
            _btnCat1.UpdateCatButton(0, nSelectedIndex1, CAT_SELECTED_NONE);
        }

        int nSelectedIndex2 = isCatSelected(1)?1:99;
        if(_btnCat2!=null) {
            _btnCat2.UpdateCatButton(1, nSelectedIndex2, CAT_SELECTED_NONE);
        }

        int nSelectedIndex3 = isCatSelected(2)?2:99;
        if(_btnCat3!=null) {
            _btnCat3.UpdateCatButton(2, nSelectedIndex3, CAT_SELECTED_NONE);
        }

        int nSelectedIndex4 = isCatSelected(3)?3:99;
        if(_btnCat4!=null) {
            _btnCat4.UpdateCatButton(3, nSelectedIndex4, CAT_SELECTED_NONE);
        }

        int nSelectedIndex5 = isCatSelected(4)?4:99;
        if(_btnCat5!=null) {
            _btnCat5.UpdateCatButton(4, nSelectedIndex5, CAT_SELECTED_NONE);
        }

        int nSelectedIndex6 = isCatSelected(5)?5:99;
        if(_btnCat6!=null) {
            _btnCat6.UpdateCatButton(5, nSelectedIndex6, CAT_SELECTED_NONE);
        }

    }

    private boolean HandlePressOnCat(int catIndex)
    {
        // When every active category is on, a press keeps only the pressed one. Otherwise the
        // press toggles it, and if that makes every active one on, all are set on. Example with
        // active A, B, C all on: pressing B gives only B; pressing A gives A and B; pressing C
        // makes all on again.
        boolean bRetVal = true;

        // An inactive category shows the coming-soon alert and returns false, so btnCatPressed
        // skips the redraw and the memo's categories stay as they were.
        if(!isCatActive(catIndex))
        {
            // not active category
            bRetVal = false;

            Utils.ShowAlert(this, getString(R.string.coming_soon), getString(R.string.ok), POPUP_REQUEST_NOP);
        }
        else
        {
            if(areAllCategorisOn())
            {
                // very first time cat is pressed we switch TO THIS CAT ONLY
                setSingleCatOn(catIndex);
            }
            else
            {
                // 1) toggle clicked cat
                setCatSelected(!isCatSelected(catIndex), catIndex);

                // if all categories gone on, turn on all categories
                if(areAllCategorisOn()) {
                    setAllCatsOn();
                }
            }

            // update edited memo
            UpdateEditedmemoCats();
        }

        return bRetVal;
    }

    private void UpdateEditedmemoCats()
    {
        // Rebuilds the memo's category list from scratch as the Code strings of the selected,
        // active categories in list order. If none are selected the array ends empty, and
        // tryToCreateMemo then refuses with please_select_category.
        boolean bSelected;
        JSONObject rec;

        // clear array and add selected cats
        _mEditedMemo.arrCategoryIDs = new JSONArray();

        int nCount = _mLocalCategories.size();

        for(int i=0; i<nCount; i++) {
            rec = _mLocalCategories.get(i);
            bSelected = Utils.GetBoolFromDict(rec, "isSelected", false);

            if(bSelected) {
                int nStatus = Utils.GetIntFromDict(rec, "Status", -1);
                if(nStatus==1) {
                    String sCode = Utils.GetStringFromDict(rec, "Code");
                    _mEditedMemo.arrCategoryIDs.put(sCode);
                }
            }
        }

    }

    //#########################################################################################
    //                          Event Handlers
    //#########################################################################################
    // button handlers
    private void btnCatPressed(int catIndex)
    {
        // Redraws the buttons only after a press that changed the selection.
        if(!HandlePressOnCat(catIndex))
        {
            return;
        }

        UpdateCats();
    }

    private void openDescriptionViewForMode(int nMode)
    {
        // update current screen mode
        _mScreenMode = nMode;

        // Default mode returns early, so _viewPopup stays GONE. The edit modes break out of the
        // switch and reach the final line that shows the popup.
        switch(_mScreenMode)
        {
            case SCREEN_MODE_DEFAULT:

                // update add button
                _btnAddMemo.setEnabled(true);
                _btnAddMemo.setVisibility(View.VISIBLE);
                switch(_mCalledFor)
                {
                    case ADD_MEMO_CALLED_FOR_CREATE_MEMO:
                        _btnAddMemo.setText("ADD MEMO");
                        break;
                    case ADD_MEMO_CALLED_FOR_UPDATE_MEMO:
                        _btnAddMemo.setText("UPDATE");
                        break;
                    case ADD_MEMO_CALLED_FOR_DUPLICATE_MEMO:
                        _btnAddMemo.setText("ADD MEMO");
                        break;
                }

                // hide location button
                _btnLocation.setVisibility(View.GONE);

                // hide the keyboard
                Utils.takeKeyboardDown(this, _txtSearch);

                // remove last screen
                _viewPopup.setVisibility(View.GONE);
                _viewSep.setVisibility(View.VISIBLE);
                _lblTitle.setText("");

                // left button
                _btnCancel.setBackgroundResource(R.mipmap.close1);
                return;

            // The description editor starts from the memo's current text. The SET button
            // (btnAddMemoPressed) stores it, and back (btnCancelPressed) leaves without storing.
            case SCREEN_MODE_EDIT_DESC:
                // update add button
                _btnAddMemo.setEnabled(true);
                _btnAddMemo.setVisibility(View.VISIBLE);
                _btnAddMemo.setText("SET");

                // hide location button
                _btnLocation.setVisibility(View.GONE);

                // set text for desc field
                _txtDescription.setText(_mEditedMemo.desc);
                _txtDescription.setVisibility(View.VISIBLE);

                // activate desc component
                Utils.takeKeyboardUp(this, _txtDescription);

                // remove search area
                _txtSearch.setVisibility(View.GONE);
                _lstSearch.setVisibility(View.GONE);
                _viewSearch.setVisibility(View.GONE);
                _viewSep.setVisibility(View.VISIBLE);
                _lblTitle.setText("");

                // left button
                _btnCancel.setBackgroundResource(R.mipmap.back_small);

                break;

            // The Add button is hidden in search modes. Only picking a result returns to default
            // mode, where the button comes back. The old results are cleared and an empty list is
            // drawn until the delayed search answers.
            case SCREEN_MODE_EDIT_NAME:

                // disable Update button (if business name was added - will be enabled)
                _btnAddMemo.setEnabled(false);
                _btnAddMemo.setVisibility(View.GONE);

                // remove desc field
                _txtDescription.setVisibility(View.GONE);

                // show location button
                _btnLocation.setVisibility(View.VISIBLE);

                // prepare search area
                // remove search prev results and set keyboard
                _mAutoCompleteResults.clear();
                _txtSearch.setText("");
                _txtSearch.setHint(R.string.add_memo_tip_1);
                _txtSearch.setVisibility(View.VISIBLE);
                Utils.takeKeyboardUp(this, _txtSearch);
                _viewSearch.setVisibility(View.VISIBLE);
                _lstSearch.setVisibility(View.VISIBLE);

                // update list with no contents
                UpdateSearchList();

                // remove sep
                _viewSep.setVisibility(View.GONE);

                // update label
                _lblTitle.setText(getString(R.string.business_name));

                // left button from cancel to back
                _btnCancel.setBackgroundResource(R.mipmap.back_small);

                break;

            // Mirrors the name mode with the address hint and title. The search text is cleared
            // here too, so the next search runs with an empty query.
            case SCREEN_MODE_EDIT_ADDR:

                // disable Update button (if business name was added - will be enabled)
                _btnAddMemo.setEnabled(false);
                _btnAddMemo.setVisibility(View.GONE);

                // remove desc field
                _txtDescription.setVisibility(View.GONE);

                // show location button
                _btnLocation.setVisibility(View.VISIBLE);

                // prepare search area
                _mAutoCompleteResults.clear();
                _txtSearch.setHint(R.string.add_memo_tip_2);
                _txtSearch.setText("");
                _txtSearch.setVisibility(View.VISIBLE);
                Utils.takeKeyboardUp(this, _txtSearch);
                _viewSearch.setVisibility(View.VISIBLE);
                _lstSearch.setVisibility(View.VISIBLE);

                // update list with no contents
                UpdateSearchList();

                _viewSep.setVisibility(View.GONE);

                // update label
                _lblTitle.setText(getString(R.string.address));

                // left button from cancel to back
                _btnCancel.setBackgroundResource(R.mipmap.back_small);

                break;
        }

        // show popup controllers
        _viewPopup.setVisibility(View.VISIBLE);

    }

    private void btnAddMemoPressed()
    {
        // In default mode the button saves, choosing create or update from _mCalledFor. In
        // description mode it stores the typed text. Any other mode just redraws and returns to
        // default.
        switch(_mScreenMode)
        {
            case SCREEN_MODE_DEFAULT:
                // we need to decide if we were called
                // for create/update/duplicate
                switch(_mCalledFor)
                {
                    case ADD_MEMO_CALLED_FOR_CREATE_MEMO:
                        tryToCreateMemo();
                        break;

                    case ADD_MEMO_CALLED_FOR_UPDATE_MEMO:
                        tryToUpdateMemo();
                        break;

                    case ADD_MEMO_CALLED_FOR_DUPLICATE_MEMO:
                        tryToCreateMemo();
                        break;
                }

                // get out from here
                return;

            // Only this mode copies editor text into the memo. Leaving by cancel skips this step,
            // which discards the edit.
            case SCREEN_MODE_EDIT_DESC:
                // handle the desc
                String sDesc = _txtDescription.getText().toString();
                _mEditedMemo.desc = sDesc;
                break;


            default:
                break;

        }

        // update view
        UpdateAddMemoList(false);

        // switch to mode 0
        openDescriptionViewForMode(SCREEN_MODE_DEFAULT);
    }

    private void btnCancelPressed()
    {
        // In default mode, leaving tells ShowMemo that nothing changed, reports the unsaved memo,
        // and finishes with RESULT_CANCELED. In every edit mode it only returns to default mode.
        switch(_mScreenMode)
        {
            case SCREEN_MODE_DEFAULT:
                // undo any change that we did to image right now
                if(_mShowMemoVC != null) {
                    _mShowMemoVC.notifyMemoChanged(false, false, false, false, false, null);
                }
                Audit.AuditReportMemoAction(this, "Unsaved Memo", _mEditedMemo.baseMemoID, Audit.timePassed());
                // get out
                setResult(RESULT_CANCELED);
                finish();
                break;

            case SCREEN_MODE_EDIT_DESC:
                // go back, discarding any change
                openDescriptionViewForMode(SCREEN_MODE_DEFAULT);
                break;

            case SCREEN_MODE_EDIT_NAME:
                openDescriptionViewForMode(SCREEN_MODE_DEFAULT);
                break;
            case SCREEN_MODE_EDIT_ADDR:
                openDescriptionViewForMode(SCREEN_MODE_DEFAULT);
                break;

            default:
                break;
        }
    }

    private void btnClearSearchPressed()
    {
        // remove any text from search box
        _txtSearch.setText("");

        // remove ind if exists
        _actInd.TurnActIndOff();

        // Passing "" makes the search run with an empty query, which doGoogleAPISearchFor turns
        // into a current-place lookup. This call also replaces the 1000 ms null-text timer that
        // setText("") just started through the TextWatcher.
        triggerAutoCompleteSearchAfterDelay(1000, "");
    }

    private void btnNameOfBusinessPressed()
    {
        // Only a new memo can change its business. The row's click handler checks the same
        // condition.
        if(_mCalledFor != ADD_MEMO_CALLED_FOR_CREATE_MEMO)
        {
            // allow to reach here only if we were called to create new memo
            return;
        }

        // The search opens only from default mode. After 500 ms it runs with the empty box, which
        // lists nearby places.
        if(_mScreenMode == SCREEN_MODE_DEFAULT)
        {
            openDescriptionViewForMode(SCREEN_MODE_EDIT_NAME);

            // set timer to fetch results (will be called in half a second)
            triggerAutoCompleteSearchAfterDelay(500, null);
        }
    }

    private void btnAddressOfBusinessPressed()
    {
        // Unlike the name row, this opens from any screen mode. The delayed search starts with an
        // empty box.
        if (_mCalledFor != ADD_MEMO_CALLED_FOR_CREATE_MEMO) {
            // allow to reach here only if we were called to create new memo
            return;
        }
        openDescriptionViewForMode(SCREEN_MODE_EDIT_ADDR);

        // set timer to fetch results (will be called in half a second)
        triggerAutoCompleteSearchAfterDelay(500, null);
    }

    private void btnEnterTextPressed()
    {
        openDescriptionViewForMode(SCREEN_MODE_EDIT_DESC);

    }

    private void btnSwitchPublicPressed()
    {
        // Toggles privacy on the edited memo only. The server sees it on save as memoIsPrivate "1"
        // or "0".
        _mEditedMemo.isPrivate = !_mEditedMemo.isPrivate;
        UpdatePublicLine();
    }

    private void btnShareOnInstagramPressed()
    {
        // Turning Instagram sharing on needs storage write permission, because ShareToInstagram
        // writes a PNG file. If permission is missing, the request starts and
        // onRequestPermissionsResult calls this method again after a grant.
        boolean bShareOnInstagram = Prefs.getBooleanPref(this, "kPref_TempShareOnInstagram", true);
        if(!bShareOnInstagram) {
            if(!checkPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", MY_PERMISSIONS_REQUEST_ENABLE_INSTAGRAM))
            {
                //permission req started
                return;
            }
        }
        bShareOnInstagram = !bShareOnInstagram;
        Prefs.setBooleanPref(this, "kPref_TempShareOnInstagram", bShareOnInstagram);

        // when not called from an existing memo screen also toggle the default for Instagram
        if(_mShowMemoVC == null)
        {
            // When opened from the main screen, the saved default is flipped too, so the next new
            // memo starts with the same choice.
            Prefs.setBooleanPref(this, "kPref_ShareOnInstagram", !Prefs.getBooleanPref(this, "kPref_ShareOnInstagram", false));
        }

        // update share line
        UpdateShareLine();
    }

    private void btnShareOnTwitterPressed()
    {
        // Same flow as Instagram: turning it on may first request storage write permission, and
        // the grant reenters this method.
        boolean bShareOnTwitter = Prefs.getBooleanPref(this, "kPref_TempShareOnTwitter", true);
        if(!bShareOnTwitter) {
            if(!checkPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", MY_PERMISSIONS_REQUEST_ENABLE_TWITTER))
            {
                //permission req started
                return;
            }
        }
        bShareOnTwitter = !bShareOnTwitter;
        Prefs.setBooleanPref(this, "kPref_TempShareOnTwitter", bShareOnTwitter);

        // when not called from an existing memo screen also toggle the default for Twitter
        if(_mShowMemoVC == null)
        {
            Prefs.setBooleanPref(this, "kPref_ShareOnTwitter", !Prefs.getBooleanPref(this, "kPref_ShareOnTwitter", false));
        }

        // update share line
        UpdateShareLine();
    }

    private void btnShareOnFacebookPressed()
    {
        // Facebook needs no file, so there is no permission check. The temporary flag flips, and
        // the saved default flips as well when opened from the main screen.
        Prefs.setBooleanPref(this, "kPref_TempShareOnFacebook", !Prefs.getBooleanPref(this, "kPref_TempShareOnFacebook", true));

        // when not called from an existing memo screen also toggle the default for FB
        if(_mShowMemoVC == null)
        {
            Prefs.setBooleanPref(this, "kPref_ShareOnFacebook", !Prefs.getBooleanPref(this, "kPref_ShareOnFacebook", true));
        }

        // update share line
        UpdateShareLine();
    }

    private void btnDeletePressed()
    {
        // The delete itself waits for the POPUP_ASK_ABOUT_DELETE answer in onActivityResult.
        Utils.ShowQuestion(this, getString(R.string.ask_about_delete), POPUP_ASK_ABOUT_DELETE);
    }

    private void btnLocationPressed()
    {
        // toggle location state
        if(Prefs.getBooleanPref(this, "kPref_UseLocation", false))
        {
            // GPS were turned on - switch off
            Prefs.setBooleanPref(this, "kPref_UseLocation", false);
            // Turning location off stops GPS and reruns the search at once. The search then has no
            // bounds, because bounds need an active GPS.
            GPSManager.stopGPS(this);

            // update search query
            triggerAutoCompleteSearchAfterDelay(100, null);
        }
        else
        {
            // GPS were turned off - trying to turn on
            GPSManager.TryToTurnGPSOn(this, false, MY_PERMISSIONS_REQUEST_LOCATION, POPUP_REQUEST_EXPLAIN_GPS_PERMISSIONS, POPUP_REQUEST_GPS_ENABLE);
        }

        // Redraws the icon right away. The on path may finish later through the permission and
        // GPS-enable popups, which call UpdateGPS again.
        UpdateGPS();
    }

    private void btnSelectImagePressed() {
        ArrayList<String> titles = new ArrayList<>();
        titles.add(getString(R.string.camera));
        titles.add(getString(R.string.album));

        // The chosen index comes back through onActivityResult with APP_REQUEST_CAMERA_OR_ALBUM
        // and is read in resultOfCameraOrAlbum.
        Utils.ShowPopupMenu(this, getString(R.string.select_source), titles, APP_REQUEST_CAMERA_OR_ALBUM);
        return;
    }
    private void resultOfCameraOrAlbum(Intent data)
    {
    	// The popup's answer sits in the "value" extra: 0 is camera, 1 is album.
    	int nSelectedItem = data.getIntExtra("value", 0);
    	
        if(nSelectedItem == 0)  // Camera
        {
        	StartCamera();
        }
        
        if(nSelectedItem == 1)  // from Album
        {
            // The album pick returns with APP_REQUEST_SELECT_FROM_ALBUM and goes to
            // handleSelectedImage.
            startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), APP_REQUEST_SELECT_FROM_ALBUM);
        }
        
    }

    private void handleSelectedImage(Intent data) {
        // Album picks carry the image URI in the result. Camera captures written to EXTRA_OUTPUT
        // may come back without data, so the "file:" path from createImageFile is used instead.
        Uri imageUri = null;
        if(data != null && data.getData() != null)
        {
        	imageUri = data.getData();
        }

        // in some cases we get null so using this
        if(imageUri == null) {
            imageUri = Uri.parse(mCurrentPhotoPath);
        }
        if(imageUri != null)
        {
            // check for image rotation - will be needed later
            mSelectedImageRotation = getRotation(this, imageUri);

            // try to perform crop after selection
            if(!performCrop(imageUri))
            {
                // This runs only when no crop activity could start. The picture is then decoded
                // and saved uncropped. A read failure leaves the memo's image unchanged.
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    SaveImage(bitmap);

                }
                catch (IOException e)
                {
                }
            }
        }

    }

    private static Bitmap rotateImage(Bitmap source, int angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
        source.recycle();
        return rotatedBitmap;
    }


    private static int getRotation(Context context, Uri imageUri)
    {
        int rotation=0;

        ContentResolver content = context.getContentResolver();

        Cursor mediaCursor = content.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION, MediaStore.Images.ImageColumns.DATE_ADDED},
                null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " desc");

        if (mediaCursor != null && (mediaCursor.getCount() != 0) && mediaCursor.moveToNext()) {
            rotation = mediaCursor.getInt(0);

        }
        if (mediaCursor != null) {
            mediaCursor.close();
        }

        return rotation;
    }


    private Bitmap rotateImageIfRequired(Bitmap img) throws IOException
    {
        // check if we need to rotate this image
        mSelectedImageRotation = 0;
        switch (mSelectedImageRotation) {
            case 90:
                return rotateImage(img, 90);
            case 180:
                return rotateImage(img, 180);
            case 270:
                return rotateImage(img, 270);

            default:
                return img;
        }
    }

    // cropping
    private boolean performCrop(Uri picUri){
        // The crop library finishes in onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        // The result has a fixed 308:200 aspect ratio and is requested at 256x256. False means the
        // crop screen could not start, and the caller then saves the picture directly.
        try {

            CropImage.activity(picUri)
                    .setAspectRatio(308,200)
                    .setFixAspectRatio(true)
                    .setAllowRotation(false)
                    .setAllowFlipping(false)
                    .setRequestedSize(256, 256)
                    .start(this);
        }
        catch(ActivityNotFoundException anfe)
        {
            return false;
        }
        return true;
    }

    /**
     * Holds a "file:" path, so Uri.parse in handleSelectedImage yields a file URI. It is saved in
     * onSaveInstanceState.
     */
    private String mCurrentPhotoPath = null;
    
    private File createImageFile() throws IOException {
    	// A fixed file name, so each capture overwrites the previous one.
    	File image = new File(Utils.getSavePath().getAbsolutePath()+"/cam_capture.jpg");
    	mCurrentPhotoPath = "file:" + image.getAbsolutePath();
    	return image;
    }
    
    private void StartCamera()
    {
        // Each missing permission starts its own request and stops here. Each grant calls
        // StartCamera again, which then asks for the next one. Example: read granted, write
        // missing, so write is requested; after the grant the camera permission is checked next.
        if (checkPermission(this, "android.permission.READ_EXTERNAL_STORAGE", MY_PERMISSIONS_REQUEST_CAMERA) &&
                checkPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", MY_PERMISSIONS_REQUEST_CAMERA) &&
                checkPermission(this, "android.permission.CAMERA", MY_PERMISSIONS_REQUEST_CAMERA))
        {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // FileProvider.getUriForFile needs an authority declared for this app. The camera
                // app gets that content URI as EXTRA_OUTPUT instead of a file path.
                photoFile.setReadable(true, false);
                Uri photoURIinternal = FileProvider.getUriForFile(this, "com.lansavex.android.provider",photoFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURIinternal);
                startActivityForResult(takePictureIntent, APP_REQUEST_TAKE_PHOTO);
            }
        }
      
    }

    public static boolean checkPermission(final Context context, final String permission, final int requestCode)
    {
        // Returns true when the permission is held, or on systems before Android M where
        // install-time grants apply. Otherwise it starts a request, with an explanation dialog
        // first when the platform asks for one, and returns false. The answer arrives in
        // onRequestPermissionsResult under requestCode. The context must be an Activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle("Permission necessary");
                    alertBuilder.setMessage("External storage permission is necessary");
                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);

                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                } else {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
                }
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }



    private void SaveImage(Bitmap bigImg)
    {
        // The image is kept on the memo as a base64 string, which the create or update call sends
        // as memoImage. The cached file for this memo, named baseMemoID(creatorID), is removed so
        // the older cached picture is not shown in place of the new one.
        String sMemoImage = Utils.encodeBase64FromImage(bigImg);

        String sFileName = _mEditedMemo.baseMemoID + "(" + _mEditedMemo.memoCreatorID + ")";

        Utils.removeImageFromCache(sFileName);

        _mEditedMemo.image = sMemoImage;

        Utils.SetRoundImage(this, _img,bigImg, R.mipmap.no_image_add_memo);
    }

    //#########################################################################################
    //                          Auto Complete
    //#########################################################################################
    
    //######################      Search Text with Timer      ####################################
    private long mAutoCompleteSearchTimerStartTime = 0;
    /**
     * A debounce timer. A nonzero start time means a search is pending, and
     * mAutoCompleteSearchText holds the text it will use (null means read the box).
     */
    private Handler mAutoCompleteSearchTimerHandler = new Handler();
    private String mAutoCompleteSearchText = null;

    private void StopAutoCompleteSearchTimer()
    {
        // Cancels only when a search is pending. Clearing the start time also makes a callback
        // that is already queued do nothing.
        if(mAutoCompleteSearchTimerStartTime != 0)
        {
            mAutoCompleteSearchTimerHandler.removeCallbacks(mAutoCompleteSearchTimerTask);
            mAutoCompleteSearchTimerStartTime = 0;
        }
    }

    private void StartAutoCompleteSearchTimer(long dTimeMs, String sSearchText)
    {
        // Does nothing while a search is pending, so callers restart through
        // triggerAutoCompleteSearchAfterDelay, which stops the timer first.
        if(mAutoCompleteSearchTimerStartTime == 0)
        {
            mAutoCompleteSearchText = sSearchText;
            mAutoCompleteSearchTimerStartTime = System.currentTimeMillis();
            mAutoCompleteSearchTimerHandler.removeCallbacks(mAutoCompleteSearchTimerTask);
            mAutoCompleteSearchTimerHandler.postDelayed(mAutoCompleteSearchTimerTask, dTimeMs);
        }
    }

    /**
     * Clears the pending state before searching, so a trigger made during the search starts a new
     * timer instead of being dropped.
     */
    private Runnable mAutoCompleteSearchTimerTask = new Runnable() {
        public void run() {
            if(mAutoCompleteSearchTimerStartTime!=0)
            {
                mAutoCompleteSearchTimerHandler.removeCallbacks(mAutoCompleteSearchTimerTask);
                mAutoCompleteSearchTimerStartTime = 0;

                // search for results
                doAutoCompleteSearch(mAutoCompleteSearchText);
            }
        }
    };

    private void triggerAutoCompleteSearchAfterDelay(long dTimeMs, String sSearchText)
    {
        // Stop followed by start means each call pushes the search back by the full delay. For
        // example, calls at 0 ms and 400 ms with 1000 ms delays give one search at 1400 ms.
        StopAutoCompleteSearchTimer();
        StartAutoCompleteSearchTimer(dTimeMs, sSearchText);
    }

    private void doAutoCompleteSearch(String sSearchText)
    {
        // The mode is read when the timer fires, so a search started in name mode runs as an
        // address search if the user has switched to address mode. In default mode neither branch
        // runs.
        String sSrchTxt = sSearchText;

        if(sSearchText == null)
        {
            // search text was not provided - get txt from controller
            sSrchTxt = _txtSearch.getText().toString();
        }

        DLog.MyLogI("dbg: ### AddMemo, search: " + sSrchTxt);

        if(_mScreenMode == SCREEN_MODE_EDIT_NAME) {
            tryPlacesSearch(sSrchTxt);
        }

        if(_mScreenMode == SCREEN_MODE_EDIT_ADDR) {
            tryAddressSearch(sSrchTxt);
        }
    }

    private void tryPlacesSearch(String sSearch)
    {
        // Business searches use the establishment filter and store the id under "placeID". This
        // difference drives the row layout and the tap handling.
        doGoogleAPISearchFor(sSearch, true);
    }

    private void tryAddressSearch(String sSearch)
    {
        // Address searches use the address filter and store the id under "addressID", which
        // HandlePressedRec routes to the address-id check.
        doGoogleAPISearchFor(sSearch, false);
    }

    private void doGoogleAPISearchFor(String sSearch, final boolean bPlaces)
    {
        // The current-place search (empty query) needs fine-location permission. Without it that
        // search doesn't run and the list keeps its earlier content; typed searches run unbiased.
        if (sSearch.length() == 0 && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The Places task listeners run after this method returns, so they update the screen
        // through memoSelf.
        final AddMemo memoSelf = this;
        // Construct a PlacesClient
        final PlacesClient placesClient = Places.createClient(this);

        // An empty query asks for places near the device. Each result keeps only its name as
        // primaryText and its id as placeID. The address is fetched later, row by row, by
        // QueryDetailsForRecIfNeeded.
        if(sSearch.length() == 0)
        {
            _actInd.TurnActIndOn();

            // call place detector
            // Specify the fields to return.
            final List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME);

            // Use the builder to create a FindCurrentPlaceRequest.
            FindCurrentPlaceRequest request =
                    FindCurrentPlaceRequest.builder(placeFields).build();

            Task<FindCurrentPlaceResponse> placeResponse = placesClient.findCurrentPlace(request);
            placeResponse.addOnCompleteListener (task -> {
                // Results are cleared only when the answer arrives, so the old list stays visible
                // while the lookup runs.
                memoSelf._mAutoCompleteResults.clear();

                if (task.isSuccessful()){
                    FindCurrentPlaceResponse response = task.getResult();
                    for (PlaceLikelihood placeLikelihood : response.getPlaceLikelihoods()) {
                        JSONObject rec= new JSONObject();
                        try {
                            rec.put("primaryText", placeLikelihood.getPlace().getName());
                            rec.put("placeID", placeLikelihood.getPlace().getId());

                            memoSelf._mAutoCompleteResults.add(rec);
                        }catch(JSONException e){}
                    }

                    // remove ind
                    memoSelf._actInd.TurnActIndOff();

                    // update list
                    memoSelf.UpdateSearchList();

                } else {
                    // On failure the list is redrawn with whatever the clear above left, which is
                    // an empty list.
                    memoSelf._actInd.TurnActIndOff();
                    Exception exception = task.getException();
                    if (exception instanceof ApiException) {
                        ApiException apiException = (ApiException) exception;
                        DLog.MyLogERR("Place not found: " + apiException.getStatusCode());
                    }

                    // try to show current data
                    memoSelf.UpdateSearchList();
                }
            });

            return;
        }

        // range for search
        RectangularBounds bounds = null;

        // if GPS is active and allowed to use we can send bounds for better results. if not - leave it null
        if(GPSManager.isGPSActive(this) && MyApplication.currLocationValid()) {
           // With a valid fix, the search is biased to a rectangle of latitude ±0.06 and longitude
           // ±0.128 degrees around the device. For example, latitude 40.0 gives 39.94 to 40.06.
           // Without a fix the bias stays null.
           bounds =RectangularBounds.newInstance(new LatLng(
                             MyApplication.mLocationLatitude-0.06, MyApplication.mLocationLongitude-0.128),
                            new LatLng(MyApplication.mLocationLatitude+0.06, MyApplication.mLocationLongitude+0.128));
        }

        _actInd.TurnActIndOn();
        AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();
        // Each search gets a new session token.
        TypeFilter filter = bPlaces?TypeFilter.ESTABLISHMENT:TypeFilter.ADDRESS;

        // Use the builder to create a FindAutocompletePredictionsRequest.
        FindAutocompletePredictionsRequest predictionsRequest = FindAutocompletePredictionsRequest.builder()
                .setLocationBias(bounds)
                .setTypeFilter(filter)
                .setSessionToken(token)
                .setQuery(sSearch)
                .build();


        // Each prediction becomes a record with fullText, primaryText and an id under the key for
        // the mode. Results replace the list only on success. On failure only the spinner is
        // stopped, and the old results stay.
        placesClient.findAutocompletePredictions(predictionsRequest).addOnSuccessListener((response) -> {
            memoSelf._actInd.TurnActIndOff();

            memoSelf._mAutoCompleteResults.clear();
            for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                JSONObject newPred = new JSONObject();
                Utils.SetStringParam("fullText", prediction.getFullText(null).toString(),newPred);
                Utils.SetStringParam("primaryText",prediction.getPrimaryText(null).toString(),newPred);
                if(bPlaces) {
                    Utils.SetStringParam("placeID", prediction.getPlaceId(),newPred);
                }
                else
                {
                    Utils.SetStringParam("addressID", prediction.getPlaceId(),newPred);
                }
                memoSelf._mAutoCompleteResults.add(newPred);
            }

            // last item is for the search only
            if (bPlaces && sSearch.length() > 2) {
                // For a business query longer than two characters, a last row offers the typed
                // text itself. Both of its ids are empty, so pressing it takes the "entered as
                // typed" path in HandlePressedRec. For example, "Joe" adds the row, while "Jo"
                // does not.
                JSONObject newPred = new JSONObject();
                Utils.SetStringParam( "fullText","",newPred);
                Utils.SetStringParam("primaryText",sSearch,newPred);
                Utils.SetStringParam("secondaryText",memoSelf.getString(R.string.business_name_search_tip),newPred);
                Utils.SetStringParam("placeID","",newPred);
                Utils.SetStringParam("addressID","",newPred);
                memoSelf._mAutoCompleteResults.add(newPred);
            }

            // update auto complete list
            memoSelf.UpdateSearchList();


        }).addOnFailureListener((exception) -> {
            if (exception instanceof ApiException) {
                ApiException apiException = (ApiException) exception;
                DLog.MyLogERR("Place not found: " + apiException.getStatusCode());
            }
            memoSelf._actInd.TurnActIndOff();
        });


        return;
    }

    //######################      Location       ####################################

    private void UpdateGPS()
    {
        // Four states: location wanted and GPS active shows selected; wanted but inactive shows
        // changing; not wanted but still active shows changing; neither shows off, and the button
        // is dimmed to 0.5.
        if(Prefs.getBooleanPref(this, "kPref_UseLocation", false))
        {
            // if GPS is allowed and started we will show it as on
            if(GPSManager.isGPSActive(this))
            {
                _imgLocation.setBackgroundResource(R.mipmap.location_selected);
                _btnLocation.setAlpha(1.0f);
            }
            else
            {
                // if GPS is allowed and not started - tmp error - show tmp error
                _imgLocation.setBackgroundResource(R.mipmap.location_changing);
                _btnLocation.setAlpha(1.0f);
            }
        }
        else
        {
            // GPS not allowed to use: shown as changing while still active, otherwise as off
            if(GPSManager.isGPSActive(this))
            {
                _imgLocation.setBackgroundResource(R.mipmap.location_changing);
                _btnLocation.setAlpha(1.0f);
            }
            else
            {
                _imgLocation.setBackgroundResource(R.mipmap.location_off);
                _btnLocation.setAlpha(0.5f);
            }
        }
    }

    //#################       Search Results List      ####################################
    private void UpdateSearchList()
    {
        // Posted to the UI thread so it can be called from any callback. The first call creates
        // and attaches the adapter. Later calls only notify it, because the adapter reads
        // _mAutoCompleteResults directly.
        if(_lstSearch != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mSearchListAdapter == null)
                    {
                        mSearchListAdapter = new SearchListAdapter(AddMemo.this);
                        _lstSearch.setAdapter(mSearchListAdapter);
                    }
                    else
                    {
                        // update adapter's params if needed
                        mSearchListAdapter.UpdateData();
                        mSearchListAdapter.notifyDataSetChanged();
                    }

                }
            });
        }
    }

    //######################      Share line on/off icons       #############################
    private void UpdatePublicLine()
    {
        // The icon shows public_on unless the memo is private.
        _imgPublic.setBackgroundResource(_mEditedMemo.isPrivate?R.mipmap.public_off:R.mipmap.public_on);
    }

    private void UpdateShareLine()
    {
        // The defaults here match the Init methods. A network that is on is drawn at full alpha,
        // and one that is off at 0.3.
        boolean bTmpShareOnFacebook = Prefs.getBooleanPref(this, "kPref_TempShareOnFacebook", true);
        _btnShareFB.setAlpha(bTmpShareOnFacebook?1.0f:0.3f);
        boolean bTmpShareOnTwitter = Prefs.getBooleanPref(this, "kPref_TempShareOnTwitter", false);
        _btnShareTwitter.setAlpha(bTmpShareOnTwitter?1.0f:0.3f);
        boolean bTmpShareOnInstagram = Prefs.getBooleanPref(this, "kPref_TempShareOnInstagram", false);
        _btnShareInstagram.setAlpha(bTmpShareOnInstagram?1.0f:0.3f);

    }

    private void UpdateAddMemoList(boolean bNeedLayout)
    {
        // Name and Address
        _lblBusinessName.setText(_mEditedMemo.businessName);
        // if we were called for UPDATE - business name cannot be changed
        if(_mCalledFor != ADD_MEMO_CALLED_FOR_CREATE_MEMO)
        {
            // For update and duplicate, the name and address rows are greyed, matching the click
            // handlers that ignore taps in those modes.
            _lblBusinessName.setTextColor(0xFF797979);
            _imgArrowBusinessName.setAlpha(0.3f);
        }
        else
        {
            _lblBusinessName.setTextColor(0xFF000000);
            _imgArrowBusinessName.setAlpha(1.0f);
        }

        _lblAddress.setText(_mEditedMemo.businessFullAddress);
        // if we were called for UPDATE - address cannot be changed
        if(_mCalledFor != ADD_MEMO_CALLED_FOR_CREATE_MEMO)
        {
            _lblAddress.setTextColor(0xFF797979);
            _imgArrowAddress.setAlpha(0.3f);
        }
        else
        {
            _lblAddress.setTextColor(0xFF000000);
            _imgArrowAddress.setAlpha(1.0f);
        }

        // Cats
        UpdateCats();

        // Image
        String sFileName = _mEditedMemo.baseMemoID + "(" + _mEditedMemo.memoCreatorID + ")";
        // The image string may be base64 data from SaveImage or a "GooglePlaceID:" reference.
        // Utils.ShowImage is given the same baseMemoID(creatorID) file name that SaveImage and the
        // Handle*IDForRec methods clear.
        Utils.ShowImage(this, _mEditedMemo.image, _img, sFileName, 0);
        // description
        if((_mEditedMemo.desc == null) || (_mEditedMemo.desc.length() == 0))
        {
            // default desc
            _lblDescription.setText(getString(R.string.what_made_you));
            _lblDescription.setTextColor(0xFF797979);
        }
        else
        {
            _lblDescription.setText(_mEditedMemo.desc);
            _lblDescription.setTextColor(0xFF363636);
        }

        // Line's switches
        UpdatePublicLine();
        UpdateShareLine();

        // Only the first layout pass decides the delete line, which shows in update mode alone. It
        // also fits the description label, which runs after layout so heights are known. Later
        // calls reset the label to wrap its content.
        if(bNeedLayout)
        {
            // update delete button visibility
            _lineDelete.setVisibility((_mCalledFor==ADD_MEMO_CALLED_FOR_UPDATE_MEMO)?View.VISIBLE:View.GONE);

            // layout the comment text label (after all is shown) so that the list fits into the scroll view
            _linList.post(new Runnable() {
                @Override
                public void run() {
                    int nScroll = _lstAddMemo.getHeight();
                    int nList = _linList.getHeight();
                    int nDesc = _lblDescription.getHeight();

                    DLog.MyLogD("dbg: ### l=" + nList + ", s=" + nScroll + " ###");

                    // If the list is taller than its scroll view, the description label gives up
                    // the overflow. Example: scroll 1600, list 1800, label 400 gives a label
                    // height of 200. If the label is no taller than the overflow, nothing changes.
                    if((nList) > nScroll)
                    {
                        int nHeightDiff = nList - nScroll;
                    
                        if((nDesc > nHeightDiff)) {
                            // set new height to the label
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, nDesc - nHeightDiff);
                            int padding = Splash.CalcReal(16);
                            lp.setMargins(padding, padding, padding, 0);

                            _lblDescription.setLayoutParams(lp);
                        }
                    }

                }
            });

        }
        else
        {
            // reset label height to wrap its content
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int padding = Splash.CalcReal(16);
            lp.setMargins(padding, padding, padding, 0);

            _lblDescription.setLayoutParams(lp);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook CallbackManager first, when one exists, so the share
        // dialog result reaches the callback registered in ShareToFacebook. After that the request
        // code decides what to do.
        if (AddMemo.callbackManager != null) {
            AddMemo.callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        switch (requestCode)
        {
            case APP_REQUEST_CAMERA_OR_ALBUM:
            {
                // Unlike the other cases, the popup answers below do not check resultCode in every
                // case. Only the ones that check for RESULT_OK act on a "yes".
                if (resultCode == Activity.RESULT_OK) {
                    resultOfCameraOrAlbum(data);
                }
            }
            break;
            case APP_REQUEST_SELECT_FROM_ALBUM:
            {
                if (resultCode == Activity.RESULT_OK) {
                    handleSelectedImage(data);
                }
            }
            break;
            
            // Camera and album both go through handleSelectedImage and then the crop screen.
            case APP_REQUEST_TAKE_PHOTO:
            {
                if (resultCode == Activity.RESULT_OK) {
                    handleSelectedImage(data);
                }
            }
            break;
            // The crop result is read from its URI when present, otherwise from an in-memory
            // bitmap. Only a decoded bitmap is saved.
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE: {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    Uri resultUri = result.getUri();
                    Bitmap bitmap = null;
                    if(resultUri != null) {
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                        } catch (IOException e) {
                        }
                    }
                    else
                    {
                        bitmap = result.getBitmap();
                    }

                    if(bitmap != null) {
                        SaveImage(bitmap);
                    }

                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = result.getError();
                }
            }
            break;

            // The delete request goes out only after the user confirms the question from
            // btnDeletePressed.
            case POPUP_ASK_ABOUT_DELETE:
                if(resultCode == RESULT_OK)
                {
                    tryToDeleteMemo();
                }
            break;

            // After a "yes" to the memo-already-exists question, the screen switches to editing
            // the found memo.
            case POPUP_REQUEST_ASK_UPDATE:
            {
                if(resultCode == RESULT_OK)
                {
                    btnUpdateMemoYesPressed();
                }
            }
            break;

            case POPUP_GOTO_NEXT_SHARE:
            {
                // goes on with the uploads still to do, if any, else with the next share
                PrepareNextImageForShareOrExit();
            }
            break;

            // The share popups for Instagram and Twitter need no action here.
            case POPUP_REQUEST_SHARE_ON_INSTAGRAM:
            {
                return;
            }


            case POPUP_REQUEST_SHARE_ON_TWITTER:
            {
                return;
            }

            // After the explanation popup closes, GPSManager asks for the location permission. The
            // answer comes back with MY_PERMISSIONS_REQUEST_LOCATION.
            case POPUP_REQUEST_EXPLAIN_GPS_PERMISSIONS:
            {
                GPSManager.validateGPSPermission(this, false, MY_PERMISSIONS_REQUEST_LOCATION, 0);

            }
            break;

            // GPS starts only if the user enabled it. The icon is redrawn either way.
            case POPUP_REQUEST_GPS_ENABLE:
            {
                if(resultCode==RESULT_OK)
                {
                    // start GPS now
                    GPSManager.startGPS(this);
                }
                UpdateGPS();
            }
            break;
            case POPUP_REQUEST_NOP:
            {
                // do nothing
                return;
            }
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each granted case reruns the action that asked. A cancelled request arrives with an
        // empty grantResults array and does nothing.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ENABLE_TWITTER: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    btnShareOnTwitterPressed();
                }
            }
            break;
            case MY_PERMISSIONS_REQUEST_ENABLE_INSTAGRAM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    btnShareOnInstagramPressed();
                }
            }
            break;
            // Each grant reenters StartCamera, which checks the next permission it still lacks.
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    StartCamera();
                }
            }
            break;
            // With location granted, GPSManager makes sure GPS is on and reports back. GPS starts
            // only when enabled, and the icon is redrawn in both cases.
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                        // check if GPS is ON and ask to turn on if needed and start GPS afterwards
                        GPSManager.validateGPSEnabled(this, false, POPUP_REQUEST_GPS_ENABLE, new GPSManager.onGpsListener() {
                            @Override
                            public void gpsStatus(boolean isGPSEnable) {
                                // check if user enabled GPS
                                if(isGPSEnable)
                                {
                                    GPSManager.startGPS(AddMemo.this);
                                }

                                UpdateGPS();
                            }
                        });


                }
            }
            break;
        }
    }


    //#################       OnKeyDown      ####################################


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back works like the cancel/back button, so in an edit mode it returns to default mode
        // instead of leaving. The menu key is swallowed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                btnCancelPressed();

                return true;

            case KeyEvent.KEYCODE_MENU:
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    //###################################################################
    //                  Auto complete related
    //###################################################################
    static class SearchGroupCellHolder
    {
        /**
         * Row views found for one search result.
         */
        RelativeLayout relAll;
        FontableTextView lblName;
        FontableTextView lblAddress;
        int index;
    }

    /**
     * The search list adapter has no data of its own. Count and rows come from
     * _mAutoCompleteResults, and the row layout is chosen by the current screen mode.
     */
    private class SearchListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private AddMemo mCtx;

        public SearchListAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
            mCtx = (AddMemo)context;

            UpdateData();
        }

        public void UpdateData()
        {

        }

        /**
         * The adapter reports as many rows as there are results. An empty list shows no rows.
         */
        public int getCount() {
            return _mAutoCompleteResults.size();
        }

        /**
         * Items are identified by position only. Taps use the record stored in the row tag.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            JSONObject rec = null;

            if (position < _mAutoCompleteResults.size()) {
                rec = _mAutoCompleteResults.get(position);
            }

            // A new row is inflated on every call, and convertView is not reused.
            SearchGroupCellHolder holder = new SearchGroupCellHolder();
            View rowView;
            if (_mScreenMode == SCREEN_MODE_EDIT_NAME) {
                rowView = mInflater.inflate(R.layout.list_item_business_search, null);
            }
            else
            {
                rowView = mInflater.inflate(R.layout.list_item_address_search, null);
            }

            holder.relAll = (RelativeLayout) rowView.findViewById(R.id.relAll);
            holder.lblName = (FontableTextView) rowView.findViewById(R.id.lblName);
            holder.lblAddress = (FontableTextView) rowView.findViewById(R.id.lblAddress);

            // A missing record draws an empty, disabled row.
            if (rec == null) {
                // no rec
                holder.lblName.setVisibility(View.INVISIBLE);
                holder.lblAddress.setVisibility(View.INVISIBLE);
                holder.relAll.setEnabled(false);
            } else {
                // there's a rec - set it and set button state
                holder.lblName.setVisibility((_mScreenMode == SCREEN_MODE_EDIT_NAME) ? View.VISIBLE : View.INVISIBLE);
                // Business rows show the name plus the address or tip line. Address rows hide the
                // name line and show only the address.
                holder.lblAddress.setVisibility(View.VISIBLE);
                holder.relAll.setEnabled(true);

                holder.lblName.setText(Utils.GetStringFromDict(rec, "primaryText"));
                SetAddressField(holder.lblAddress, rec, (_mScreenMode == SCREEN_MODE_EDIT_NAME));
                // The position is written into the record so a tap can find the same entry in
                // _mAutoCompleteResults through btnSearchCellPressed.
                Utils.SetNumberParam("indexInArray", position, rec);

                // The record itself rides on the row as its tag, and the click handler reads it
                // back from there.
                holder.relAll.setTag(rec);
                holder.relAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject rec = (JSONObject) v.getTag();
                        mCtx.btnSearchCellPressed(rec);
                    }
                });

            }

            return rowView;
        }
    }

    /**
     * If details must be fetched, the label is left as inflated, and the fetch callback calls this
     * method again with the filled record.
     */
    private void SetAddressField(FontableTextView lbl, JSONObject rec, boolean bIsPlace)
    {
        // fill in details for rec if needed
        if(QueryDetailsForRecIfNeeded(rec, bIsPlace, lbl))
        {
            // stop here
            return;
        }

        // Business rows show secondaryText, which is the tip line or the fetched address. Address
        // rows show fullText.
        String str = Utils.GetStringFromDict(rec, (bIsPlace)?"secondaryText":"fullText");

        // An empty line reads "(no address)".
        if(str.length()==0)
        {
            str="(no address)";
        }

        lbl.setText(str);
    }

    /**
     * Returns true when it started a details fetch, and the caller must wait. Returns false when
     * the record is already filled or has no id. When lbl is given the callback refills that row;
     * when lbl is null the callback passes the record on to HandlePressedRec.
     */
    private boolean QueryDetailsForRecIfNeeded(JSONObject rec, boolean bIsPlace, final FontableTextView lbl)
    {
        // A businessFullAddress, even an empty one, marks a record whose details were already
        // fetched. Only the fetch callback below writes it.
        if(rec.has("businessFullAddress"))
        {
            // address is already in place
            return false;
        }

        // The business id is tried first, then the address id. The typed-name row has both empty,
        // so it is never fetched.
        String sGoogleMapID = Utils.GetStringFromDict(rec, "placeID");
        if(sGoogleMapID.length() == 0)
        {
            sGoogleMapID = Utils.GetStringFromDict(rec, "addressID");
        }

        // A record without any id cannot be fetched and is shown as it is.
        if(sGoogleMapID.length()==0)
        {
            return false;
        }

        // fetch missing details from places service
        final AddMemo memoSelf = this;

        // Construct a PlacesClient
        final PlacesClient placesClient = Places.createClient(this);

        // Define a Place ID.
        final String placeId = sGoogleMapID;

        // Specify the fields to return.
        final List<Place.Field> placeFields = bIsPlace? Arrays.asList(Place.Field.LAT_LNG, Place.Field.ADDRESS, Place.Field.NAME, Place.Field.PHONE_NUMBER, Place.Field.WEBSITE_URI,
                Place.Field.ADDRESS_COMPONENTS, Place.Field.TYPES)
        :Arrays.asList(Place.Field.LAT_LNG, Place.Field.ADDRESS, Place.Field.ADDRESS_COMPONENTS, Place.Field.TYPES);

        // Construct a request object, passing the place ID and fields array.
        final FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, placeFields)
                .build();

        // The callback fills the same record object that sits in _mAutoCompleteResults, so later
        // draws and taps see the details without fetching again.
        placesClient.fetchPlace(request).addOnSuccessListener((response) -> {
            Place place = response.getPlace();
            // put lat/lon
            LatLng lLocation = place.getLatLng();
            Utils.SetDoubleParam("fLatitude", lLocation.latitude, rec);
            Utils.SetDoubleParam("fLongitude", lLocation.longitude, rec);

            String sAddress = place.getAddress();
            // A null address is stored as "", which still marks the record as fetched.
            if (sAddress == null) {
                sAddress = "";
            }

            // Address text is copied to fullText and secondaryText so either row layout shows it.
            // Writing businessFullAddress, even an empty one, also marks the record as fetched.
            try {
                rec.put("businessFullAddress", sAddress);
            }catch (JSONException e){}
            Utils.SetStringParam("fullText", sAddress,rec);
            Utils.SetStringParam("secondaryText", sAddress,rec);

            // default values
            Utils.SetStringParam("businessName", "",rec);
            // Defaults make every business key exist before the optional values below overwrite
            // them. The image becomes a "GooglePlaceID:" reference to this place.
            Utils.SetStringParam("businessPhone", "",rec);
            Utils.SetStringParam("businessWebsite", "",rec);
            Utils.SetStringParam("businessCountry", "",rec);
            Utils.SetStringParam("businessCity", "",rec);
            Utils.SetStringParam("image", "GooglePlaceID:" + placeId,rec);

            // The place types are stored by enum name for Utils.CatIdFromPlaceTypes, which may
            // preselect a category.
            List<Place.Type> types = place.getTypes();
            if(types != null) {
                try {
                    JSONArray arrTypes = new JSONArray();
                    for(Place.Type type : types) {
                        arrTypes.put(type.name());
                    }
                    rec.put("types", arrTypes);
                }catch (JSONException e){}
            }


            // Name, phone and website are requested only for business searches, so they are read
            // only then. Each null value keeps its "" default.
            if (bIsPlace) {
                String sName = place.getName();
                if (sName != null) {
                    Utils.SetStringParam("businessName", sName,rec);
                }
                String sPhone = place.getPhoneNumber();
                if (sPhone != null) {
                    Utils.SetStringParam("businessPhone", sPhone,rec);
                }
                Uri uri = place.getWebsiteUri();
                if (uri != null) {
                    Utils.SetStringParam("businessWebsite", uri.toString(),rec);
                }
            }

            // GPSManager receives the address components together with the record, which holds the
            // businessCountry and businessCity keys set above.
            if (place.getAddressComponents() != null) {
                GPSManager.GetCountryAndCityFrom(place.getAddressComponents().asList(), rec);
            }

            // Decides who continues after the fetch: a tap continues the selection, and a row draw
            // refreshes that row's address line.
            if (lbl == null) {
                memoSelf.HandlePressedRec(rec, bIsPlace);
            } else {
                memoSelf.SetAddressField(lbl, rec, bIsPlace);
            }

        }).addOnFailureListener((exception) -> {
            if (exception instanceof ApiException) {
                DLog.MyLogERR("Place not found: " + exception.getMessage());
            }
        });

        // No result is known yet at this point. The failure listener only logs, so a failed fetch
        // leaves the row unfilled and a tap does nothing more.
        return true;
    }

    private void HandleResultOfAutoComplete(int autoCompleteResultIndex, boolean bIsPlace)
    {

        // An index outside the current results is ignored. This can happen if the list was
        // replaced after the row was drawn.
        if(autoCompleteResultIndex < _mAutoCompleteResults.size())
        {
            JSONObject rec = _mAutoCompleteResults.get(autoCompleteResultIndex);

            if(rec != null)
            {
                HandlePressedRec(rec, bIsPlace);
            }
        }
    }

    private void btnSearchCellPressed(JSONObject rec)
    {
        // The stored position maps the tapped row back to its result, or 0 if missing. The current
        // mode decides whether it is handled as a business or an address.
        HandleResultOfAutoComplete(Utils.GetIntFromDict(rec,"indexInArray",0), (_mScreenMode==SCREEN_MODE_EDIT_NAME));
    }

    private void HandlePressedRec(JSONObject rec, boolean bIsPlace)
    {
        // An unfetched record fetches its details first. The callback calls this method again with
        // the same record, and then the check passes.
        if(QueryDetailsForRecIfNeeded(rec, bIsPlace, null))
        {
            // stop here (wait for details)
            return;
        }
        // The copy keeps the details safe from later changes to the list records while the
        // existing-memo request is in flight.
        try {
            // prepare to handle rec
            _mSelectedPlaceRec = new JSONObject(rec.toString());

            String sGoogleMapID = Utils.GetStringFromDict(rec, "placeID");

            // No placeID means either the typed-name row or an address result.
            if(sGoogleMapID.length()==0){
                // no place id
                if (bIsPlace) {
                    // business name entered as typed
                    String sName = Utils.GetStringFromDict(rec, "primaryText");

                    // A typed name clears all place data, including the image reference, and goes
                    // straight to the address search.
                    _mEditedMemo.businessName = sName;
                    _mEditedMemo.businessFullAddress = "";
                    _mEditedMemo.businessPhone = "";
                    _mEditedMemo.businessWebsite = "";
                    _mEditedMemo.businessCountry = "";
                    _mEditedMemo.businessCity = "";
                    _mEditedMemo.image = "";
                    _mEditedMemo.businessPlaceID = "";

                    // continue with the address
                    openDescriptionViewForMode(SCREEN_MODE_EDIT_ADDR);
                }
                else {
                    // Address results store the fetched address as fullText, so the memo gets it
                    // here before the server check.
                    String sAddress = Utils.GetStringFromDict(rec, "fullText");

                    _mEditedMemo.businessFullAddress = sAddress;
                    String sAddressID = Utils.GetStringFromDict(rec, "addressID");

                    // With an id, the next step waits for the existing-memo check. Without one,
                    // the typed address is accepted at once.
                    if (sAddressID.length() > 0) {
                        // check if there's a user memo for this address
                        checkIfMemoExistsForPlaceID(null, sAddressID, false);
                    }
                    else
                    {
                        // update memo
                        openDescriptionViewForMode(SCREEN_MODE_DEFAULT);
                        UpdateAddMemoList(false);
                    }
                }
            }
            else
            {
                // A business with a place id is checked against the user's private memos before
                // its details are used.
                checkIfMemoExistsForPlaceID(sGoogleMapID, null, bIsPlace);
            }

        }catch(JSONException e){}
    }

    /**
     * The dict is the findmemos response or error. "reqId" and "auxInt" are read from it: these
     * are the id and the search type 1 to 4 that checkIfMemoExistsForPlaceID gave to
     * StartHttpTask. A missing auxInt reads as -1, and then nothing happens.
     */
    private void HandleAddressOrPlaceFromDict(JSONObject recInQuestion)
    {
        // check the auxilary info sent
        String sAddressOrPlaceID = Utils.GetStringFromDict(recInQuestion, "reqId");
        int nWhatWeHaveToDo = Utils.GetIntFromDict(recInQuestion,"auxInt", -1);

        if(nWhatWeHaveToDo!=-1)
        {
            // Search type 1 is a business by address id, 2 an address by address id, 3 a business
            // by place id, 4 a non-business by place id. So 1 and 3 are businesses, and 3 and 4
            // carry a place id. Example: an address pick sends 2, so both flags are false and
            // HandleAddressIDForRec runs.
            boolean bIsPlace = (nWhatWeHaveToDo == 1) || (nWhatWeHaveToDo==3);
            boolean bIsRealPlaceID = (nWhatWeHaveToDo==3) || (nWhatWeHaveToDo==4);

            if(bIsRealPlaceID)
            {
                if(sAddressOrPlaceID != null) {
                    // we can proceed to handle it - rec is after retrieving details
                    HandlePlaceIDForRec(_mSelectedPlaceRec, sAddressOrPlaceID, bIsPlace);
                }
            }
            else
            {
                HandleAddressIDForRec(_mSelectedPlaceRec, sAddressOrPlaceID);
            }
        }

    }

    /**
     * Copies location data from the fetched record. Business picks also take the name, phone and
     * website, and the image becomes a reference to the place, so a photo chosen earlier is
     * replaced.
     */
    private void HandlePlaceIDForRec(JSONObject rec, String sAddressOrPlaceID, boolean bIsPlace)
    {
        // copy address details from rec
        _mEditedMemo.businessFullAddress = Utils.GetStringFromDict(rec, "businessFullAddress");
        _mEditedMemo.businessCountry = Utils.GetStringFromDict(rec, "businessCountry");
        _mEditedMemo.businessCity = Utils.GetStringFromDict(rec, "businessCity");
        _mEditedMemo.fLatitude = Utils.GetDoubleFromDict(rec, "fLatitude", 0.0f);
        _mEditedMemo.fLongitude = Utils.GetDoubleFromDict(rec, "fLongitude", 0.0f);
        _mEditedMemo.businessPlaceID = sAddressOrPlaceID;

        if(bIsPlace)
        {
            _mEditedMemo.businessName = Utils.GetStringFromDict(rec, "businessName");
            _mEditedMemo.businessPhone = Utils.GetStringFromDict(rec, "businessPhone");
            _mEditedMemo.businessWebsite = Utils.GetStringFromDict(rec, "businessWebsite");
        }
        _mEditedMemo.image = "GooglePlaceID:" + sAddressOrPlaceID;

        // check if want to set some category automatically
        String sCategoryCode = Utils.CatIdFromPlaceTypes(Utils.GetArrayFromDict(rec, "types"));
        // If the place types map to a category code, that category is switched on in both the
        // buttons and the memo.
        if(sCategoryCode != null)
        {
            // this category should be ON
            SetCategoryMatchingPlace(sCategoryCode);
        }

        // reset img
        String sFileName = _mEditedMemo.baseMemoID + "(" + _mEditedMemo.memoCreatorID + ")";
        // if this memo has no own img - remove it into clean state (as if 'no image' will be set
        Utils.removeImageFromCache(sFileName);

        // update memo
        openDescriptionViewForMode(SCREEN_MODE_DEFAULT);
        UpdateAddMemoList(false);
    }

    /**
     * Like HandlePlaceIDForRec, but for addresses: the business name and the chosen image stay.
     * The address id becomes the memo's businessPlaceID.
     */
    private void HandleAddressIDForRec(JSONObject rec, String sAddressOrPlaceID)
    {
        // copy address details from rec
        _mEditedMemo.businessFullAddress = Utils.GetStringFromDict(rec, "businessFullAddress");
        _mEditedMemo.businessCountry = Utils.GetStringFromDict(rec, "businessCountry");
        _mEditedMemo.businessCity = Utils.GetStringFromDict(rec, "businessCity");
        _mEditedMemo.fLatitude = Utils.GetDoubleFromDict(rec, "fLatitude", 0.0f);
        _mEditedMemo.fLongitude = Utils.GetDoubleFromDict(rec, "fLongitude", 0.0f);
        _mEditedMemo.businessPlaceID = sAddressOrPlaceID;

        // check if want to set some category automatically
        String sCategoryCode = Utils.CatIdFromPlaceTypes(Utils.GetArrayFromDict(rec, "types"));
        if(sCategoryCode != null)
        {
            // this category should be ON
            SetCategoryMatchingPlace(sCategoryCode);
        }

        // reset img
        String sFileName = _mEditedMemo.baseMemoID + "(" + _mEditedMemo.memoCreatorID + ")";
        // if this memo has no own img - remove it into clean state (as if 'no image' will be set
        Utils.removeImageFromCache(sFileName);

        // update memo
        openDescriptionViewForMode(SCREEN_MODE_DEFAULT);
        UpdateAddMemoList(false);
    }

    /**
     * Only the first category whose Code matches, ignoring case, is turned on. No other categories
     * are turned off.
     */
    private void SetCategoryMatchingPlace(String sCategoryCode)
    {
        // if places returns category matching one of cats in our categories - we will set them as filter
        int nCount = _mLocalCategories.size();
        JSONObject rec;

        for(int i=0; i<nCount; i++)
        {
            rec = _mLocalCategories.get(i);
            String sCode = Utils.GetStringFromDict(rec, "Code");
            if(sCode.equalsIgnoreCase(sCategoryCode))
            {
                try {
                    // set it ON
                    rec.put("isSelected", true);

                    // add to edited memo
                    // verify that it isn't there before adding
                    int nCount2 = _mEditedMemo.arrCategoryIDs.length();
                    // The code is added only when it is not already in the memo's list, so
                    // repeated picks do not duplicate it.
                    int nFoundIndex;
                    for (nFoundIndex = 0; nFoundIndex < nCount2; nFoundIndex++) {
                        String s = _mEditedMemo.arrCategoryIDs.getString(nFoundIndex);
                        if (s.equalsIgnoreCase(sCode)) {
                            break;
                        }
                    }

                    if(nFoundIndex == nCount2) {
                        // not found - need to add it
                        _mEditedMemo.arrCategoryIDs.put(sCode);
                    }
                }catch(JSONException e){}

                break;
            }
        }
    }

    /**
     * The network order is fixed: Facebook, then Twitter, then Instagram. Both queues are refilled
     * from scratch so a second save does not reuse old images or links.
     */
    private void ShareIfNeededThenExit()
    {
        boolean bShareOnFacebook = Prefs.getBooleanPref(this, "kPref_TempShareOnFacebook", true);
        boolean bShareOnTwitter = Prefs.getBooleanPref(this, "kPref_TempShareOnTwitter", false);
        boolean bShareOnInstagram = Prefs.getBooleanPref(this, "kPref_TempShareOnInstagram", false);

        _mSharingQueue.clear();
        _mPrepareForSharingQueue.clear();
        _mArrImagesToShare.clear();
        _mArrUrlsToShare.clear();

        if(bShareOnFacebook){
            _mSharingQueue.add("Facebook");
            _mPrepareForSharingQueue.add("Facebook");
        }

        if(bShareOnTwitter) {
            _mSharingQueue.add("Twitter");
            _mPrepareForSharingQueue.add("Twitter");
        }

        if(bShareOnInstagram) {
            _mSharingQueue.add("Instagram");
            _mPrepareForSharingQueue.add("Instagram");
        }

        if(_mSharingQueue.size() > 0)
        {
            // prepare for sharing - first try to load big image
            String sFileName = _mEditedMemo.baseMemoID + "(" + _mEditedMemo.memoCreatorID + ")";
            // Utils.GetBigImage either returns the bitmap right away or reports later through the
            // listener. A failure falls back to the no_image_sharing resource. Each path then
            // starts preparing the share images.
            _mBigImage = Utils.GetBigImage(this, _mEditedMemo.image, sFileName, R.mipmap.no_image_sharing, new Utils.ShowImageResultListener() {
		
				@Override
				public void onSuccess(Bitmap image) {
	                _mBigImage = image;

	                // we need the image - prepare for share first
	                PrepareNextImageForShareOrExit();
				}
				
				@Override
				public void onError(String sMsg) {
					_mBigImage = null;

		            // Use default image
		            Resources res = getResources();
		            _mBigImage = BitmapFactory.decodeResource(res, R.mipmap.no_image_sharing);
		            PrepareNextImageForShareOrExit();
				}
			});
            // When the image was available at once, preparation starts here without waiting for
            // the listener.
            if(_mBigImage!=null)
            {
                PrepareNextImageForShareOrExit();
            }
        }
        else
        {
            // no shares - just exit from here
            setResult(RESULT_OK);
            // With no networks chosen, the screen finishes right after the save succeeds.
            finish();
        }
    }

    private void PrepareNextImageForShareOrExit()
    {
        // Takes one network from the prepare queue and uploads its image. The upload callback
        // calls this method again. When the queue is empty, control moves to opening the share
        // apps.
        if(_mPrepareForSharingQueue != null)
        {
            if(_mPrepareForSharingQueue.size() > 0)
            {
                String sWhere = _mPrepareForSharingQueue.get(0);
                _mPrepareForSharingQueue.remove(0);

                if(sWhere.equalsIgnoreCase("Facebook"))
                {
                    DLog.MyLogV("dbg: ### Prepare for share on " + sWhere);
                    TryToCallShareMemo(sWhere);
                }
                else if(sWhere.equalsIgnoreCase("Twitter"))
                {
                    DLog.MyLogV("dbg: ### Prepare for share on " + sWhere);
                    TryToCallShareMemo(sWhere);
                }
                else if(sWhere.equalsIgnoreCase("Instagram"))
                {
                    DLog.MyLogV("dbg: ### Prepare for share on " + sWhere);
                    TryToCallShareMemo(sWhere);
                }
            }
            else
            {
                // no more images to prepare - from here we just continue with next share, etc
                HandleNextShareOrExit();
            }
        }
    }

    /**
     * Composes the share image, stores it by network, and uploads it to memos/sharememo. The
     * network name is passed as the request key, and callShareMemoOk reads it back as "reqId" to
     * store the link.
     */
    private void TryToCallShareMemo(String sShareOn)
    {
        // prepare params
        JSONObject params = new JSONObject();

        try
        {
            // The first category ID's index picks the background color of the share image.
            int nMemoCategoryID = _mEditedMemo.arrCategoryIDs.getInt(0);
            // getInt also accepts a numeric string such as "3", which is how UpdateEditedmemoCats
            // stores codes. A memo with no categories throws here. The exception is caught, and no
            // upload starts.
            int nBackColor = Utils.GetCatBackColor(Utils.GetCatIndexFromCode(nMemoCategoryID));

            Bitmap shareImg = MemoSharingManager.prepareImageFor(this, sShareOn, _mEditedMemo.businessName, MemoSharingManager.getTextToShare(this,_mEditedMemo), nBackColor, _mBigImage);
            if(shareImg!=null)
            {
                _mArrImagesToShare.put(sShareOn, shareImg);

                String sDictKey = sShareOn;

                String sShareImage = Utils.encodeBase64FromImage(shareImg);

                Utils.SetStringParam("code", _mEditedMemo.baseMemoID, params);
                Utils.SetStringParam("userCode", Utils.CheckAndReturnServerIDFor(_mEditedMemo.memoCreatorID), params);
                // prepare image and call method
                Utils.SetStringParam("shareImage", sShareImage, params);

                TurnActIndOn();
                // The callbacks continue the share chain: success stores the link and prepares the
                // next network, and an error drops the network and shows an alert.
                Cloud.StartHttpTask(AddMemo.this, "memos/sharememo", params, true, true, sDictKey, null, new Cloud.CloudRequestResultListener() {
                    @Override
                    public void onSuccess(JSONObject responseDict) {
                        callShareMemoOk(responseDict);
                    }

                    @Override
                    public void onError(JSONObject errorDict) {
                        callShareMemoErr(errorDict);
                    }
                });

            }
        }
        catch(JSONException e){}

    }

    private void callShareMemoOk(JSONObject responseDict)
    {
        TurnActIndOff();

        if(responseDict!=null)
        {
            String sRetUrl = Utils.GetStringFromDict(responseDict, "Data");
            String sDictKey = null;

            if(sRetUrl!=null) {
                if(sRetUrl.length() > 0) {
                    // keep resp Url we got from server in Dict (by reqID)
                    try
                    {
                        sDictKey = responseDict.getString("reqId");
                        if(sDictKey!=null)
                        {
                            int pos = sRetUrl.indexOf("?code=");
                            if(pos!=-1)
                            {
                                // 5 plus the increment below moves pos 6 characters, past
                                // "?code=". In the plain "?" case the increment alone moves it
                                // past the "?".
                                pos+=5;
                            }
                            else
                            {
                                pos =  sRetUrl.indexOf("?");
                            }

                            if(pos!=-1){
                                pos++;
                                String sUrlHead = sRetUrl.substring(0, pos);
                                String sUrlTail = sRetUrl.substring(pos);

                                sUrlTail = Cloud.urlEncode(sUrlTail);

                                sRetUrl = sUrlHead+sUrlTail;

                                _mArrUrlsToShare.put(sDictKey, sRetUrl);

                            } else {
                                _mArrUrlsToShare.put(sDictKey, sRetUrl);
                            }
                        }

                        // continue with next step
                        PrepareNextImageForShareOrExit();
                    }
                    catch(JSONException e)
                    {
                    }

                }

            }

        }
    }

    /**
     * The failed network is removed from the sharing queue using the request key. The alert's
     * answer (POPUP_GOTO_NEXT_SHARE) resumes the uploads.
     */
    private void callShareMemoErr(JSONObject errorDict)
    {
        TurnActIndOff();
        // show err and wait for user to continue
		String sReason = Utils.GetStringFromDict(errorDict, "msg");
		// no link to share there: drop that network, then go on with the next upload
		_mSharingQueue.remove(Utils.GetStringFromDict(errorDict, "reqId"));
		
		Utils.ShowAlert(this,  sReason, POPUP_GOTO_NEXT_SHARE);
    }

    /**
     * Opens one share app per call and leaves the chain until that app reports back: Facebook
     * through its callback, and Twitter or Instagram through onResume. An empty queue finishes
     * with RESULT_OK.
     */
    private void HandleNextShareOrExit()
    {
        if(_mSharingQueue != null)
        {
            if(_mSharingQueue.size() > 0)
            {
                String sWhere = _mSharingQueue.get(0);
                _mSharingQueue.remove(0);
                // The image and link prepared for this network. A network whose upload failed was
                // already removed from the queue.
                Bitmap shareImg = _mArrImagesToShare.get(sWhere);
                String sShareUrlForItem = _mArrUrlsToShare.get(sWhere);

                if(sWhere.equalsIgnoreCase("Facebook"))
                {
                	DLog.MyLogV("dbg: ### Share on " + sWhere);
                	
                    // The flag is set in both outcomes, so the onResume that follows the Facebook
                    // dialog does not advance the chain a second time.
                    ShareToFacebook(this,sShareUrlForItem,new ShareResultListener() {
                        @Override
                        public void onSuccess() {
                            bReturningFromFacebook = true;
                            shareOk();
                        }

                        @Override
                        public void onError(String err) {
                            bReturningFromFacebook = true;
                            shareErr(err);
                        }
                    });
                }
                else if(sWhere.equalsIgnoreCase("Twitter"))
                {
                	DLog.MyLogV("dbg: ### Share on " + sWhere);
                	
                    // Twitter and Instagram call the listener only when the launch or file write
                    // fails. A normal return is handled in onResume.
                    ShareToTwitter(this, _mEditedMemo, shareImg, sShareUrlForItem, new ShareResultListener() {
                        @Override
                        public void onSuccess() {
                            shareOk();
                          }

                        @Override
                        public void onError(String err) {
                            shareErr(err);
                          }
                    });
                }
                else if(sWhere.equalsIgnoreCase("Instagram"))
                {
                	DLog.MyLogV("dbg: ### Share on " + sWhere);
                	
                    ShareToInstagram(this, _mEditedMemo, shareImg, sShareUrlForItem, new ShareResultListener() {
                        @Override
                        public void onSuccess() {
                            shareOk();
                          }

                        @Override
                        public void onError(String err) {
                            shareErr(err);
                          }
                    });
                }
            }
            else
            {
                // no more shares - just exit
                setResult(RESULT_OK);
                finish();
            }
        }
        else
        {
            // just an error
            setResult(RESULT_OK);
            finish();
        }
    }

    private void shareOk()
    {
        HandleNextShareOrExit();
    }

    /**
     * A cancel from Facebook moves on quietly. Any other error shows an alert, and its
     * POPUP_GOTO_NEXT_SHARE answer resumes through PrepareNextImageForShareOrExit, which falls
     * through to the next share.
     */
    private void shareErr(String sErrMsg)
    {
        if(sErrMsg.equalsIgnoreCase("canceled"))
        {
            HandleNextShareOrExit();
        }
        else {
            // show err and wait for user to continue
            Utils.ShowAlert(this, sErrMsg, POPUP_GOTO_NEXT_SHARE);
        }
    }



    //###################################################################
    //                  Action Ind related
    //###################################################################
    private void TurnActIndOn()
    {
        _actInd.TurnActIndOn();
    }

    private void TurnActIndOff()
    {
        _actInd.TurnActIndOff();
    }

    //################################       Create/Update/Delete       ######################################################
    private void tryToCreateMemo()
    {
        // Checks, in order, that a name, an address and at least one category are set. Each
        // failure shows an alert and stops before any request is made.
        if(_mEditedMemo == null)
        {
            return;
        }

        // check if all data is ok
        String sBusinessName = _mEditedMemo.businessName;
        String sBusinessFullAddress = _mEditedMemo.businessFullAddress;

        // 1) validate name
        if(sBusinessName.length() == 0)
        {
            // show msg
            Utils.ShowAlert(this, getString(R.string.please_enter_business_name), POPUP_REQUEST_NOP);
            return;
        }
        // 2) validate address
        if(sBusinessFullAddress.length() == 0)
        {
            // show msg
            Utils.ShowAlert(this,  getString(R.string.please_enter_business_address), POPUP_REQUEST_NOP);
            return;
        }
        // 3) validate categories
        if(_mEditedMemo.arrCategoryIDs.length() == 0)
        {
            // show msg
            Utils.ShowAlert(this, getString(R.string.please_select_category), POPUP_REQUEST_NOP);
            return;
        }
        
         // The category codes are turned into one string for the categoryCodes parameter.
         String sCategoryIDsField = Utils.ArrayToString(_mEditedMemo.arrCategoryIDs);

        // business name, address, desc and IsPrivate from _mEditedMemo
        tryToCreateMemoBy(_mEditedMemo.memoCreatorID, _mEditedMemo.businessName, _mEditedMemo.businessFullAddress, _mEditedMemo.businessCountry, _mEditedMemo.businessCity,
                _mEditedMemo.fLatitude, _mEditedMemo.fLongitude, _mEditedMemo.businessPlaceID, _mEditedMemo.desc, _mEditedMemo.image, _mEditedMemo.businessPhone, _mEditedMemo.businessWebsite, sCategoryIDsField, _mEditedMemo.isPrivate);

    }

    private void tryToCreateMemoBy(String sUserID, String sBusinessName, String sBusinessFullAddress, String sBusinesCountry, String sBusinessCity, double dLat, double dLon,
                                   String sPlaceID, String sMemoDesc, String sMemoImage, String sBusinessPhone, String sBusinessWebsite,
                                   String sCategories, boolean bIsPrivate)
    {
        // Without a server user ID nothing is sent and no message is shown.
        String sUserCodeServerID = MyApplication.mMyUser.serverUserID;

        if((sUserCodeServerID==null) || (sUserCodeServerID.length() == 0))
        {
            return;
        }

        JSONObject params = new JSONObject();

        try {
            params.put("userCode", sUserCodeServerID);
            params.put("businessName", sBusinessName);
            params.put("businessAddress", sBusinessFullAddress);
            params.put("businessState", sBusinesCountry);
            params.put("businessCity", sBusinessCity);
            Utils.SetDoubleParam("longitude", dLon, params);
            Utils.SetDoubleParam("latitude", dLat, params);
            params.put("businessGoogleMapId", sPlaceID);
            // An empty description is left out of the request instead of being sent as "".
            if((sMemoDesc != null) && (sMemoDesc.length() > 0))
            {
                params.put("memoText", sMemoDesc);
            }
            params.put("memoImage", sMemoImage);
            params.put("businessPhone", sBusinessPhone);
            params.put("BusinessUrl", sBusinessWebsite);
            params.put("categoryCodes", sCategories);
            // The server expects "1" for private and "0" for public.
            params.put("memoIsPrivate", bIsPrivate?"1":"0");

            TurnActIndOn();
            Cloud.StartHttpTask(AddMemo.this, "memos/creatememo", params, true, true, null, null, new Cloud.CloudRequestResultListener() {
                @Override
                public void onSuccess(JSONObject responseDict) {
                    createMemoOk(responseDict);
                }

                @Override
                public void onError(JSONObject errorDict) {
                    createMemoErr(errorDict);
                }
            });
        } catch
                (JSONException e) {
        }
    }

    /**
     * The new memo's Code is stored on the edited memo, because the share uploads send it and the
     * image cache name uses it.
     */
    private void createMemoOk(JSONObject responseDict)
    {
        TurnActIndOff();

        if (responseDict != null) {

            DLog.MyLogV("dbg: ### Got createMemo OK: ###");

            // get memo code (Data)
            String sCode = null;
            JSONObject dictData = Utils.GetDictFromDict(responseDict, "Data");
            String sNewMemoPrivate = "";
            if(dictData != null)
            {
                sCode = Utils.GetStringFromDict(dictData, "Code");
                _mEditedMemo.baseMemoID = sCode;
            }

            Audit.AuditReportMemoAction(this, "Create Memo", sCode, Audit.timePassed());

            // For a new memo, Main learns how to refresh its list, which memo to scroll into view
            // and the saved-as message to show. For a duplicate, the caller's ShowMemo screen
            // receives the new memo and code.
            if(_mCalledFor == ADD_MEMO_CALLED_FOR_CREATE_MEMO)
            {
                sNewMemoPrivate =  Utils.GetBoolFromDict(dictData, "MemoIsPrivate", false)?getString(R.string.saved_as_private):getString(R.string.saved_as_public);
                // put in queue for next vc and show toast
                Main.setHowToHandleListOnReturn(4);
                Main.setCodeOfMessageToMakeVisible(sCode);
                Main.setTextForToast(sNewMemoPrivate);
            }
            else
            {
                if (_mShowMemoVC != null) {
                    // duplicate
                    _mShowMemoVC.notifyMemoDuplicated(_mEditedMemo, sCode);
                }
            }

            // go over all the share options - and show a share popup for this option
            ShareIfNeededThenExit();

        }
    }

    /**
     * The server's reason is shown, and the user stays on the screen to correct the memo.
     */
    private void createMemoErr(JSONObject errorDict)
    {
        TurnActIndOff();

        // server returns error - show it to user
        try
        {
            String sReason = errorDict.getString("msg");
            Utils.ShowAlert(this, sReason, getString(R.string.ok), POPUP_REQUEST_NOP);
        }
        catch(JSONException e)
        {}
    }

    /**
     * Skips the request when nothing has changed but still runs the share chain. The image
     * comparison ignores case and also decides whether the image is sent at all.
     */
    private void tryToUpdateMemo()
    {
        // to prevent repeated POST we check if anything in data changed - if not - pretend to be success

        // via this flag we know if we need to send the image
        boolean bMemoImageIsChanged = !_mInitialMemo.image.equalsIgnoreCase(_mEditedMemo.image);

        if(!bMemoImageIsChanged && _mInitialMemo.desc.equals(_mEditedMemo.desc)
                && _mInitialMemo.isPrivate == _mEditedMemo.isPrivate
                && _mInitialMemo.arrCategoryIDs.equals(_mEditedMemo.arrCategoryIDs))
        {
            // no change - just pretend it was updated
            DLog.MyLogERR("dbg: ### NO CHANGE - NO UPDATE ###");
            if(_mShowMemoVC != null) {
                _mShowMemoVC.notifyMemoChanged(false, false, false, false, false, null);
            }
            ShareIfNeededThenExit();
            return;
        }

        // A null image tells tryToUpdateMemoBy to leave memoImage out, so an unchanged picture is
        // not uploaded again.
        tryToUpdateMemoBy(_mEditedMemo.baseMemoID, _mEditedMemo.desc, bMemoImageIsChanged?_mEditedMemo.image:null,
                _mEditedMemo.isPrivate, Utils.ArrayToString(_mEditedMemo.arrCategoryIDs));
    }

    private void tryToUpdateMemoBy(String sMemoCode, String sMemoDesc, String sMemoImage, boolean bIsPrivate, String sCategories)
    {
        String sUserCodeServerID = MyApplication.mMyUser.serverUserID;

        if((sUserCodeServerID==null) || (sUserCodeServerID.length() == 0))
        {
            return;
        }

        // Stored so updateMemoOk can report the same memo code through Audit.fetchMemoCode.
        Audit.markMemoCode(sMemoCode);

        JSONObject params = new JSONObject();

        try {
            params.put("userCode", Utils.CheckAndReturnServerIDFor(_mEditedMemo.memoCreatorID));
            params.put("code", sMemoCode);
            params.put("memoText", sMemoDesc);
            // image is sent only if it was changed
            if(sMemoImage != null)
            {
                params.put("memoImage", sMemoImage);
            }
            params.put("categoryCodes", sCategories);
            params.put("memoIsPrivate", bIsPrivate?"1":"0");

            TurnActIndOn();
            Cloud.StartHttpTask(AddMemo.this, "memos/updatememo", params, true, true, null, null, new Cloud.CloudRequestResultListener() {
                @Override
                public void onSuccess(JSONObject responseDict) {
                    updateMemoOk(responseDict);
                }

                @Override
                public void onError(JSONObject errorDict) {
                    updateMemoErr(errorDict);
                }
            });
        } catch (JSONException e) {
        }
    }

    /**
     * ShowMemo gets one flag for each changed field: image, desc, privacy, categories, plus false
     * for deletion. Without a ShowMemo, Main gets list handling 2. Sharing runs last and finishes
     * the screen.
     */
    private void updateMemoOk(JSONObject responseDict)
    {
        TurnActIndOff();

        if (responseDict != null) {
            DLog.MyLogV("dbg: ### update memo OK: ###");

            Audit.AuditReportMemoAction(this, "Update Memo", Audit.fetchMemoCode(), Audit.timePassed());

            if(_mShowMemoVC != null)
            {
                _mShowMemoVC.notifyMemoChanged(!_mInitialMemo.image.equalsIgnoreCase(_mEditedMemo.image), !_mInitialMemo.desc.equals(_mEditedMemo.desc),
                        _mInitialMemo.isPrivate!=_mEditedMemo.isPrivate, !_mInitialMemo.arrCategoryIDs.equals(_mEditedMemo.arrCategoryIDs), false, _mEditedMemo);
            }
            else
            {
                Main.setHowToHandleListOnReturn(2);
            }

            
            // go over all the share options - and show a share popup for this option
            ShareIfNeededThenExit();

        }
    }

    /**
     * The server reason is shown, and the edits stay on screen.
     */
    private void updateMemoErr(JSONObject errorDict)
    {
        TurnActIndOff();

        try {
            String sReason = errorDict.getString("msg");
            Utils.ShowAlert(this, sReason, getString(R.string.ok), POPUP_REQUEST_NOP);
        }catch (JSONException e){}
    }

    /**
     * Deletes the memo on the server using its code and creator. On success the screen finishes
     * without any sharing.
     */
    private void tryToDeleteMemo()
    {
        JSONObject params = new JSONObject();
        Audit.markMemoCode(_mEditedMemo.baseMemoID);

        try {
            params.put("userCode", Utils.CheckAndReturnServerIDFor(_mEditedMemo.memoCreatorID));
            params.put("code", _mEditedMemo.baseMemoID);
            TurnActIndOn();
            Cloud.StartHttpTask(AddMemo.this, "memos/deletememo", params, true, true, null, null, new Cloud.CloudRequestResultListener() {
                @Override
                public void onSuccess(JSONObject responseDict) {
                    deleteMemoOk(responseDict);
                }

                @Override
                public void onError(JSONObject errorDict) {
                    deleteMemoErr(errorDict);
                }
            });

        }
        catch (JSONException e) {
        }
    }

    private void deleteMemoOk(JSONObject responseDict)
    {
        TurnActIndOff();

        if(responseDict != null)
        {
            DLog.MyLogV("dbg: ### delete memo OK: ###");

            Audit.AuditReportMemoAction(this, "Delete Memo", Audit.fetchMemoCode(), Audit.timePassed());

            // The fifth flag tells ShowMemo the memo was deleted. Otherwise Main refreshes with
            // handling 2.
            if(_mShowMemoVC != null)
            {
                _mShowMemoVC.notifyMemoChanged(false, false, false, false, true,  null);
            }
            else
            {
                Main.setHowToHandleListOnReturn(2);
            }

            setResult(RESULT_OK);
            finish();
        }
    }

    private void deleteMemoErr(JSONObject errorDict)
    {
        TurnActIndOff();

        try {
            String sReason = errorDict.getString("msg");
            Utils.ShowAlert(this, sReason, getString(R.string.ok), POPUP_REQUEST_NOP);
        }catch (JSONException e){}

    }

    // check if memo exist for that address or placeID
    private void checkIfMemoExistsForPlaceID(String sPlaceID, String sAddressID, boolean bIsPlace)
    {
        // find out search type
        int nSearchType;
        // The search type encodes which id was sent and whether a business was picked: 1 address
        // id with business, 2 address id, 3 place id with business, 4 place id without business.
        // HandleAddressOrPlaceFromDict decodes it from the reply.
        String sTagId = null;

        if (sPlaceID == null) {
            sTagId = sAddressID;
            if(bIsPlace) {
                nSearchType = 1;
            }
            else
            {
                nSearchType = 2;
            }
        }
        else {
            sTagId = sPlaceID;
            if(bIsPlace) {
                nSearchType = 3;
            }
            else
            {
                nSearchType = 4;
            }
        }

        // look only for private memos of this user with that id
        JSONObject params = new JSONObject();

        Utils.SetStringParam("userCode", MyApplication.mMyUser.serverUserID, params);
        Utils.SetStringParam("onlyPrivateMemos","1", params);
        Utils.SetNumberParam("pageNumber", 1, params);
        Utils.SetStringParam("googleMapId", sTagId, params);

        TurnActIndOn();
        // The tag id and search type travel with the request, so either the success or the error
        // path can resume the pick.
        Cloud.StartHttpTask(AddMemo.this, "memos/findmemos", params, true, true, sTagId, nSearchType, new Cloud.CloudRequestResultListener() {
            @Override
            public void onSuccess(JSONObject responseDict) {
                checkIfMemoExistsOk(responseDict);
            }

            @Override
            public void onError(JSONObject errorDict) {
                checkIfMemoExistsErr(errorDict);
            }
        });
    }

    /**
     * Reads total_memos_number from the ExtraResponseItems key/value list. A missing entry counts
     * as 0, which means no memo exists.
     */
    private void checkIfMemoExistsOk(JSONObject responseDict)
    {
        TurnActIndOff();

        if (responseDict != null)
        {
            // get memos number
            int nMemosNumber = 0;
            JSONArray arrExtraProps = Utils.GetArrayFromDict(responseDict, "ExtraResponseItems");
            if(arrExtraProps != null)
            {
                JSONObject prop;

                int k, nCount = arrExtraProps.length();
                for (k=0; k<nCount; k++) {
                    try {

                        prop = arrExtraProps.getJSONObject(k);
                        String sKey = Utils.GetStringFromDict(prop, "Key");
                        if (sKey.equalsIgnoreCase("total_memos_number")) {
                            nMemosNumber = Utils.GetIntFromDict(prop, "Value", 0);
                        }

                    } catch (JSONException e) {
                    }
                }
            }

            boolean bMemoExists = false;
            if(nMemosNumber == 0)
            {
                // there's no memo - handle it
                bMemoExists = false;
            }
            else
            {
                bMemoExists = true;
            }

            // With no existing memo, the pick is applied. Otherwise the response is kept and the
            // user is asked whether to update the existing memo.
            if(!bMemoExists)
            {
                // no existing memo - use the selected place or address
                HandleAddressOrPlaceFromDict(responseDict);
            }
            else
            {
                try {
                    // remember results - will need them if user accepts to update
                    mExistingMemoResponse = new JSONObject(responseDict.toString());

                    Utils.ShowQuestion(this, getString(R.string.memo_already_exists), POPUP_REQUEST_ASK_UPDATE);
                }catch(JSONException e){}
            }
        }
    }

    /**
     * Only the first memo in the stored response is used. It becomes both the initial and the
     * edited memo, and the screen switches to update mode.
     */
    private void btnUpdateMemoYesPressed()
    {
        if(mExistingMemoResponse!=null) {
            MemoMergedItem newMemo = null;

            JSONArray arrData = Utils.GetArrayFromDict(mExistingMemoResponse,"Data");

            try {
                if (arrData != null) {

                    {
                        JSONObject rec = arrData.getJSONObject(0);

                        newMemo = MemoMergedItem.BuildMergedFromDict(rec, null);

                    }
                }
            }
            catch(JSONException e){}

            // switch to updating the existing memo
            if(newMemo != null)
            {
                _mCalledFor = ADD_MEMO_CALLED_FOR_UPDATE_MEMO;
                _mInitialMemo = newMemo.copyToNormalMemo(0);
                _mEditedMemo = newMemo.copyToNormalMemo(0);

                // prepare local categories that will be used to data-source category buttons
                _mLocalCategories = new ArrayList<>();
                // Rebuilds the category selection from the found memo, as InitCats does outside
                // create mode.
                int nCount;
                try {
                    nCount = MyApplication.mArrCategories.size();
                    for (int i = 0; i < nCount; i++) {
                        JSONObject newCat = new JSONObject(MyApplication.mArrCategories.get(i).toString());

                        // decide if this category should be marked as selected
                        boolean bSelected = false;

                        // check if this cat was preselected

                        String sCode = Utils.GetStringFromDict(newCat, "Code");
                        int nCnt2 = _mEditedMemo.arrCategoryIDs.length();
                        for (int j = 0; j < nCnt2; j++) {
                            String s = _mEditedMemo.arrCategoryIDs.getString(j);
                            if (s.equalsIgnoreCase(sCode)) {
                                bSelected = true;
                                break;
                            }
                        }


                        newCat.put("isSelected", bSelected);

                        _mLocalCategories.add(newCat);
                    }
                } catch (JSONException e) {
                }

                // Redraws the rows for the found memo and returns to default mode.
                UpdateAddMemoList(false);
                openDescriptionViewForMode(SCREEN_MODE_DEFAULT);
            }
        }
    }

    private void checkIfMemoExistsErr(JSONObject errorDict)
    {
        TurnActIndOff();

        // A failed check continues as if no memo existed, using the reqId and auxInt in the error
        // dict.
        HandleAddressOrPlaceFromDict(errorDict);
    }

    private void ShareToFacebook(final Context ctx, String url, final ShareResultListener listener){

        // A new CallbackManager and dialog for each share. onActivityResult forwards results to
        // this CallbackManager.
        AddMemo.callbackManager = CallbackManager.Factory.create();
        AddMemo.shareDialog = new ShareDialog((Activity) ctx);

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
        		DLog.MyLogI("dbg: ### share result: " + result.toString());
                if(listener!=null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onCancel() {
            	DLog.MyLogERR("dbg: ### share canceled ###");
                // A cancel is reported as the exact string "canceled", which shareErr treats as a
                // quiet skip.
                if(listener!=null) {
                    listener.onError("canceled");
                }
            }

            @Override
            public void onError(FacebookException error) {
            	DLog.MyLogI("dbg: ### share result: " + error.getLocalizedMessage());
                if(listener!=null) {
                    listener.onError(error.getLocalizedMessage());
                }
            }
        });

        // The dialog opens only when the platform can show link content. The link is the one
        // callShareMemoOk stored for "Facebook".
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .build();
            shareDialog.show(linkContent);
        }
    }

    private void ShareToTwitter(Context ctx, MemoItem memo, Bitmap imgToShare, String url, final ShareResultListener listener)
    {
		// The composed image is written as for_twitter.png in the app's save folder, replacing any
		// older file. A missing folder is created first.
		File savePath = Utils.getSavePath();
        
        //Create folder if needed
        if (!savePath.exists())
        {
            savePath.mkdirs();
        }
        
        String strFile = "for_twitter.png";
        File imageFile = new File(savePath, strFile);
        imageFile.delete();
        imageFile.deleteOnExit();

        FileOutputStream outStream;
        try {
            outStream = new FileOutputStream(imageFile);

            // The PNG is written in full, then flushed and closed, before the file is shared.
            imgToShare.compress(Bitmap.CompressFormat.PNG, 85, outStream);
            outStream.flush();
            outStream.close();

            Uri finalUri = FileProvider.getUriForFile(ctx, "com.lansavex.android.provider", imageFile);
            Intent tweetIntent = new Intent(Intent.ACTION_SEND);
            tweetIntent.setType("text/plain");
            tweetIntent.setPackage("com.twitter.android");
            tweetIntent.setComponent(new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity"));
            tweetIntent.putExtra(Intent.EXTRA_TEXT, "");
            if (finalUri != null) {
                tweetIntent.putExtra(Intent.EXTRA_STREAM, finalUri);
                tweetIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                tweetIntent.setType("image/*");
            }
            // The flag is set before launching, so the onResume after the Twitter composer closes
            // advances the chain. If the app is missing, the flag is reset and the error goes to
            // the listener.
            tweetIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
            	bReturningFromTwitterOrInstagram = true;
                startActivity(tweetIntent);
            }catch (android.content.ActivityNotFoundException ex){
                ex.printStackTrace();
                bReturningFromTwitterOrInstagram = false;
                if(listener!=null) {
                    listener.onError(AddMemo.this.getString(R.string.no_twitter_app));
                }
            }
        } catch (FileNotFoundException e) {
            if(listener!=null) {
                listener.onError("Could not create post");
            }
        } catch (IOException e) {
            if(listener!=null) {
                listener.onError("Could not create post");
            }
        }
    }

    /**
     * Writes the composed image to for_insta.png, the same way ShareToTwitter does, and sends it
     * to Instagram's story share activity.
     */
    private void ShareToInstagram(Context ctx, MemoItem memo, Bitmap imgToShare, String url, final ShareResultListener listener)
    {
		File savePath = Utils.getSavePath();
        
        //Create folder if needed
        if (!savePath.exists())
        {
            savePath.mkdirs();
        }
        
        String strFile = "for_insta.png";
        File imageFile = new File(savePath, strFile);
        imageFile.delete();
        imageFile.deleteOnExit();

        FileOutputStream outStream;
        try {
            outStream = new FileOutputStream(imageFile);

            imgToShare.compress(Bitmap.CompressFormat.PNG, 85, outStream);
            outStream.flush();
            outStream.close();

            Intent instaIntent;
            Uri finalUri = FileProvider.getUriForFile(ctx, "com.lansavex.android.provider", imageFile);


            instaIntent = new Intent(Intent.ACTION_SEND);
            
            instaIntent.setPackage(INSTAGRAM_PACKAGE_NAME);

            // target the story share activity
            instaIntent.setComponent(new ComponentName(INSTAGRAM_PACKAGE_NAME, "com.instagram.share.handleractivity.StoryShareHandlerActivity"));

            String type = "jpg";
            instaIntent.setDataAndType(finalUri, type);

            // setType clears the data set by setDataAndType just above, so the image reaches
            // Instagram through EXTRA_STREAM.
            instaIntent.setType("image/*");
            //Attach image
            instaIntent.putExtra(Intent.EXTRA_STREAM, finalUri);
            instaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The memo link from the server goes along in the content_url extra.
            instaIntent.putExtra("content_url", url);
            // Instagram is granted read access to the file URI explicitly, in addition to the
            // intent flag.
            ctx.grantUriPermission(INSTAGRAM_PACKAGE_NAME,finalUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                // As with Twitter, returning to this screen advances the chain, and a missing app
                // reports no_instagram_app to the listener.
                bReturningFromTwitterOrInstagram = true;
                startActivity(instaIntent);
            }catch (android.content.ActivityNotFoundException ex){
                ex.printStackTrace();
                bReturningFromTwitterOrInstagram = false;
                if(listener!=null) {
                    listener.onError(AddMemo.this.getString(R.string.no_instagram_app));
                }
            }

        } catch (FileNotFoundException e) {
            if(listener!=null) {
                listener.onError("Could not create post");
            }
        } catch (IOException e) {
            if(listener!=null){
                listener.onError("Could not create post");
            }
        }
    }

    /**
     * Each of the three share methods reports back through this listener. onError with "canceled"
     * means the user skipped the share, and any other text is shown in an alert.
     */
    public interface ShareResultListener{
        void onSuccess();
        void onError(String err);
    }
}
