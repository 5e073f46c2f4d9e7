/*
 * Lets the user pick friends from a searchable, alphabetical list and hands the chosen IDs back to
 * the main screen. The static InitSelectFriendsScreenFromMainScreen must run before this activity
 * starts, because it fills the static full and display lists that every other method reads. Each
 * resume refills the display list with every friend. Typing restarts a one-second timer whose task
 * filters that list by name prefix. Tapping a row toggles the selection flag on the shared item
 * object, and Back collects the selected IDs from the full list into two parallel JSON arrays for
 * Main.
 */
package com.lansavex.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lansavex.android.networking.Audit;
import com.lansavex.android.objects.MemoUserItem;
import com.lansavex.android.utils.FontableButton;
import com.lansavex.android.utils.FontableEditText;
import com.lansavex.android.utils.FontableTextView;
import com.lansavex.android.utils.RoundedImageView;
import com.lansavex.android.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;

public class SelectFriendsScreen extends MyActivity{

    /**
     * Created lazily by the first UpdateSearchList call and then reused for every later refresh.
     */
    private FriendsListAdapter mFriendsListAdapter = null;

    /**
     * Set only by the static init; when it is null, Back just closes the screen without reporting
     * a selection.
     */
    private static Main _mMainScreenVC = null;

    private Button _btnBack = null;
    private FontableTextView _lblTitle = null;

    private FontableButton _btnClear = null;
    private RelativeLayout _btnClearSearchTxt = null;
    private ListView _lstSearch = null;
    private FontableEditText _txtSearch = null;

    /**
     * Both lists stay null until the static init runs. The display list is a filtered subset that
     * holds the same item objects as the full list, so a flag set through either list is seen by
     * both.
     */
    private static ArrayList<MemoUserItem> _mArrAllFriends = null;
    private static ArrayList<MemoUserItem> _mArrDisplayFriends = null;

    private Handler mAutoCompleteSearchTimerHandler = new Handler();
    /**
     * Zero means no search is pending; any other value only marks that a delayed filter is
     * scheduled.
     */
    private long mAutoCompleteSearchTimerStartTime = 0;
    private Runnable mAutoCompleteSearchTimerTask = new Runnable(){
        public void run() {
            // Clearing the flag here lets the next keystroke schedule a fresh search after this
            // one runs.
            if (mAutoCompleteSearchTimerStartTime != 0){
                mAutoCompleteSearchTimerHandler.removeCallbacks(mAutoCompleteSearchTimerTask);
                mAutoCompleteSearchTimerStartTime = 0;

                UpdateListWithFilter(_txtSearch.getText().toString());
            }
        }
    };

    /**
     * Items are taken by reference from MyApplication.mFriends, so the isSelected flags written
     * below also change those shared objects.
     */
    public static void InitSelectFriendsScreenFromMainScreen(Main mainScreenVC, JSONArray defSelectedFriendObjIDs){
        _mMainScreenVC = mainScreenVC;

        _mArrAllFriends = new ArrayList<MemoUserItem>();
        _mArrDisplayFriends = new ArrayList<MemoUserItem>();

        int numOfItems = MyApplication.mFriends.size();
        for (int i=0; i<numOfItems; i++){
            MemoUserItem currentItem = MyApplication.mFriends.get(i);
            _mArrAllFriends.add(currentItem);
        }

        //order the items in the array by name - <AZ>
        Collections.sort(_mArrAllFriends, new Comparator<MemoUserItem>(){
            public int compare(MemoUserItem p1, MemoUserItem p2){
                return p1.fbName.compareTo(p2.fbName);
            }
        });

        MemoUserItem meItem = new MemoUserItem();
        meItem.fbName = mainScreenVC.getString(R.string.me);
        meItem.fbID = MyApplication.mMyUser.fbID;
        meItem.appID_X = MyApplication.mMyUser.appID_X;
        // Added after sorting so the "me" entry always stays first. For example, friends Zoe and
        // Amy become [me, Amy, Zoe].
        _mArrAllFriends.add(0, meItem);

        numOfItems = _mArrAllFriends.size();
        for (int i=0; i<numOfItems; i++){
            MemoUserItem currentItem = _mArrAllFriends.get(i);
            // Every item's flag is overwritten, so a selection left over from an earlier visit is
            // replaced by the IDs passed in.
            currentItem.isSelected = Utils.DoesArrayContain(defSelectedFriendObjIDs, currentItem.fbID);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_friends);

        LayoutElements();
    }

