/*
 * Robolectric tests that drive the Main screen and the screens it opens, then check both what Main
 * sent to the server and what its memo list shows. Memos are created by posting to
 * memos/creatememo with the signed-in user's code. Searches are started by typing, pressing or
 * returning to Main. Each check waits until SERVER has recorded a new memos/findmemos request and
 * the progress indicator is gone, then reads that last request's parameters and builds the list
 * rows from the adapter. State is shared through static fields: daveCode and carolCode here, and
 * MyApplication's user, location and merged memo list, which tests set directly and reset with
 * GPSManager.stopGPS or a fresh MemoUserItem.
 */
package com.lansavex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lansavex.android.location.GPSManager;
import com.lansavex.android.objects.MemoUserItem;
import com.lansavex.android.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Search, filters and sort on Main; the friends and location filters; no internet. */
public class MainScreenTest extends AppTestBase {
    // Places of stubs/data/places.json: id, name, address, country, city, latitude, longitude.
    private static final String[] HAIFA_CAFE = {"pl_hfa_cafe", "Wadi Nisnas Coffee Corner",
            "4 Khuri St, Wadi Nisnas, Haifa District", "Israel", "Haifa", "32.8159", "34.9943"};
    /**
     * Fields 5 and 6 are parsed as doubles by write, so they must stay plain decimal strings.
     */
    private static final String[] LONDON_GALLERY = {"pl_ldn_gallery", "Thameside Print Gallery",
            "14 Southwark St, London SE1 1RQ, UK", "United Kingdom", "London", "51.5052", "-0.0915"};
    private static final String[] TLV_MUSEUM = {"pl_tlv_museum", "Rothschild Light & Design Museum",
            "41 Rothschild Blvd, Tel Aviv-Yafo, Israel", "Israel", "Tel Aviv-Yafo", "32.0637", "34.7745"};
    /**
     * The business names that memos(main) returns, used to state expected list order.
     */
    private static final String HFA = HAIFA_CAFE[1], LDN = LONDON_GALLERY[1], TLV = TLV_MUSEUM[1];

    /** In the text of every memo this class writes, so searching for it finds just those. */
    private static final String TAG = "wombat" + Long.toString(System.nanoTime() % 1000000, 36);
    /**
     * Both stay null until carolWithMemos has run once; they are static, so later test methods in
     * the same class load reuse them in their friendsCodes checks.
     */
    private static String daveCode, carolCode;

    /**
     * The first time: Dave writes (public) London "see", then a second later Haifa "eat"; Carol writes
     * (public) Haifa "eat,feel", then a second later (private) Tel Aviv "see". Returns Main for Carol.
     */
    private static Main carolWithMemos() throws Exception {
        // Only the first call writes memos; later calls just sign Carol in and rely on the memos
        // already written under TAG.
        if (daveCode == null) {
            Main dave = signIn("tok-dave");
            write(dave, LONDON_GALLERY, "1", false, TAG);
            // More than a second between the two memos gives them distinct times even at
            // one-second precision, which the newest-first assertions depend on.
            Thread.sleep(1100);
            write(dave, HAIFA_CAFE, "2", false, TAG);
            // Read before the user is replaced on the next line, while Dave is still the signed-in
            // user.
            daveCode = MyApplication.mMyUser.appID_X;
            MyApplication.mMyUser = new MemoUserItem();   // signed out, so the next Main signs in again
            Main carol = signIn("tok-carol");
            // Categories 2 and 4 on top of Dave's 2 at the same place are why the Haifa row later
            // shows "eat,feel" and "2 memos".
            write(carol, HAIFA_CAFE, "2,4", false, TAG);
            Thread.sleep(1100);
            // The only private memo, so with My memos on only Carol's memos come back: Tel Aviv
            // and her public Haifa memo.
            write(carol, TLV_MUSEUM, "1", true, TAG);
            carolCode = MyApplication.mMyUser.appID_X;
            return carol;
        }
        return signIn("tok-carol");
    }

