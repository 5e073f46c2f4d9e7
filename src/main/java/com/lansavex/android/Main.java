/*
 * Main screen activity that keeps a set of filter fields, turns them into one "memos/findmemos"
 * request and shows the answer from the shared MyApplication.mArrMergedMemos list. Every filter
 * change (category, friends, location, my memos, typed text after a pause) updates the buttons and
 * calls DoSearch. A sort change and the GPS broadcasts only re-sort the list already held. When no
 * server user exists, onCreate runs the sign-in chain first, and its last step starts the first
 * search. Other screens report back through the static and public setters, and onResume acts on
 * the static flag once and then clears it.
 */
package com.lansavex.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.lansavex.android.cells.ActIndCell;
import com.lansavex.android.cells.CategoryButton;
import com.lansavex.android.cells.FriendsRulerItem;
import com.lansavex.android.location.GPSManager;
import com.lansavex.android.networking.Audit;
import com.lansavex.android.networking.Cloud;
import com.lansavex.android.objects.MemoMergedItem;
import com.lansavex.android.objects.MemoUserItem;
import com.lansavex.android.utils.FontableButton;
import com.lansavex.android.utils.FontableEditText;
import com.lansavex.android.utils.FontableTextView;
import com.lansavex.android.utils.RoundedImageView;
import com.lansavex.android.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main screen: signs the user in on its first start, then lists the memos that match the
 * search text and the category, friends, location and "my memos" filters, in the chosen order.
 */
public class Main extends MyActivity {
    /**
     * Request code for alerts whose result nothing handles; onActivityResult lets it fall through
     * to the superclass.
     */
    private static final int POPUP_DO_NOTHING = 1;
    /**
     * Distinct request codes, so onActivityResult and onRequestPermissionsResult can tell the sort
     * menu, the permission request and the two GPS popups apart.
     */
    private static final int POPUP_REQUEST_SORT = 401;
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 402;
    private static final int POPUP_REQUEST_EXPLAIN_GPS_PERMISSIONS = 403;
    private static final int POPUP_REQUEST_GPS_ENABLE = 404;

    /**
     * These values also serve as indexes. btnSortPressed adds its options and UpdateFilterButtons
     * builds sortNames in this same order, so they must stay 0, 1 and 2.
     */
    private static final int SORT_BY_DATE = 0;
    private static final int SORT_BY_LIKES = 1;
    private static final int SORT_BY_DISTANCE = 2;

    /**
     * Set by the screens Main opens, read in onResume and reset to 0: 0 nothing, 1 a memo
     * changed, 2 search again, 3 a memo was deleted, 4 a memo was created.
     */
    private static int _mHowToHandleListOnReturn = 0;
    /**
     * Static, so a screen opened from Main can set it before Main resumes; onResume case 4 reads
     * it together with the toast text.
     */
    private static String _mCodeOfMessageToMakeVisible = null;
    private static String _mTextForToast = null;

    /**
     * Static across Main instances. It is set once the waiting alert is shown and cleared by
     * mGPSChangedReceiver when a valid location arrives, so the alert can appear again after
     * location is lost.
     */
    private static boolean _mWaitingForGPSShown = false;

    // filters
    private int _mSelectedCategory = Prefs.CAT_SELECTED_NONE;
    /**
     * The two friend arrays are index-aligned: entry i of the Facebook IDs and entry i of the app
     * codes describe the same friend, which RemoveSelectedFriend relies on.
     */
    private JSONArray _mSelectedFriendsFacebook = new JSONArray();
    private JSONArray _mSelectedFriendsApp = new JSONArray();
    /**
     * Null means no location filter; DoSearch sends the coordinates only while this is non-null.
     */
    private String _mSelectedLocationName = null;
    private double _mSelectedLatitude;
    private double _mSelectedLongitude;
    private boolean _mOnlyMyMemos = false;
    private int _mSortOrder = SORT_BY_DATE;

    /**
     * ListView adapter that reads the shared memo list directly, so after the list changes only
     * notifyDataSetChanged is needed.
     */
    private MemoListAdapter mMemoListAdapter = null;
    /**
     * Ruler views currently in _linFriendsRuler, kept so UpdateFriendsRuler can remove them before
     * rebuilding.
     */
    private ArrayList<FriendsRulerItem> _mFriendsRulerItems = new ArrayList<>();