    public void onDestroy(){
        super.onDestroy();
    }

    public void onResume(){
        super.onResume();
        // viewDidAppear runs on every resume and resets the display list to all friends, even if
        // the search box still holds text.
        viewWillAppear();

        viewDidAppear();
    }

    private void StopAutoCompleteSearchTimer(){
        if (mAutoCompleteSearchTimerStartTime != 0) {
            mAutoCompleteSearchTimerHandler.removeCallbacks(mAutoCompleteSearchTimerTask);
            mAutoCompleteSearchTimerStartTime = 0;
        }
    }

    /**
     * Does nothing while a search is already pending, so the existing deadline is kept.
     */
    private void StartAutoCompleteSearchTimer(long afterMS) {
        if (mAutoCompleteSearchTimerStartTime == 0)    {
            mAutoCompleteSearchTimerStartTime = System.currentTimeMillis();
            mAutoCompleteSearchTimerHandler.removeCallbacks(mAutoCompleteSearchTimerTask);
            mAutoCompleteSearchTimerHandler.postDelayed(mAutoCompleteSearchTimerTask, afterMS);
        }
    }

    /**
     * Stopping before starting moves the deadline on each call. Keystrokes at 0, 400 and 800 ms
     * give a single filter at 1800 ms.
     */
    private void triggerAutoCompleteSearchAfterDelay(long afterMS) {
        StopAutoCompleteSearchTimer();
        StartAutoCompleteSearchTimer(afterMS);
    }