    /** Creates a memo the way AddMemo.tryToCreateMemoBy does; returns its code. */
    private static String write(Activity ctx, String[] place, String cats, boolean isPrivate, String text) throws Exception {
        // Parameter names and values follow the creatememo request; userCode comes from whoever is
        // signed in when write runs, which decides the memo's owner.
        JSONObject p = new JSONObject();
        p.put("userCode", MyApplication.mMyUser.serverUserID);
        p.put("businessName", place[1]);
        p.put("businessAddress", place[2]);
        p.put("businessState", place[3]);
        p.put("businessCity", place[4]);
        // Coordinates go through Utils.SetDoubleParam rather than put, so they are formatted the
        // same way the app formats them.
        Utils.SetDoubleParam("latitude", Double.parseDouble(place[5]), p);
        Utils.SetDoubleParam("longitude", Double.parseDouble(place[6]), p);
        p.put("businessGoogleMapId", place[0]);
        p.put("memoText", text);
        p.put("memoImage", "GooglePlaceID:" + place[0]);
        p.put("categoryCodes", cats);
        p.put("memoIsPrivate", isPrivate ? "1" : "0");
        JSONObject answer = send(ctx, "memos/creatememo", p);
        // The new memo's code is read from Data.Code in the answer; a missing code makes
        // startsWith below throw, and a wrong one fails with the whole answer as the message.
        String code = Utils.GetStringFromDict(Utils.GetDictFromDict(answer, "Data"), "Code");
        assertTrue(answer.toString(), code.startsWith("M"));
        return code;
    }

    /**
     * The number of findmemos requests recorded so far; callers keep it as a before-value to
     * detect a new search.
     */
    private static int searches() {
        return SERVER.requests("memos/findmemos").size();
    }

    /** The parameters of Main's last search, once its answer is shown. */
    private static Map<String, String> searched(Main main, int before) {
        // Waiting for the request alone could read the rows before the answer is rendered, so the
        // hidden progress indicator is required too.
        waitFor("search", () -> searches() > before && main.findViewById(R.id.actInd).getVisibility() == View.GONE);
        List<Map<String, String>> all = SERVER.requests("memos/findmemos");
        return all.get(all.size() - 1);
    }

    /**
     * The count is taken before the text changes, so the search the change triggers is the one
     * detected.
     */
    private static Map<String, String> type(Activity a, String text) {
        int before = searches();
        ((EditText) a.findViewById(R.id.txtSearch)).setText(text);
        // Advances the clock a second so a search started by the text change gets to run before
        // anything is read.
        idleFor(1000);
        // Other screens do not send findmemos, so for them only the text is set and null is
        // returned.
        return a instanceof Main ? searched((Main) a, before) : null;
    }

    /**
     * Same before/after pattern as type, for a button that starts a search.
     */
    private static Map<String, String> press(Main main, int id) {
        int before = searches();
        click(main, id);
        return searched(main, before);
    }

    /** The texts in view id of each row a list shows. */
    private static List<String> rows(Activity a, int listId, int id) {
        ListView list = a.findViewById(listId);
        List<String> texts = new ArrayList<>();
        // Each row view is built afresh through getView with no recycled view, so all rows are
        // read, not only the ones on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static List<String> memos(Main main) {
        return rows(main, R.id.lstMemos, R.id.lblBusinessName);
    }

    private static void tap(Activity a, int listId, int position) {
        ListView list = a.findViewById(listId);
        // Position doubles as the item id, as the list's click listener receives it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idleFor(0);
    }