    // UI objects
    private FontableButton _btnAddMemo;
    private ActIndCell _actInd;
    private FontableEditText _txtSearch;
    private RelativeLayout _btnClearSearchTxt;
    private FontableButton _btnFriends;
    private FontableButton _btnLocation;
    private FontableButton _btnClearLocation;
    private FontableButton _btnMyMemos;
    private FontableButton _btnSort;
    private LinearLayout _linFriendsRuler;
    private ListView _lstMemos;
    private RelativeLayout _viewToast;
    private FontableTextView _lblToast;
    /**
     * Fixed at six slots, matching the six view IDs in LayoutElements and the loop bound in
     * UpdateCatButtons.
     */
    private RelativeLayout[] _viewCats = new RelativeLayout[6];
    private CategoryButton[] _btnCats = new CategoryButton[6];

    private Handler mSearchTimerHandler = new Handler();
    /**
     * Time the pending search was scheduled, or 0 when none is pending; both
     * triggerSearchAfterDelay and the task use it as the flag.
     */
    private long mSearchTimerStartTime = 0;
    /**
     * Runs once the typing pause ends; a start time of 0 means nothing is pending.
     */
    private Runnable mSearchTimerTask = new Runnable() {
        public void run() {
            if (mSearchTimerStartTime != 0) {
                // The start time is cleared before DoSearch runs, so the timer counts as idle
                // while the request is under way.
                mSearchTimerHandler.removeCallbacks(mSearchTimerTask);
                mSearchTimerStartTime = 0;
                DoSearch(null);
            }
        }
    };

    /**
     * Hides the toast view; ShowToast reschedules it for each new text.
     */
    private Handler mToastHandler = new Handler();
    private Runnable mHideToastTask = new Runnable() {
        public void run() {
            _viewToast.setVisibility(View.GONE);
        }
    };

    public static void setHowToHandleListOnReturn(int how) {
        _mHowToHandleListOnReturn = how;
    }

    public static void setCodeOfMessageToMakeVisible(String code) {
        _mCodeOfMessageToMakeVisible = code;
    }

    public static void setTextForToast(String text) {
        _mTextForToast = text;
    }

    /**
     * Applies the current language to the screen's resources, so its strings follow it.
     */
    public static void UpdateAppLanguage(Activity activity) {
        // Builds a copy of the current configuration set to the default locale and writes that
        // copy back through updateConfiguration.
        Locale locale = Locale.getDefault();
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.setLocale(locale);
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }

    /**
     * While there is no valid location yet, tells the user that the app waits for it. Shown once
     * until a location arrives.
     */
    public static void PopupWaitingForGPSIfNeeded(Context ctx) {
        // Both conditions must hold. With a valid location nothing is shown, and while the static
        // flag is set, repeated calls show nothing until mGPSChangedReceiver clears it.
        if (!MyApplication.currLocationValid() && !_mWaitingForGPSShown) {
            _mWaitingForGPSShown = true;
            Utils.ShowAlert(ctx, ctx.getString(R.string.waiting_for_gps), POPUP_DO_NOTHING);
        }
    }

    public static void OpenURL(Context ctx, String url, String name) {
        // The name appears only in the log line; only the URL goes to Utils.OpenURL.
        DLog.MyLogI("dbg: ### open website of " + name + ": " + url);
        Utils.OpenURL(ctx, url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Views and listeners must exist before the receivers are registered and before SignIn or
        // DoSearch touch _actInd and _txtSearch.
        LayoutElements();

        registerReceiver(mNoInternetReceiver, new IntentFilter("com.memo.android.memo.NoInternet"));
        registerReceiver(mIPChangedReceiver, new IntentFilter("com.memo.android.memo.IPChanged"));
        registerReceiver(mGPSChangedReceiver, new IntentFilter("com.memo.android.memo.GPSLocationChanged"));
        // The same receiver gets both GPS actions, and its onReceive does not look at the intent's
        // action, so a location update and a status change are handled alike.
        registerReceiver(mGPSChangedReceiver, new IntentFilter("com.memo.android.memo.GPSStatusChanged"));

        // A null or empty server user ID means the server login has not completed, so the sign-in
        // chain runs and ends with the first search; otherwise the search starts at once.
        if ((MyApplication.mMyUser.serverUserID == null) || (MyApplication.mMyUser.serverUserID.length() == 0)) {
            SignIn();
        } else {
            DoSearch(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each receiver registered in onCreate is unregistered here, so broadcasts stop reaching a
        // destroyed screen.
        unregisterReceiver(mNoInternetReceiver);
        unregisterReceiver(mIPChangedReceiver);
        unregisterReceiver(mGPSChangedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Audit reporting runs on every resume, not only after creation.
        Audit.markTime();
        Audit.AuditReportOpenScreen(this, "Main Screen");
        // Redrawn on each resume, so the buttons follow _mSelectedCategory and the shared category
        // list as they are now.
        UpdateCatButtons();

        // The flag is copied and cleared before acting, so a later resume with nothing new does
        // not redo the refresh. For example, a return with 2 searches once, and the next resume
        // sees 0.
        int how = _mHowToHandleListOnReturn;
        _mHowToHandleListOnReturn = 0;
        switch (how) {
            // Changed or deleted memos need only a redraw of the shared list, not a new request.
            case 1:
            case 3:
                UpdateMemoList();
                break;
            case 2:
                DoSearch(null);
                break;
            // A created memo needs a new search so it is among the results. Its code makes the
            // list scroll to it once the answer arrives, while the toast shows at once.
            case 4:
                DoSearch(_mCodeOfMessageToMakeVisible);
                ShowToast(_mTextForToast);
                break;
            default:
                break;
        }
    }

    private BroadcastReceiver mNoInternetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Alert only; the list and the filters stay as they are.
            Utils.ShowAlert(Main.this, getString(R.string.no_internet), POPUP_DO_NOTHING);
        }
    };

    private BroadcastReceiver mIPChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Repeats the search with the current filters; DoSearch returns at once if no server
            // user exists yet.
            DoSearch(null);
        }
    };