    private void LayoutElements(){
        _btnBack = (Button)findViewById(R.id.btnBack);
        _lblTitle = (FontableTextView)findViewById(R.id.lblTitle);
        _btnClear = (FontableButton)findViewById(R.id.btnClear);

        _btnClearSearchTxt = (RelativeLayout)findViewById(R.id.btnClearSearchTxt);
        _txtSearch = (FontableEditText)findViewById(R.id.txtSearch);
        _txtSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Debounces filtering so the list is rebuilt once after typing pauses, not on
                // every character.
                triggerAutoCompleteSearchAfterDelay(1000);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, final int before, int count) {}
        });

        _lstSearch = (ListView)findViewById(R.id.lstSearch);
        _lstSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a click position that lies beyond the current filtered list.
                if (position < _mArrDisplayFriends.size()) {
                    boolean isSelectedOld = _mArrDisplayFriends.get(position).isSelected;
                    _mArrDisplayFriends.get(position).isSelected = !isSelectedOld;

                    UpdateButtons();
                    // Redraws the rows so the checkmark matches the toggled flag.
                    UpdateSearchList();
                }
            }
        });

        _btnBack.setOnClickListener(new View.OnClickListener() {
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
     * Scans the full list rather than the filtered one, so Clear stays visible while a selected
     * friend is hidden by the search.
     */
    private void UpdateButtons(){
        boolean hasSelectedItems = false;
        final int numOfAllFriends = _mArrAllFriends.size();
        for (int i=0; i<numOfAllFriends; i++) {
            MemoUserItem item = _mArrAllFriends.get(i);
            if (item.isSelected) {
                hasSelectedItems = true;
                break;
            }
        }
        _btnClear.setVisibility((hasSelectedItems) ? View.VISIBLE : View.INVISIBLE);
    }

    private void viewWillAppear(){

    }

    private void viewDidAppear(){
        Audit.markTime();
        Audit.AuditReportOpenScreen(this, "Select Friends Screen");

        UpdateButtons();

        UpdateListWithFilter("");
    }

    private void btnClearPressed(){
        // Setting the text also fires the watcher, which schedules one more filter a second later.
        // The direct call below refreshes the list at once.
        _txtSearch.setText("");

        final int numOfAllFriends = _mArrAllFriends.size();
        for (int i=0; i<numOfAllFriends; i++) {
            _mArrAllFriends.get(i).isSelected = false;
        }

        UpdateListWithFilter("");
    }

    private void btnClearSearchTxtPressed(){
        _txtSearch.setText("");
        UpdateListWithFilter("");
    }

    /**
     * The loop reads the full list, so selections hidden by the current filter are still returned.
     * Index i of both arrays refers to the same friend: selecting me and Amy gives [myFbID,
     * amyFbID] and [myAppID, amyAppID].
     */
    private void btnBackPressed(){

        if (_mMainScreenVC != null){

            JSONArray selectedFriendObjIDsFacebook = new JSONArray();
            JSONArray selectedFriendObjIDsApp = new JSONArray();

            final int numOfAllFriends = _mArrAllFriends.size();
            for (int i=0; i<numOfAllFriends; i++) {
                MemoUserItem item = _mArrAllFriends.get(i);
                if (item.isSelected) {
                    selectedFriendObjIDsFacebook.put(item.fbID);
                    selectedFriendObjIDsApp.put(item.appID_X);
                }
            }

            _mMainScreenVC.setSelectedFriendsFacebookCodes(selectedFriendObjIDsFacebook, selectedFriendObjIDsApp);
            Main.setHowToHandleListOnReturn(0);
        }

        //navigate back to the previous screen
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Uses a case-insensitive prefix match on the name. For example, "am" becomes "AM", which
     * matches "Amy" but not "Sam". An empty string keeps every friend.
     */
    private void UpdateListWithFilter(String searchStrCriteria){

        searchStrCriteria = searchStrCriteria.toUpperCase();

        _mArrDisplayFriends.clear();

        final int numOfAllFriends = _mArrAllFriends.size();
        for (int i=0; i<numOfAllFriends; i++){
            MemoUserItem item = _mArrAllFriends.get(i);

            if ((searchStrCriteria.length() == 0) || (item.fbName.toUpperCase().startsWith(searchStrCriteria))){
                _mArrDisplayFriends.add(item);
            }
        }

        UpdateButtons();

        UpdateSearchList();
    }

    private class FriendsListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private SelectFriendsScreen mCtx;

        public FriendsListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mCtx = (SelectFriendsScreen)context;
            UpdateData();
        }

        public int getCount() {
            // Reads the shared display list directly, so notifyDataSetChanged picks up each
            // refilter without copying data.
            return _mArrDisplayFriends.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row is inflated on every call, and the holder is used only to gather this row's
         * views.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            MemoUserItem curr = null;
            if (position < _mArrDisplayFriends.size()){
                curr = _mArrDisplayFriends.get(position);
            }

            FriendsGroupCellHolder holder = new FriendsGroupCellHolder();
            convertView = mInflater.inflate(R.layout.list_item_select_friends, null);
            holder.relAll = (RelativeLayout)convertView.findViewById(R.id.relAll);
            holder._imgFB = (RoundedImageView)convertView.findViewById(R.id._imgFB);
            holder._lbl = (FontableTextView)convertView.findViewById(R.id._lbl);
            holder._imgCheck = (ImageView)convertView.findViewById(R.id._imgCheck);

            Utils.SetFacebookImage(mCtx, holder._imgFB, curr.fbID);

            // Resource 0 removes the background, which hides the checkmark for unselected friends.
            holder._imgCheck.setBackgroundResource((curr.isSelected) ? R.mipmap.vvv : 0);

            holder._lbl.setText(curr.fbName);

            return convertView;
        }

        public void UpdateData(){

        }
    }
    /**
     * Groups the child views of one list row.
     */
    static class FriendsGroupCellHolder {
        RelativeLayout relAll;
        RoundedImageView _imgFB;
        FontableTextView _lbl;
        ImageView _imgCheck;
    }


    /**
     * Before LayoutElements runs, the list view is null and nothing is drawn. The work is posted
     * to the UI thread: the first call creates and attaches the adapter, and later calls only
     * notify it.
     */
    private void UpdateSearchList(){

        if (_lstSearch == null)
            return;

        runOnUiThread(new Runnable() {
            public void run() {
                if (mFriendsListAdapter == null){
                    mFriendsListAdapter = new FriendsListAdapter(SelectFriendsScreen.this);
                    _lstSearch.setAdapter(mFriendsListAdapter);
                }
                else{
                    mFriendsListAdapter.UpdateData();
                    mFriendsListAdapter.notifyDataSetChanged();
                }
            }
        });
    }

}