    /** Opens the PopupMenu that from asked for, picks one option, and hands the result back. */
    private static void choose(Activity from, int option) {
        // getNext removes the request, so each request can be answered only once; the assertion
        // fails if Main opened anything other than PopupMenu.
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(PopupMenu.class.getName(), asked.intent.getComponent().getClassName());
        PopupMenu menu = Robolectric.buildActivity(PopupMenu.class, asked.intent).setup().get();
        tap(menu, R.id.lstPopupMenuLines, option);
        // Feeds the menu's result code and intent back to the opener as if the menu had closed,
        // which is what makes Main act on the choice.
        shadowOf(from).receiveResult(asked.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        idleFor(0);
    }

    private static String title(Activity popup) {
        return ((TextView) popup.findViewById(R.id.lblTitle)).getText().toString();
    }

    /** Main is in front again, as when a screen it opened closes. */
    private static void backTo(Main main) {
        // Pausing before resuming makes onResume run again, which is where Main reads the return
        // codes set through its static setters.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        idleFor(0);
    }

    private static boolean alertAsked(Activity a) {
        // Peeks without removing, so a later answer call can still open the box.
        ShadowActivity.IntentForResult last = shadowOf(a).peekNextStartedActivityForResult();
        return last != null && last.intent.getComponent().getClassName().equals(PopupMessageBox.class.getName());
    }

    /** The fine-location permission and a last known GPS location (for the Places stand-in's findCurrentPlace). */
    private static void grantLocation(double lat, double lon) {
        // Both the permission and a GPS fix are set, because the location screen's current-place
        // lookup needs each of them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        // Timestamped now so the fix is as fresh as possible.
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void searchesByTextCategoryAndMyMemosAndSorts() throws Exception {
        Main main = carolWithMemos();
        // TAG is unique to this class load, so the results hold only this class's three places.
        Map<String, String> sent = type(main, TAG);
        assertEquals(MyApplication.mMyUser.serverUserID, sent.get("userCode"));
        assertEquals("1", sent.get("pageNumber"));
        assertEquals("0", sent.get("onlyPrivateMemos"));
        assertEquals("0", sent.get("useLocation"));
        // Tel Aviv was written last, Dave's London first, so date order puts London at the end.
        assertEquals(Arrays.asList(TLV, HFA, LDN), memos(main));                  // newest first
        assertEquals("Haifa", rows(main, R.id.lstMemos, R.id.lblCity).get(1));
        // Row 1 is Haifa; its categories merge Carol's "2,4" and Dave's "2".
        assertEquals("eat,feel", rows(main, R.id.lstMemos, R.id.lblCat).get(1));   // Carol's and Dave's
        assertEquals("2 memos", rows(main, R.id.lstMemos, R.id.lblCount).get(1));

        // One category at a time; pressing it again shows all; "sleep" is coming soon.
        assertEquals("1", press(main, R.id.viewCat1).get("categoryCodes"));
        // Category 1 ("see") matches only the London and Tel Aviv memos.
        assertEquals(Arrays.asList(TLV, LDN), memos(main));
        // Pressing the same category again removes the categoryCodes parameter altogether instead
        // of sending an empty one.
        assertNull(press(main, R.id.viewCat1).get("categoryCodes"));
        assertEquals(3, memos(main).size());
        // viewCat6 shows the coming-soon box and must not start a search, which the unchanged
        // count proves.
        int before = searches();
        click(main, R.id.viewCat6);
        assertEquals(main.getString(R.string.coming_soon), title(answer(main, PopupMessageBox.class, R.id.btnOk)));
        assertEquals(before, searches());

        // My memos is a toggle: the first press sends 1, the second 0.
        assertEquals("1", press(main, R.id.btnMyMemos).get("onlyPrivateMemos"));
        assertEquals(Arrays.asList(TLV, HFA), memos(main));
        assertEquals("0", press(main, R.id.btnMyMemos).get("onlyPrivateMemos"));

        click(main, R.id.btnSort);
        // Option 1 of the sort menu; Haifa, the only place with two memos, moves to the top.
        choose(main, 1);                                                         // recommendations
        assertEquals(Arrays.asList(HFA, TLV, LDN), memos(main));
        click(main, R.id.btnSort);
        choose(main, 0);                                                         // date
        assertEquals(Arrays.asList(TLV, HFA, LDN), memos(main));

        // Distance, from the location as GPSManager keeps it after a fix: London, then Haifa.
        MyApplication.mLocationLatitude = 51.5072;
        // Set directly as GPSManager keeps a fix; from central London the gallery is nearest, and
        // Haifa (32.8N) is nearer than Tel Aviv (32.06N).
        MyApplication.mLocationLongitude = -0.1276;
        click(main, R.id.btnSort);
        choose(main, 2);
        assertEquals(Arrays.asList(LDN, HFA, TLV), memos(main));
        assertEquals(main.getString(R.string.sort_by_distance), ((TextView) main.findViewById(R.id.btnSort)).getText().toString());
        MyApplication.mLocationLatitude = 32.794;
        MyApplication.mLocationLongitude = 34.9896;
        // The broadcast alone must make Main re-sort: from 32.794, 34.9896 the cafe is about 2 km
        // away, Tel Aviv about 80 km, London thousands.
        main.sendBroadcast(new Intent("com.memo.android.memo.GPSLocationChanged"));
        idleFor(0);
        assertEquals(Arrays.asList(HFA, TLV, LDN), memos(main));
        // Without this the next test would start with a stored location.
        GPSManager.stopGPS(main);                                               // forgets the location

        // A refused search shows the server's message.
        MyApplication.mMyUser.serverUserID = "U0";
        // The text must differ from the last search so a new one is sent, now with an unknown user
        // code.
        type(main, TAG + " again");
        // The title is the server's refusal message, not a fixed string.
        assertEquals("unknown user; sign in first", title(answer(main, PopupMessageBox.class, R.id.btnOk)));
    }

    @Test
    public void returnCodesFromOtherScreens() throws Exception {
        Main main = signIn("tok-carol");
        String text = TAG.replace("wombat", "numbat");                         // not in the other tests' memos
        // A search for a text no memo has yet, so Main has a search in place before the two
        // private memos are written.
        type(main, text);
        write(main, TLV_MUSEUM, "4", true, text);
        String code = write(main, LONDON_GALLERY, "4", true, text);
        // Tel Aviv is nearer, so the memo in London, whose code was kept, ends up in row 1.
        MyApplication.mLocationLatitude = 32.0853;                              // in Tel Aviv, sorted by distance
        MyApplication.mLocationLongitude = 34.7818;
        click(main, R.id.btnSort);
        choose(main, 2);

        // 4: AddMemo created a memo: search again, scroll to it, show the toast for a few seconds.
        Main.setHowToHandleListOnReturn(4);
        // The code must be one of the results, or there is no row to select.
        Main.setCodeOfMessageToMakeVisible(code);
        Main.setTextForToast(main.getString(R.string.saved_as_private));
        int before = searches();
        // Resuming with return code 4 must search again, select the saved memo's row and show the
        // toast.
        backTo(main);
        searched(main, before);
        assertEquals(Arrays.asList(TLV, LDN), memos(main));
        assertEquals(1, ((ListView) main.findViewById(R.id.lstMemos)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewToast).getVisibility());
        assertEquals(main.getString(R.string.saved_as_private), ((TextView) main.findViewById(R.id.lblToast)).getText().toString());
        // After three seconds the toast must be hidden again.
        idleFor(3000);
        assertEquals(View.GONE, main.findViewById(R.id.viewToast).getVisibility());

        // 3: ShowMemo deleted one from the shared list: shown again without a search.
        MyApplication.mArrMergedMemos.remove(1);
        // Code 3 redraws from MyApplication.mArrMergedMemos without asking the server, so the row
        // removed locally disappears.
        Main.setHowToHandleListOnReturn(3);
        // Kept to check that neither code 3 nor the later plain resume adds a search beyond the
        // one code 2 starts.
        before = searches();
        backTo(main);
        assertEquals(Arrays.asList(TLV), memos(main));
        // 2: search again; each code is handled once.
        Main.setHowToHandleListOnReturn(2);
        backTo(main);
        searched(main, before);
        // London is back because the removal was only in the local list; the server still has the
        // memo.
        assertEquals(Arrays.asList(TLV, LDN), memos(main));
        backTo(main);
        // The third resume sent nothing, so code 2 was cleared after use.
        assertEquals(before + 1, searches());
        GPSManager.stopGPS(main);                                               // forgets the location
    }

    @Test
    public void friendsPickedOnSelectFriendsScreen() throws Exception {
        Main main = carolWithMemos();
        type(main, TAG);
        click(main, R.id.btnFriends);
        SelectFriendsScreen friends = next(main, SelectFriendsScreen.class);
        // On the friends screen typing filters friends locally; type returns null there and no
        // findmemos is waited for.
        type(friends, "da");
        assertEquals(Arrays.asList("Dave Davis"), rows(friends, R.id.lstSearch, R.id._lbl));
        // Picking a search result makes the clear button appear; clearing hides it and lists every
        // friend with "me" first.
        tap(friends, R.id.lstSearch, 0);
        assertEquals(View.VISIBLE, friends.findViewById(R.id.btnClear).getVisibility());
        click(friends, R.id.btnClear);
        assertEquals(View.INVISIBLE, friends.findViewById(R.id.btnClear).getVisibility());
        List<String> all = rows(friends, R.id.lstSearch, R.id._lbl);
        assertEquals(main.getString(R.string.me), all.get(0));
        tap(friends, R.id.lstSearch, 0);
        tap(friends, R.id.lstSearch, all.indexOf("Dave Davis"));
        int before = searches();
        click(friends, R.id.btnBack);
        assertTrue(friends.isFinishing());

        // Codes go in the order picked, comma-separated, with no spaces.
        assertEquals(carolCode + "," + daveCode, searched(main, before).get("friendsCodes"));
        assertEquals(Arrays.asList(TLV, HFA, LDN), memos(main));
        LinearLayout ruler = main.findViewById(R.id.linFriendsRuler);
        // One ruler entry per picked friend, and the friends button shows the count.
        assertEquals(2, ruler.getChildCount());
        assertEquals("2 friends", ((TextView) main.findViewById(R.id.btnFriends)).getText().toString());

        // The ruler's X takes "me" out: Dave's memos only.
        before = searches();
        // The first ruler entry is "me", so its X leaves only Dave's code.
        ruler.getChildAt(0).findViewById(R.id.btnX).performClick();
        assertEquals(daveCode, searched(main, before).get("friendsCodes"));
        assertEquals(Arrays.asList(HFA, LDN), memos(main));
        // Haifa now counts only Dave's memo and shows the singular form.
        assertEquals("1 memo", rows(main, R.id.lstMemos, R.id.lblCount).get(0));
        assertEquals(1, ruler.getChildCount());
        assertEquals("1 friend", ((TextView) main.findViewById(R.id.btnFriends)).getText().toString());
    }

    @Test
    public void dateOrderGoesByEachPlacesNewestMemo() throws Exception {
        String text = TAG.replace("wombat", "quokka");                         // not in the other tests' memos
        Main carol = signIn("tok-carol");
        // Carol's London memo is older than her Haifa memo by over a second.
        write(carol, LONDON_GALLERY, "1", false, text);
        Thread.sleep(1100);
        write(carol, HAIFA_CAFE, "2", false, text);
        // A fresh empty user makes the next signIn sign in again as a different account.
        MyApplication.mMyUser = new MemoUserItem();
        write(signIn("tok-dave"), LONDON_GALLERY, "1", false, text);           // a newer friend memo at the older place
        MyApplication.mMyUser = new MemoUserItem();
        Main main = signIn("tok-carol");
        type(main, text);
        // London comes first because Dave's memo there is newer than Carol's Haifa memo, though
        // Carol's London memo is the oldest of the three.
        assertEquals(Arrays.asList(LDN, HFA), memos(main));
    }

    @Test
    public void locationPickedOnSelectLocationScreen() throws Exception {
        grantLocation(32.8159, 34.9943);                                          // at the Haifa cafe
        Main main = carolWithMemos();
        type(main, TAG);
        click(main, R.id.btnLocation);
        SelectLocationScreen location = next(main, SelectLocationScreen.class);
        // Lets the screen start its current-place lookup before polling.
        idleFor(100);
        // The cafe is at the granted GPS position, so its address must come first once the current
        // places arrive.
        waitFor("current places", () -> rows(location, R.id.lstSearch, R.id.lblAddress).indexOf(HAIFA_CAFE[2]) == 0);
        assertEquals(18, rows(location, R.id.lstSearch, R.id.lblAddress).size());

        // Typing switches the list from nearby places to city predictions.
        type(location, "Haif");
        waitFor("city predictions", () -> rows(location, R.id.lstSearch, R.id.lblAddress).equals(Arrays.asList("Haifa, Israel")));
        int before = searches();
        ListView list = location.findViewById(R.id.lstSearch);
        // The click goes to the row's relAll view, which handles picks here, not to the list's
        // item click.
        list.getAdapter().getView(0, null, list).findViewById(R.id.relAll).performClick();
        // The screen finishes on its own after a pick, which then sends Main's search.
        waitFor("the pick", location::isFinishing);

        Map<String, String> sent = searched(main, before);
        assertEquals("1", sent.get("useLocation"));
        // The sent coordinates are the city's, not the cafe's; a comma decimal separator is
        // accepted by replacing it before parsing.
        assertEquals(32.794, Double.parseDouble(sent.get("latitude").replace(',', '.')), 1e-6);
        assertEquals(34.9896, Double.parseDouble(sent.get("longitude").replace(',', '.')), 1e-6);
        // Only the Haifa memo comes back with the location set.
        assertEquals(Arrays.asList(HFA), memos(main));
        assertEquals("Haifa", ((TextView) main.findViewById(R.id.btnLocation)).getText().toString());

        // Clearing the location searches again with useLocation 0 and brings back all three
        // places.
        assertEquals("0", press(main, R.id.btnClearLocation).get("useLocation"));
        assertEquals(3, memos(main).size());
        assertEquals(main.getString(R.string.anywhere), ((TextView) main.findViewById(R.id.btnLocation)).getText().toString());
    }

    @Test
    public void clearThenAPlaceWithoutAddressPartsOnSelectLocationScreen() throws Exception {
        grantLocation(32.8159, 34.9943);
        Main main = signIn("tok-carol");
        click(main, R.id.btnLocation);
        SelectLocationScreen location = next(main, SelectLocationScreen.class);
        idleFor(100);
        waitFor("current places", () -> rows(location, R.id.lstSearch, R.id.lblAddress).size() == 18);
        // Clear empties the results, and the list is told before the search that follows.
        click(location, R.id.btnClear);
        ListView list = location.findViewById(R.id.lstSearch);
        // The adapter and the ListView must both show zero, meaning the list was notified of the
        // clear, not just given empty data.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, list.getCount());

        // That search finds just a place without address parts; it is shown and can be picked.
        GPSTest.places("[{\"id\":\"pl_pier\",\"name\":\"Old Pier\",\"address\":\"1 Pier Rd\",\"lat\":32.8,\"lng\":34.99,\"types\":[\"park\"]}]");
        // Gives the search after the clear time to run against the one-place data just set.
        idleFor(1000);
        waitFor("the pier", () -> rows(location, R.id.lstSearch, R.id.lblAddress).equals(Arrays.asList("1 Pier Rd")));
        int before = searches();
        list.getAdapter().getView(0, null, list).findViewById(R.id.relAll).performClick();
        waitFor("the pick", location::isFinishing);
        // A place with only an address and coordinates still gives a usable location.
        assertEquals("1", searched(main, before).get("useLocation"));
    }

    @After
    public void defaultPlaces() {
        // Clears the places.data system property after every test so replaced place data does not
        // reach later tests.
        System.clearProperty("places.data");
    }

    @Test
    public void lostConnectionShowsNoInternet() {
        Main main = signIn("tok-carol");
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network reported as disconnected, used both as the broadcast's extra and later
        // as the manager's state.
        NetworkInfo wifiOff = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifiOff);

        int before = searches();
        main.sendBroadcast(lost);                                     // a Wi-Fi change while online (mobile)
        // While the connectivity manager still reports mobile as connected, the broadcast only
        // triggers a new search and no alert.
        searched(main, before);                                       // searches again
        assertFalse(alertAsked(main));

        // Only with Wi-Fi and mobile both disconnected does the same broadcast show the
        // no-internet box.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOff);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        main.sendBroadcast(lost);
        idleFor(0);
        assertEquals(main.getString(R.string.no_internet), title(answer(main, PopupMessageBox.class, R.id.btnOk)));

        main.sendBroadcast(lost);                                     // still offline: no second alert
        idleFor(0);
        // A repeated offline broadcast must not stack a second box.
        assertFalse(alertAsked(main));
    }
}