    private BroadcastReceiver mGPSChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A valid location resets the static flag, so PopupWaitingForGPSIfNeeded can warn
            // again after a later loss.
            if (MyApplication.currLocationValid()) {
                _mWaitingForGPSShown = false;
            }
            // Only distance order depends on the position. The memos already held are re-sorted
            // and redrawn without a new request.
            if (_mSortOrder == SORT_BY_DISTANCE) {
                SortMemos();
                UpdateMemoList();
            }
        }
    };

    private void LayoutElements() {
        _btnAddMemo = (FontableButton) findViewById(R.id.btnAddMemo);
        _actInd = (ActIndCell) findViewById(R.id.actInd);
        _txtSearch = (FontableEditText) findViewById(R.id.txtSearch);
        _btnClearSearchTxt = (RelativeLayout) findViewById(R.id.btnClearSearchTxt);
        _btnFriends = (FontableButton) findViewById(R.id.btnFriends);
        _btnLocation = (FontableButton) findViewById(R.id.btnLocation);
        _btnClearLocation = (FontableButton) findViewById(R.id.btnClearLocation);
        _btnMyMemos = (FontableButton) findViewById(R.id.btnMyMemos);
        _btnSort = (FontableButton) findViewById(R.id.btnSort);
        _linFriendsRuler = (LinearLayout) findViewById(R.id.linFriendsRuler);
        _lstMemos = (ListView) findViewById(R.id.lstMemos);
        _viewToast = (RelativeLayout) findViewById(R.id.viewToast);
        _lblToast = (FontableTextView) findViewById(R.id.lblToast);

        _btnAddMemo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnAddMemoPressed();
            }
        });
        // Every edit, including the clear button's setText(""), goes through this watcher, so
        // clearing the text also searches after the pause.
        _txtSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Wait 1000 ms after the last keystroke before searching.
                triggerSearchAfterDelay(1000);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        _btnClearSearchTxt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _txtSearch.setText("");
            }
        });
        _btnFriends.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnFriendsPressed();
            }
        });
        _btnLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnLocationPressed();
            }
        });
        _btnClearLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnClearLocationPressed();
            }
        });
        _btnMyMemos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnMyMemosPressed();
            }
        });
        _btnSort.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btnSortPressed();
            }
        });

        // Six equal square category buttons, as AddMemo builds them.
        int[] catViewIds = {R.id.viewCat1, R.id.viewCat2, R.id.viewCat3, R.id.viewCat4, R.id.viewCat5, R.id.viewCat6};
        int width = getResources().getDisplayMetrics().widthPixels;
        // Screen width minus the margin, split six ways. For example, 1080 px at density 3.0 gives
        // CalcReal(22) = 66 and (1080 - 66) / 6 = 169 px per button.
        int diameter = (width - Splash.CalcReal(22)) / 6;
        for (int i = 0; i < 6; i++) {
            // A final copy of i, so each click listener keeps its own index.
            final int index = i;
            _viewCats[i] = (RelativeLayout) findViewById(catViewIds[i]);
            _btnCats[i] = CategoryButton.createButton(this, _viewCats[i], diameter);
            _viewCats[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    btnCatPressed(index);
                }
            });
        }

        mMemoListAdapter = new MemoListAdapter(this);
        _lstMemos.setAdapter(mMemoListAdapter);
        _lstMemos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is checked against the shared list before use, so a click never
                // reads past its end.
                if (position < MyApplication.mArrMergedMemos.size()) {
                    ShowMemo.InitShowMemoFromMainScreen(Main.this, MyApplication.mArrMergedMemos.get(position));
                    startActivity(new Intent(Main.this, ShowMemo.class));
                }
            }
        });

        // The toast starts hidden, the filter buttons show their defaults, and the activity
        // indicator stays off until a request starts.
        _viewToast.setVisibility(View.GONE);
        UpdateFilterButtons();
        _actInd.TurnActIndOff();
    }

    //###################################################################
    //                  Sign in
    //###################################################################

    /**
     * The person from Facebook, then the friends, then the server user, then the categories, and
     * then the first search. Each step starts the next from its answer.
     */
    private void SignIn() {
        // Turned on here and left on through the whole chain. ShowError on any failure, or
        // DoSearch's success at the end, turns it off.
        _actInd.TurnActIndOn();
        AccessToken at = AccessToken.getCurrentAccessToken();
        // With no current token, an empty string is encoded into the request URL.
        final String token = (at != null) ? at.getToken() : "";

        Cloud.StartHttpURLTask(this, Cloud.GRAPH_URL + "me?fields=id,name,email&access_token=" + Cloud.encode(token), true, null, null, new Cloud.CloudRequestResultListener() {
            @Override
            public void onError(JSONObject errorParams) {
                ShowError(errorParams);
            }

            @Override
            public void onSuccess(JSONObject successParams) {
                // The user's Facebook details go into the shared MyApplication.mMyUser, which
                // LoginUserOnServer reads later.
                MyApplication.mMyUser.fbID = Utils.GetStringFromDict(successParams, "id");
                MyApplication.mMyUser.fbName = Utils.GetStringFromDict(successParams, "name");
                MyApplication.mMyUser.fbEmail = Utils.GetStringFromDict(successParams, "email");
                ReadFriendsFromFacebook(token);
            }
        });
    }

    private void ReadFriendsFromFacebook(String token) {
        Cloud.StartHttpURLTask(this, Cloud.GRAPH_URL + "me/friends?access_token=" + Cloud.encode(token), true, null, null, new Cloud.CloudRequestResultListener() {
            @Override
            public void onError(JSONObject errorParams) {
                ShowError(errorParams);
            }

            @Override
            public void onSuccess(JSONObject successParams) {
                // A new list is built and then swapped into MyApplication.mFriends, replacing the
                // old one. An empty "data" array gives an empty friends list.
                ArrayList<MemoUserItem> friends = new ArrayList<>();
                JSONArray arr = Utils.GetArrayFromDict(successParams, "data");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject fr = arr.optJSONObject(i);
                    MemoUserItem item = new MemoUserItem();
                    item.fbID = Utils.GetStringFromDict(fr, "id");
                    item.fbName = Utils.GetStringFromDict(fr, "name");
                    friends.add(item);
                }
                MyApplication.mFriends = friends;
                LoginUserOnServer();
            }
        });
    }

    private void LoginUserOnServer() {
        // The friend IDs come from the list ReadFriendsFromFacebook just stored, so this step must
        // run after that one.
        JSONArray friendsIds = new JSONArray();
        for (MemoUserItem fr : MyApplication.mFriends) {
            friendsIds.put(fr.fbID);
        }
        JSONObject params = new JSONObject();
        Utils.SetStringParam("facebookId", MyApplication.mMyUser.fbID, params);
        Utils.SetStringParam("name", MyApplication.mMyUser.fbName, params);
        Utils.SetStringParam("email", MyApplication.mMyUser.fbEmail, params);
        Utils.SetStringParam("friendsIds", Utils.ArrayToString(friendsIds), params);
        Cloud.StartHttpTask(this, "users/loginuser", params, true, true, null, null, new Cloud.CloudRequestResultListener() {
            @Override
            public void onError(JSONObject errorParams) {
                ShowError(errorParams);
            }

            @Override
            public void onSuccess(JSONObject successParams) {
                // User details from the answer are read before ReadCategoriesFromServer, which
                // sends mMyUser.serverUserID.
                Utils.ReadUserDetailsFromServer(successParams);
                Audit.AuditReportOpenScreen(Main.this, "Main Screen");
                ReadCategoriesFromServer();
            }
        });
    }

    private void ReadCategoriesFromServer() {
        JSONObject params = new JSONObject();
        Utils.SetStringParam("userCode", MyApplication.mMyUser.serverUserID, params);
        Cloud.StartHttpTask(this, "categories/getcategories", params, true, true, null, null, new Cloud.CloudRequestResultListener() {
            @Override
            public void onError(JSONObject errorParams) {
                ShowError(errorParams);
            }

            @Override
            public void onSuccess(JSONObject successParams) {
                Utils.ReadCategoriesFromServer(successParams);
                // The categories are saved under the key "mArrCategories". The buttons are then
                // redrawn, and the first search runs with the loaded categories.
                Utils.SaveArray(Main.this, MyApplication.mArrCategories, "mArrCategories");
                UpdateCatButtons();
                DoSearch(null);
            }
        });
    }

    /**
     * Shared failure path for sign-in and search: it stops the indicator and shows the "msg" entry
     * of the error answer.
     */
    private void ShowError(JSONObject errorParams) {
        _actInd.TurnActIndOff();
        Utils.ShowAlert(Main.this, Utils.GetStringFromDict(errorParams, "msg"), POPUP_DO_NOTHING);
    }

    //###################################################################
    //                  Search
    //###################################################################

    private void triggerSearchAfterDelay(long afterMS) {
        // A pending search is cancelled before the new one is posted, so only the last keystroke's
        // timer fires. Typing at 0 ms and at 400 ms gives one search near 1400 ms.
        if (mSearchTimerStartTime != 0) {
            mSearchTimerHandler.removeCallbacks(mSearchTimerTask);
        }
        mSearchTimerStartTime = System.currentTimeMillis();
        mSearchTimerHandler.postDelayed(mSearchTimerTask, afterMS);
    }

    /**
     * Searches with the current filters. With memoCodeToShow the list scrolls to that memo once
     * the answer is shown.
     */
    private void DoSearch(final String memoCodeToShow) {
        String userCode = MyApplication.mMyUser.serverUserID;
        // Until sign-in gives a server user ID, nothing is sent and the list stays as it is.
        if ((userCode == null) || (userCode.length() == 0)) {
            return;
        }
        String searchText = _txtSearch.getText().toString().trim();
        String categoryCodes = "";
        // At most one category code is sent. An index past the loaded categories sends an empty
        // code, the same as no category.
        if ((_mSelectedCategory != Prefs.CAT_SELECTED_NONE) && (_mSelectedCategory < MyApplication.mArrCategories.size())) {
            categoryCodes = Utils.GetStringFromDict(MyApplication.mArrCategories.get(_mSelectedCategory), "Code");
        }
        boolean useLocation = (_mSelectedLocationName != null);

        JSONObject params = new JSONObject();
        Utils.SetStringParam("userCode", userCode, params);
        // Always page 1; only the first page is asked for.
        Utils.SetNumberParam("pageNumber", 1, params);
        Utils.SetStringParam("categoryCodes", categoryCodes, params);
        Utils.SetStringParam("searchText", searchText, params);
        Utils.SetStringParam("onlyPrivateMemos", _mOnlyMyMemos ? "1" : "0", params);
        // The server gets the app codes of the selected friends, while the Facebook IDs go to
        // ReadMemosFromServer below.
        Utils.SetStringParam("friendsCodes", Utils.ArrayToString(_mSelectedFriendsApp), params);
        Utils.SetNumberParam("useLocation", useLocation ? 1 : 0, params);
        if (useLocation) {
            Utils.SetDoubleParam("latitude", _mSelectedLatitude, params);
            Utils.SetDoubleParam("longitude", _mSelectedLongitude, params);
        }

        // Each flag filter is reported as 0 or 1, along with the category code and the search text
        // as they are sent.
        Audit.AuditReportSearch(this, userCode, _mOnlyMyMemos ? 1 : 0, categoryCodes,
                (_mSelectedFriendsApp.length() > 0) ? 1 : 0, searchText, useLocation ? 1 : 0);

        _actInd.TurnActIndOn();
        Cloud.StartHttpTask(this, "memos/findmemos", params, true, true, null, null, new Cloud.CloudRequestResultListener() {
            @Override
            public void onError(JSONObject errorParams) {
                ShowError(errorParams);
            }

            @Override
            public void onSuccess(JSONObject successParams) {
                _actInd.TurnActIndOff();
                // The shared list is emptied before the answer is read into it, so results of
                // earlier searches do not remain.
                MyApplication.mArrMergedMemos.clear();
                Utils.ReadMemosFromServer(successParams, _mSelectedFriendsFacebook);
                // Sorting and redrawing come before scrolling, so the index found is the memo's
                // place in the sorted list.
                SortMemos();
                UpdateMemoList();

                if (memoCodeToShow != null) {
                    int index = Utils.getIndexOfMemoByCode(memoCodeToShow);
                    // A negative index, meaning the memo is not in the results, leaves the scroll
                    // position as it is.
                    if (index >= 0) {
                        _lstMemos.setSelection(index);
                    }
                }
            }
        });
    }

    private void SortMemos() {
        if (_mSortOrder == SORT_BY_LIKES) {
            Utils.SortMemosByLikes();
        } else if ((_mSortOrder == SORT_BY_DISTANCE) && MyApplication.currLocationValid()) {
            Utils.SortMemosByDistance();
        } else {
            Utils.SortMemosByDate();
        }
    }

    private void UpdateMemoList() {
        mMemoListAdapter.notifyDataSetChanged();
    }

    private void ShowToast(String text) {
        // Null or empty text shows nothing, which covers onResume's case 4 when no toast text was
        // set.
        if ((text == null) || (text.length() == 0)) {
            return;
        }
        _lblToast.setText(text);
        _viewToast.setVisibility(View.VISIBLE);
        // Cancelling the pending hide gives each new text the full 3000 ms. For example, a second
        // toast 2000 ms after the first stays until 5000 ms.
        mToastHandler.removeCallbacks(mHideToastTask);
        mToastHandler.postDelayed(mHideToastTask, 3000);
    }

    //###################################################################
    //                  Filters
    //###################################################################

    private void UpdateCatButtons() {
        for (int i = 0; i < 6; i++) {
            // Each button gets its own index together with the selected index and the none marker.
            _btnCats[i].UpdateCatButton(i, _mSelectedCategory, Prefs.CAT_SELECTED_NONE);
        }
    }

    /**
     * One category at a time; pressing the selected one again goes back to all of them. An
     * inactive category only says that it is coming soon.
     */
    private void btnCatPressed(int index) {
        // Presses before the categories are loaded, or on a slot with no category, do nothing.
        if (index >= MyApplication.mArrCategories.size()) {
            return;
        }
        // Only Status 1 counts as active. A missing Status reads as -1 and also gives the alert.
        if (Utils.GetIntFromDict(MyApplication.mArrCategories.get(index), "Status", -1) != 1) {
            Utils.ShowAlert(this, getString(R.string.coming_soon), POPUP_DO_NOTHING);
            return;
        }
        // Example: with 2 selected, pressing 2 gives none and pressing 4 gives 4; either way a new
        // search runs.
        _mSelectedCategory = (_mSelectedCategory == index) ? Prefs.CAT_SELECTED_NONE : index;
        UpdateCatButtons();
        DoSearch(null);
    }

    private void btnAddMemoPressed() {
        AddMemo.InitAddMemoFromMainScreen(this, this);
        startActivity(new Intent(this, AddMemo.class));
    }

    private void btnFriendsPressed() {
        // The current Facebook IDs are passed to the friends screen before it opens.
        SelectFriendsScreen.InitSelectFriendsScreenFromMainScreen(this, _mSelectedFriendsFacebook);
        startActivity(new Intent(this, SelectFriendsScreen.class));
    }

    private void btnLocationPressed() {
        SelectLocationScreen.InitSelectLocationScreenFromMainScreen(this);
        startActivity(new Intent(this, SelectLocationScreen.class));
    }

    private void btnClearLocationPressed() {
        // The coordinates stay stored but are no longer sent, since DoSearch checks only the name.
        _mSelectedLocationName = null;
        UpdateFilterButtons();
        DoSearch(null);
    }

    private void btnMyMemosPressed() {
        // After the toggle, UpdateFilterButtons sets the button's text and selected state to
        // match.
        _mOnlyMyMemos = !_mOnlyMyMemos;
        UpdateFilterButtons();
        DoSearch(null);
    }

    private void btnSortPressed() {
        ArrayList<String> options = new ArrayList<>();
        options.add(getString(R.string.sort_by_date));
        options.add(getString(R.string.sort_by_recommendations));
        options.add(getString(R.string.sort_by_distance));
        Utils.ShowPopupMenu(this, getString(R.string.sort_by), options, POPUP_REQUEST_SORT);
    }

    private void SetSortOrder(int order) {
        _mSortOrder = order;
        // Only distance order asks for location. The results of GPSManager's permission request
        // and popups come back through onActivityResult and onRequestPermissionsResult with these
        // codes.
        if (order == SORT_BY_DISTANCE) {
            GPSManager.TryToTurnGPSOn(this, true, MY_PERMISSIONS_REQUEST_LOCATION, POPUP_REQUEST_EXPLAIN_GPS_PERMISSIONS, POPUP_REQUEST_GPS_ENABLE);
        }
        UpdateFilterButtons();
        // Sorting only rearranges the memos already held; no new request is made.
        SortMemos();
        UpdateMemoList();
    }

    public void setSelectedFriendsFacebookCodes(JSONArray fbCodes, JSONArray appCodes) {
        // Null arrays become empty ones, so the length() calls in UpdateFilterButtons and in the
        // ruler loop never get null.
        _mSelectedFriendsFacebook = (fbCodes != null) ? fbCodes : new JSONArray();
        _mSelectedFriendsApp = (appCodes != null) ? appCodes : new JSONArray();
        UpdateFriendsRuler();
        UpdateFilterButtons();
        DoSearch(null);
    }

    public void setSelectedLocation(String address, String country, String city, double lat, double lon) {
        // The city is preferred, and an empty or null city falls back to the address. For example,
        // city "" with an address shows the address.
        _mSelectedLocationName = ((city != null) && (city.length() > 0)) ? city : address;
        _mSelectedLatitude = lat;
        _mSelectedLongitude = lon;
        UpdateFilterButtons();
        DoSearch(null);
    }

    /**
     * One item per selected friend; its X takes that friend out of the filter.
     */
    private void UpdateFriendsRuler() {
        // Old items are taken out of the layout before the list is cleared, otherwise their views
        // would remain beside the new ones.
        for (FriendsRulerItem item : _mFriendsRulerItems) {
            item.removeFromSuperView(_linFriendsRuler);
        }
        _mFriendsRulerItems.clear();

        for (int i = 0; i < _mSelectedFriendsFacebook.length(); i++) {
            String fbID = _mSelectedFriendsFacebook.optString(i);
            // Each item is built with its position i, which onClicked_X passes back as the index
            // into both friend arrays.
            _mFriendsRulerItems.add(new FriendsRulerItem(this, _linFriendsRuler, Splash.CalcReal(58), i, fbID, new FriendsRulerItem.FriendClickedListener() {
                @Override
                public void onClicked_Photo(int index) {
                }

                @Override
                public void onClicked_X(int index) {
                    RemoveSelectedFriend(index);
                }
            }));
        }
        // The ruler is hidden when no friend is selected.
        _linFriendsRuler.setVisibility(_mFriendsRulerItems.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void RemoveSelectedFriend(int index) {
        // The same index is removed from both arrays to keep them aligned, and the ruler is
        // rebuilt so the rest get new positions. For example, removing index 1 of three friends
        // leaves items 0 and 1.
        _mSelectedFriendsFacebook.remove(index);
        _mSelectedFriendsApp.remove(index);
        UpdateFriendsRuler();
        UpdateFilterButtons();
        DoSearch(null);
    }

    private void UpdateFilterButtons() {
        int friendsCount = _mSelectedFriendsFacebook.length();
        // With friends selected, the plural string gets the count, for example 3 for three
        // friends; with none, the "all friends" text is used.
        _btnFriends.setText((friendsCount > 0) ? getResources().getQuantityString(R.plurals.friends_selected, friendsCount, friendsCount) : getString(R.string.all_friends));
        _btnLocation.setText((_mSelectedLocationName != null) ? _mSelectedLocationName : getString(R.string.anywhere));
        _btnClearLocation.setVisibility((_mSelectedLocationName != null) ? View.VISIBLE : View.GONE);
        _btnMyMemos.setText(_mOnlyMyMemos ? R.string.my_memos_only : R.string.all_memos);
        _btnMyMemos.setSelected(_mOnlyMyMemos);
        String[] sortNames = {getString(R.string.sort_by_date), getString(R.string.sort_by_recommendations), getString(R.string.sort_by_distance)};
        // _mSortOrder must be 0, 1 or 2 to index this three-entry array.
        _btnSort.setText(sortNames[_mSortOrder]);
    }

    //###################################################################
    //                  Results of other screens
    //###################################################################

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK is the only result treated as success.
        boolean bOK = (resultCode == RESULT_OK);

        switch (requestCode) {
            case POPUP_REQUEST_SORT:
                if (bOK && (data != null)) {
                    // A missing "value" extra means date order.
                    SetSortOrder(data.getIntExtra("value", SORT_BY_DATE));
                }
                return;

            // GPS starts only if the user enabled it.
            case POPUP_REQUEST_GPS_ENABLE:
                if (bOK) {
                    PopupWaitingForGPSIfNeeded(this);
                    GPSManager.startGPS(this);
                }
                return;

            // After the explanation popup, the permission check runs again.
            case POPUP_REQUEST_EXPLAIN_GPS_PERMISSIONS:
                // This runs whatever the popup's result was, since bOK is not checked in this
                // case.
                GPSManager.validateGPSPermission(this, true, MY_PERMISSIONS_REQUEST_LOCATION, 0);
                return;

            default:
                break;
        }

        // Only request codes not handled above reach the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION) {
            // Only the first grant result is checked. A denial or an empty result array leaves GPS
            // off without any message.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // With permission granted, the listener shows the waiting alert and starts GPS
                // only when it reports GPS as enabled.
                GPSManager.validateGPSEnabled(this, true, POPUP_REQUEST_GPS_ENABLE, new GPSManager.onGpsListener() {
                    @Override
                    public void gpsStatus(boolean isGPSEnable) {
                        if (isGPSEnable) {
                            PopupWaitingForGPSIfNeeded(Main.this);
                            GPSManager.startGPS(Main.this);
                        }
                    }
                });
            }
        }
    }

    //###################################################################
    //                  Memo list
    //###################################################################

    private static class MemoListAdapter extends BaseAdapter {
        /**
         * Made once from the context given at construction and reused for every row.
         */
        private LayoutInflater mInflater;
        private Context mCtx;

        MemoListAdapter(Context ctx) {
            mCtx = ctx;
            mInflater = LayoutInflater.from(ctx);
        }

        /**
         * Count, items and views all read MyApplication.mArrMergedMemos, so the adapter holds no
         * copy of its own.
         */
        public int getCount() {
            return MyApplication.mArrMergedMemos.size();
        }

        public Object getItem(int position) {
            return MyApplication.mArrMergedMemos.get(position);
        }

        public long getItemId(int position) {
            // The row position serves as the ID, so IDs are not stable across searches.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no view is recycled. The ViewHolder stored in the tag
            // spares the findViewById calls later.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_memo, null);
                holder = new ViewHolder();
                holder.img = (RoundedImageView) convertView.findViewById(R.id.img);
                holder.lblBusinessName = (FontableTextView) convertView.findViewById(R.id.lblBusinessName);
                holder.lblCity = (FontableTextView) convertView.findViewById(R.id.lblCity);
                holder.lblCat = (FontableTextView) convertView.findViewById(R.id.lblCat);
                holder.lblCount = (FontableTextView) convertView.findViewById(R.id.lblCount);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MemoMergedItem memo = MyApplication.mArrMergedMemos.get(position);
            holder.lblBusinessName.setText(memo.businessName);
            holder.lblCity.setText(memo.businessCity);
            holder.lblCat.setText(Utils.GetCatNames(memo.arrMergedCatIDs));
            // Number of deltas in the merged memo, shown through the plural string.
            int count = memo.arrDeltas.size();
            holder.lblCount.setText(mCtx.getResources().getQuantityString(R.plurals.number_of_memos, count, count));

            // Cleared first, so a recycled row does not keep the previous memo's picture while
            // loading, or when this memo has no deltas.
            holder.img.setImageBitmap(null);
            if (count > 0) {
                // The image key is "memoID(creatorID)", as MemoCard builds it.
                String image = memo.arrDeltas.get(0).image;
                String key = memo.arrDeltas.get(0).deltaMemoID + "(" + memo.arrDeltas.get(0).memoCreatorID + ")";
                Utils.ShowImage(mCtx, image, holder.img, key, R.mipmap.no_image_add_memo);
            }
            return convertView;
        }

        /**
         * Holds one row's views and is stored as that row's tag.
         */
        static class ViewHolder {
            RoundedImageView img;
            FontableTextView lblBusinessName;
            FontableTextView lblCity;
            FontableTextView lblCat;
            FontableTextView lblCount;
        }
    }
}
