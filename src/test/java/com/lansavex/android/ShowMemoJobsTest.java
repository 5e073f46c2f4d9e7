/*
 * Drives ShowMemo, the screen of one place's merged memos, through whole user flows against the
 * test server, and checks MemoMergedItem, Utils.SortMemosByDate and MemoCard through direct calls.
 * A flow writes memos with write(), which posts memos/creatememo as the given person. It then
 * signs in afresh with startAs, searches Main for a per-run tag so that only this run's place is
 * listed, and opens ShowMemo from that row. Tests read and replace the static
 * MyApplication.mArrMergedMemos, mMyUser and mFriends, so they rely on freshProcessState emptying
 * the list first. Results are read from the middle carousel card, the thumbnails, the category
 * labels and the parameters last recorded for a server command.
 */
package com.lansavex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lansavex.android.cells.MemoCard;
import com.lansavex.android.location.GPSManager;
import com.lansavex.android.objects.MemoDelta;
import com.lansavex.android.objects.MemoItem;
import com.lansavex.android.objects.MemoMergedItem;
import com.lansavex.android.objects.MemoUserItem;
import com.lansavex.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** A place's memos on ShowMemo, from a Main row, as Alice with her friend Bob. */
public class ShowMemoJobsTest extends AppTestBase {

    /**
     * The merged list is static and outlives each test, so it is emptied here. Leftover rows would
     * change Main's list and the index lookups such as get(0) and get(1) below. GPS is stopped so
     * that each test starts from the same state.
     */
    @Before
    public void freshProcessState() {
        MyApplication.mArrMergedMemos.clear();
        GPSManager.stopGPS(RuntimeEnvironment.getApplication());
    }

    @Test
    public void showsPlaceWithBothFriendsMemosAndItsActions() throws Exception {
        // System.nanoTime makes the tag unique per run, so the search below matches only the memos
        // written now, even if the server still holds memos from earlier runs.
        String tag = "j6-" + System.nanoTime();
        JSONObject museum = place("pl_tlv_museum");
        // The friend writes first, so the viewer's memo is the newer one. write(token, ...) signs
        // that friend in, so startAs must come afterwards to make the viewer the current user
        // again.
        write("tok-bob", museum, "Bob likes the lamps " + tag, "1,4");
        Main main = startAs("tok-alice");
        write(main, museum, "Alice loves the garden " + tag, "2");

        // open() asserts that the search lists exactly one place. Both memos are at that place, so
        // they are merged into its single row.
        ShowMemo show = open(main, tag);
        assertEquals("Rothschild Light & Design Museum", text(show, R.id.lblName));
        assertEquals("41 Rothschild Blvd, Tel Aviv-Yafo, Israel", text(show, R.id.lblAddress));
        assertEquals("+972 3-555-0141", text(show, R.id.lblPhone));
        assertEquals("https://lightmuseum.example.com/", text(show, R.id.lblWebsite));
        // Two memos give two thumbnails, and the myScroll strip is visible. deletesOwnMemos shows
        // the strip GONE once only one memo is left.
        assertEquals(2, ((ViewGroup) show.findViewById(R.id.linThumbs)).getChildCount());
        assertEquals(View.VISIBLE, show.findViewById(R.id.myScroll).getVisibility());
        // The viewer's own memo is selected first, which matches the own-first delta order checked
        // in mergedMemoKeepsOwnAndFriendsDeltasOwnFirst. Its creator name carries the (me) suffix.
        assertCard(show, "Alice Adams (me)", "Alice loves the garden " + tag);
        // Labels follow the category codes. Code "2" shows eat here, and the friend's "1,4" shows
        // see feel below, in the same order as the categories saved at sign-in.
        assertEquals("eat", cats(show));

        // The star stays hidden while an own memo is selected. starsFriendsMemo checks that it
        // appears for a friend's memo.
        assertEquals(View.GONE, show.findViewById(R.id.btnStar).getVisibility());
        thumbnail(show, 1).performClick();
        // idleFor lets the card-change animation finish before the middle card is read.
        idleFor(400);
        assertCard(show, "Bob Brown", "Bob likes the lamps " + tag);
        assertEquals("see feel", cats(show));
        // A swipe from x=100 to 900 goes back to the previous memo. A swipe from 900 to 100 moves
        // on to the next one.
        fling(show, 100, 900);
        assertCard(show, "Alice Adams (me)", "Alice loves the garden " + tag);
        fling(show, 900, 100);
        assertCard(show, "Bob Brown", "Bob likes the lamps " + tag);
        fling(show, 900, 100);   // already the last one
        assertCard(show, "Bob Brown", "Bob likes the lamps " + tag);

        // Call and Website each start an activity. Its data is the place's phone after tel:, or
        // its website exactly as stored.
        click(show, R.id.btnGoCall);
        assertEquals("tel:+972 3-555-0141", shadowOf(show).getNextStartedActivity().getDataString());
        click(show, R.id.btnGoWebsite);
        assertEquals("https://lightmuseum.example.com/", shadowOf(show).getNextStartedActivity().getDataString());
        // Directions first asks for fine location, then starts a VIEW of a maps URL. The URL's
        // destination is the place name percent-encoded (a space becomes %20, & becomes %26),
        // followed by the place id. Only the start of the URL is compared.
        click(show, R.id.btnGoDirections);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(show).getLastRequestedPermission().requestedPermissions[0]);
        Intent directions = shadowOf(show).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertTrue(directions.getDataString(), directions.getDataString().startsWith(
                "https://www.google.com/maps/dir/?api=1&destination=Rothschild%20Light%20%26%20Design%20Museum&destination_place_id=pl_tlv_museum"));
    }

    @Test
    public void reportsFriendsMemo() throws Exception {
        String tag = "j7-" + System.nanoTime();
        // bobs holds the code the server gave the friend's memo; the report must carry that code.
        String bobs = write("tok-bob", place("pl_tlv_restaurant"), "Bob's rude waiter story " + tag, "2");
        Main main = startAs("tok-alice");
        ShowMemo show = open(main, tag);

        // The card's menu button is pressed, then vMenuAll; the idle in between lets the menu
        // appear first.
        card(show).findViewById(R.id.btnMenu).performClick();
        idleFor(400);
        card(show).findViewById(R.id.vMenuAll).performClick();
        // The report text is asked for through PopupGetText. answerWithText feeds the typed text
        // back as that popup's result.
        answerWithText(show, "not true " + tag);
        // The report answer arrives asynchronously, so this polls until a PopupMessageBox has been
        // started for result. Peeking leaves that intent in place for answer() to take.
        waitFor("report_success alert", () -> shadowOf(show).peekNextStartedActivityForResult() != null && shadowOf(show)
                .peekNextStartedActivityForResult().intent.getComponent().getClassName().equals(PopupMessageBox.class.getName()));
        // The recorded request names the reported memo, the reporter's server code and the typed
        // comment.
        Map<String, String> sent = last("memos/reportonmemo");
        assertEquals(bobs, sent.get("code"));
        assertEquals(MyApplication.mMyUser.serverUserID, sent.get("userCode"));
        assertEquals("not true " + tag, sent.get("comment"));
        PopupMessageBox box = answer(show, PopupMessageBox.class, R.id.btnOk);
        assertEquals(show.getString(R.string.report_success), text(box, R.id.lblTitle));
    }

    @Test
    public void editsOwnMemo() throws Exception {
        String tag = "j10-" + System.nanoTime();
        Main main = startAs("tok-alice");
        // The own memo has category 1 only, so adding category 3 below gives "1,3".
        String code = write(main, place("pl_tlv_spa"), "Alice: good massage " + tag, "1");
        ShowMemo show = open(main, tag);

        // Edit on an own card opens AddMemo for an update, with its button labelled UPDATE.
        card(show).findViewById(R.id.btnEdit).performClick();
        AddMemo add = next(show, AddMemo.class);
        assertEquals("UPDATE", text(add, R.id.btnAddMemo));
        click(add, R.id.lineDesc);
        ((EditText) add.findViewById(R.id.txtDescription)).setText("Alice: great massage " + tag);
        // btnAddMemo is pressed twice: once right after typing, and again after choosing category
        // 3 and tapping linePublic. The request is awaited only after the second press.
        click(add, R.id.btnAddMemo);
        click(add, R.id.viewCat3);
        click(add, R.id.linePublic);
        click(add, R.id.btnAddMemo);
        waitFor("memos/updatememo", add::isFinishing);
        Map<String, String> sent = last("memos/updatememo");
        assertEquals(code, sent.get("code"));
        assertEquals("Alice: great massage " + tag, sent.get("memoText"));
        // Tapping viewCat3 appended code 3 after the existing 1. Tapping linePublic made the memo
        // private, which is sent as "1".
        assertEquals("1,3", sent.get("categoryCodes"));
        assertEquals("1", sent.get("memoIsPrivate"));

        // resume plays the return from AddMemo. ShowMemo must then show the new text, codes 1 and
        // 3 as see spoil, and the privacy icon.
        resume(show);
        assertEquals("Alice: great massage " + tag, text(card(show), R.id.lblDescription));
        assertEquals("see spoil", cats(show));
        assertEquals(View.VISIBLE, card(show).findViewById(R.id.imgPrivacy).getVisibility());
        click(show, R.id.btnCancel);
        resume(main);
        // Main's row joins the same category names with commas rather than spaces.
        assertEquals("see,spoil", rowText(main, "Sea Breeze Day Spa", R.id.lblCat));
    }

    @Test
    public void deletesOwnMemos() throws Exception {
        String tag = "j11-" + System.nanoTime();
        // The friend's memo and one own memo are at the gallery; a second own memo is at the
        // salon.
        write("tok-bob", place("pl_ldn_gallery"), "Bob: fine prints " + tag, "1");
        Main main = startAs("tok-alice");
        String frames = write(main, place("pl_ldn_gallery"), "Alice: fine frames " + tag, "1");
        String haircut = write(main, place("pl_ldn_salon"), "Alice: quick haircut " + tag, "3");
        ListView list = search(main, tag);
        // Two places match, because the gallery's two memos form a single row.
        assertEquals(2, list.getAdapter().getCount());

        ShowMemo show = open(main, row(main, "Thameside Print Gallery"));
        // Deleting the own gallery memo leaves the friend's memo. ShowMemo therefore stays open
        // showing it, and hides the thumbnail strip because only one memo remains.
        delete(show);
        assertEquals(frames, last("memos/deletememo").get("code"));
        resume(show);
        assertFalse(show.isFinishing());
        assertCard(show, "Bob Brown", "Bob: fine prints " + tag);
        assertEquals(View.GONE, show.findViewById(R.id.myScroll).getVisibility());
        click(show, R.id.btnCancel);
        resume(main);
        assertEquals("1 memo", rowText(main, "Thameside Print Gallery", R.id.lblCount));

        show = open(main, row(main, "Strand Hair & Beauty"));
        // The salon memo is that place's only memo. After it is deleted, ShowMemo finishes and the
        // place leaves both Main's list and the shared merged list.
        delete(show);
        assertEquals(haircut, last("memos/deletememo").get("code"));
        resume(show);
        assertTrue(show.isFinishing());
        resume(main);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Thameside Print Gallery", MyApplication.mArrMergedMemos.get(0).businessName);
    }

    @Test
    public void starsFriendsMemo() throws Exception {
        String tag = "j12-" + System.nanoTime();
        write("tok-bob", place("pl_hfa_hotel"), "Bob: sea view rooms " + tag, "2");
        write("tok-carol", place("pl_hfa_hotel"), "Carol: quiet " + tag, "3,4");   // the newer: the first card
        Main main = startAs("tok-alice");
        ShowMemo show = open(main, tag);
        // Index 1 is the older friend's memo. The star shows while a friend's memo is selected.
        thumbnail(show, 1).performClick();
        idleFor(400);
        assertEquals("Bob Brown", text(card(show), R.id.lblCreatorName));
        assertEquals(View.VISIBLE, show.findViewById(R.id.btnStar).getVisibility());

        // Starring opens AddMemo to create a memo, labelled ADD MEMO. Only the text is typed, yet
        // the request carries the starred memo's place id and its category "2".
        click(show, R.id.btnStar);
        AddMemo add = next(show, AddMemo.class);
        assertEquals("ADD MEMO", text(add, R.id.btnAddMemo));
        click(add, R.id.lineDesc);
        ((EditText) add.findViewById(R.id.txtDescription)).setText("Alice: breakfast too " + tag);
        click(add, R.id.btnAddMemo);
        click(add, R.id.btnAddMemo);
        waitFor("memos/creatememo", add::isFinishing);
        Map<String, String> sent = last("memos/creatememo");
        assertEquals(MyApplication.mMyUser.serverUserID, sent.get("userCode"));
        assertEquals("pl_hfa_hotel", sent.get("businessGoogleMapId"));
        assertEquals("2", sent.get("categoryCodes"));

        // Back on ShowMemo, the new own copy is selected first, the star is hidden, linInMyMemos
        // shows and a third thumbnail has been added.
        resume(show);
        assertEquals("Alice Adams (me)", text(card(show), R.id.lblCreatorName));
        assertEquals("Alice: breakfast too " + tag, text(card(show), R.id.lblDescription));
        assertEquals(View.GONE, show.findViewById(R.id.btnStar).getVisibility());
        assertEquals(View.VISIBLE, show.findViewById(R.id.linInMyMemos).getVisibility());
        assertEquals(3, ((ViewGroup) show.findViewById(R.id.linThumbs)).getChildCount());
        click(show, R.id.btnCancel);
        resume(main);
        assertEquals("3 memos", rowText(main, "Bay View Guest House", R.id.lblCount));
        assertEquals("eat", cats(open(main, "Alice: breakfast too " + tag)));   // the copy as the server keeps it
    }

    @Test
    public void mergedMemoKeepsOwnAndFriendsDeltasOwnFirst() throws Exception {
        // Merging needs the viewer and friends set, because deltas are matched to people by their
        // keys.
        meAndFriends();
        JSONObject bobs = serverMemo("M1", BOB, "Bob's", "1", "2024-05-03 10:00:00");
        bobs.put("FriendsRecommendations", new JSONArray()
                .put(serverMemo("M2", "544qq895_Eve Evans", "stranger's", "5", "2024-07-01 10:00:00"))
                .put(serverMemo("M3", ALICE, "mine", "2,1", "2024-01-01 10:00:00"))
                .put(serverMemo("M4", BOB, "Bob's second", "6", "2024-07-02 10:00:00"))
                .put(serverMemo("M5", CAROL, "Carol's", "4", "2024-06-01 10:00:00")));

        // M1 is the top-level memo, so it names the merged item. The deltas come out as the own M3
        // first, then the friends' memos newest first: M5 before M1. M2, whose key matches no one,
        // is left out. So is M4, a second memo by M1's creator. Delta 1 gets the fbID of the
        // friend holding CAROL's key. The merged categories are the own "2,1" in order, then 4
        // from M5; M1's 1 is not added twice.
        MemoMergedItem merged = MemoMergedItem.BuildMergedFromDict(bobs, null);
        assertEquals("M1", merged.mergedMemoID);
        assertEquals("M3 M5 M1", deltas(merged));
        assertEquals("3226671049918613", merged.arrDeltas.get(1).creatorFBID);
        assertEquals("[\"2\",\"1\",\"4\"]", merged.arrMergedCatIDs.toString());
    }

    @Test
    public void memoWithoutDateIsShownAndCardKnowsItsScrollBottom() throws Exception {
        meAndFriends();
        JSONObject bobs = serverMemo("M1", BOB, "Bob's", "1", "2024-05-03 10:00:00");
        // The top-level memo loses LastUpdatedOn. It still becomes a delta, placed after the dated
        // M5, and the merged updatedAt takes M5's date.
        bobs.remove("LastUpdatedOn");
        bobs.put("FriendsRecommendations", new JSONArray().put(serverMemo("M5", CAROL, "Carol's", "4", "2024-06-01 10:00:00")));
        MemoMergedItem merged = MemoMergedItem.BuildMergedFromDict(bobs, null);
        assertEquals("M5 M1", deltas(merged));
        assertEquals(Utils.StringToDate("2024-06-01 10:00:00"), merged.updatedAt);
        // An item built only from an undated memo sorts after the dated merged item, so remove(0)
        // returns the dated one. The list is then emptied.
        JSONObject undated = serverMemo("M2", CAROL, "Carol's", "1", "2024-05-03 10:00:00");
        undated.remove("LastUpdatedOn");
        MyApplication.mArrMergedMemos.add(MemoMergedItem.BuildMergedFromDict(undated, null));
        MyApplication.mArrMergedMemos.add(merged);
        Utils.SortMemosByDate();
        assertEquals(merged, MyApplication.mArrMergedMemos.remove(0));
        MyApplication.mArrMergedMemos.clear();

        MyApplication.mArrMergedMemos.add(merged);
        // InitShowMemoFromMainScreen sets the memo that ShowMemo shows, so it has to come before
        // start. The Intent carries nothing.
        ShowMemo.InitShowMemoFromMainScreen(null, merged);
        ShowMemo show = start(ShowMemo.class, new Intent());
        waitFor("cards laid out", () -> card(show).getVisibility() == View.VISIBLE);
        // Thumbnail 1 is the undated M1, so its date label stays empty.
        thumbnail(show, 1).performClick();
        idleFor(400);
        assertEquals("Bob's", text(card(show), R.id.lblDescription));
        assertEquals("", text(card(show), R.id.lblUpdatedAt));

        // A long text: the card is at its bottom only where it can scroll no further.
        ViewGroup tinder = show.findViewById(R.id.viewTinder);
        // This card is built directly on the carousel. The test reads viewTinder's last child as
        // the views that updateCardWithRec fills.
        MemoCard c = new MemoCard(show, (RelativeLayout) tinder, null, null);
        // Eighty lines of text make the card's content taller than its scroll view, so it can
        // scroll.
        merged.arrDeltas.get(0).desc = String.join("\n", Collections.nCopies(80, "Carol's"));
        c.updateCardWithRec(merged, 0);
        idleFor(100);
        ScrollView scroll = tinder.getChildAt(tinder.getChildCount() - 1).findViewById(R.id.scrollCard);
        // At y=100 more text lies below, so the card is not at its bottom. Scrolling to 100000 is
        // clamped to the end, where the card reports its bottom.
        scroll.scrollTo(0, 100);
        assertFalse(c.isScrollAtBottom());
        scroll.scrollTo(0, 100000);
        assertTrue(c.isScrollAtBottom());
    }

    @Test
    public void showMemoKeepsSharedListInStepWhenMemoIsStarredOrChanged() throws Exception {
        meAndFriends();
        JSONObject bobs = serverMemo("M7", BOB, "Bob's", "2", "2024-05-03 10:00:00");
        MyApplication.mArrMergedMemos.add(MemoMergedItem.BuildMergedFromDict(bobs, null));
        MyApplication.mArrMergedMemos.add(0, MemoMergedItem.BuildMergedFromDict(serverMemo("M6", CAROL, "other", "1", "2024-05-04 10:00:00"), null));
        // The list holds M6 at index 0 and the merged M7 at index 1. ShowMemo is given index 1's
        // item, so the test can see whether ShowMemo's changes reach the shared list.
        ShowMemo.InitShowMemoFromMainScreen(null, MyApplication.mArrMergedMemos.get(1));
        ShowMemo show = start(ShowMemo.class, new Intent());
        waitFor("cards laid out", () -> card(show).getVisibility() == View.VISIBLE);

        // copyToNormalMemo(0) copies delta 0 as a plain memo. It serves as the own copy that
        // notifyMemoDuplicated receives.
        MemoItem copy = MyApplication.mArrMergedMemos.get(1).copyToNormalMemo(0);
        copy.desc = "my copy";
        // Reporting the duplicate under code M8 puts a delta created under ALICE's key at the
        // front of the list's item, and selects it.
        show.notifyMemoDuplicated(copy, "M8");
        idleFor(100);
        MemoMergedItem shared = MyApplication.mArrMergedMemos.get(1);
        assertEquals("M8 M7", deltas(shared));
        assertEquals(ALICE, shared.arrDeltas.get(0).memoCreatorID);
        assertEquals("my copy", text(card(show), R.id.lblDescription));

        // With every flag false and no memo, neither the delta order nor the text changes.
        show.notifyMemoChanged(false, false, false, false, false, null);
        assertEquals("M8 M7", deltas(shared));
        assertEquals("my copy", shared.arrDeltas.get(0).desc);

        // The cache key is the memo code followed by the creator key in parentheses. When the
        // first flag is set and a changed memo is passed, the item takes the new image and the
        // cache no longer holds the old bitmap. The other item, M6, is left untouched.
        Bitmap old = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        MyApplication.mGoogleImagesCache.put("M8(" + ALICE + ")", old);
        copy.image = Utils.encodeBase64FromImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        show.notifyMemoChanged(true, false, false, false, false, copy);
        assertEquals(copy.image, MyApplication.mArrMergedMemos.get(1).arrDeltas.get(0).image);
        assertNotSame(old, MyApplication.mGoogleImagesCache.get("M8(" + ALICE + ")"));
        assertEquals("M6", deltas(MyApplication.mArrMergedMemos.get(0)));
    }

    @Test
    public void twoTapsWithinOneCardStepEndOnTheLastTappedMemo() throws Exception {
        meAndFriends();
        JSONObject bobs = serverMemo("M1", BOB, "Bob's", "1", "2024-05-03 10:00:00");
        bobs.put("FriendsRecommendations", new JSONArray().put(serverMemo("M3", ALICE, "mine", "2", "2024-01-01 10:00:00"))
                .put(serverMemo("M5", CAROL, "Carol's", "4", "2024-06-01 10:00:00")));
        ShowMemo.InitShowMemoFromMainScreen(null, MemoMergedItem.BuildMergedFromDict(bobs, null));
        ShowMemo show = start(ShowMemo.class, new Intent());
        waitFor("cards laid out", () -> card(show).getVisibility() == View.VISIBLE);

        // The two taps come with no idle in between, so the second lands while the first's change
        // is still running. After idling, the card shows index 2, which is M1 in the delta order
        // M3 M5 M1, and the main looper has nothing left queued.
        thumbnail(show, 1).performClick();
        thumbnail(show, 2).performClick();
        idleFor(1000);
        assertEquals("Bob's", text(card(show), R.id.lblDescription));
        assertTrue("the cards still animate", shadowOf(Looper.getMainLooper()).isIdle());
    }

    // ---------------------------------------------------------------- helpers

    private static final String ALICE = "100ab451_Alice Adams";
    /**
     * These are the keys that serverMemo writes into UserKey. person() gives each key to a user,
     * and merging matches memos to users by them.
     */
    private static final String BOB = "211cd532_Bob Brown";
    private static final String CAROL = "322ef613_Carol Clark";

    /** Alice signed in, with her friends Bob and Carol, as Main leaves the user and friends. */
    private static void meAndFriends() {
        // mMyUser gets ALICE's key, so memos under that key count as own. mFriends is replaced by
        // a new list on each call.
        MyApplication.mMyUser = person("100048213377451", "Alice Adams", ALICE);
        MyApplication.mFriends = new ArrayList<>(Arrays.asList(person("211839407265532", "Bob Brown", BOB),
                person("3226671049918613", "Carol Clark", CAROL)));
    }

    private static MemoUserItem person(String fbID, String name, String key) {
        // Only fbID, fbName and fbID_X are set; every other field keeps its default.
        MemoUserItem u = new MemoUserItem();
        u.fbID = fbID;
        u.fbName = name;
        u.fbID_X = key;
        return u;
    }

    /** A memo as memos/findmemos returns it. */
    private static JSONObject serverMemo(String code, String userKey, String text, String cats, String updated) throws JSONException {
        // Every memo is public and at the same place, pl_tlv_park, with CreatedOn equal to
        // LastUpdatedOn. Tests remove LastUpdatedOn to get an undated memo.
        return new JSONObject().put("Code", code).put("UserKey", userKey).put("MemoText", text)
                .put("MemoImage", "GooglePlaceID:pl_tlv_park").put("MemoIsPrivate", false).put("CategoryCodes", cats)
                .put("CreatedOn", updated).put("LastUpdatedOn", updated).put("BusinessGoogleMapId", "pl_tlv_park")
                .put("BusinessName", "Yarkon Riverside Gardens").put("BusinessAddress", "Rokach Blvd, Tel Aviv-Yafo, Israel")
                .put("BusinessPhone", "").put("BusinessUrl", "");
    }

    /** The memo codes of the deltas, in order. */
    private static String deltas(MemoMergedItem m) {
        // The codes are joined by single spaces with none leading, for example "M3 M5 M1".
        StringBuilder sb = new StringBuilder();
        for (MemoDelta d : m.arrDeltas) {
            sb.append(sb.length() > 0 ? " " : "").append(d.deltaMemoID);
        }
        return sb.toString();
    }

    /** A place of the Places stand-in's data file, as AddMemo gets its details. */
    private static JSONObject place(String id) throws Exception {
        // The path is relative to the test run's working directory. The first place with a
        // matching id is returned, and an unknown id fails the test.
        JSONArray all = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/places.json")), "UTF-8"))
                .getJSONArray("places");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        throw new AssertionError("no place " + id);
    }

    /** The app started afresh by this person: launcher, sign-in, Main. */
    private static Main startAs(String token) {
        // A blank user makes signIn start from a signed-out state instead of keeping the previous
        // person's fields.
        MyApplication.mMyUser = new MemoUserItem();
        return signIn(token);
    }

    private static String write(String token, JSONObject place, String text, String cats) throws JSONException {
        // This signs in as the token's owner, which replaces the current user, so callers must
        // start the viewer afterwards.
        return write(startAs(token), place, text, cats);
    }

    /** A public memo of the signed-in person, sent with the parameters AddMemo.tryToCreateMemoBy sends. */
    private static String write(Main main, JSONObject place, String text, String cats) throws JSONException {
        // The memo is public (memoIsPrivate "0"). State and city are sent empty, and phone and
        // website become empty strings when the place lacks them, because optString defaults to
        // "".
        JSONObject p = new JSONObject();
        p.put("userCode", MyApplication.mMyUser.serverUserID);
        p.put("businessName", place.getString("name"));
        p.put("businessAddress", place.getString("address"));
        p.put("businessState", "");
        p.put("businessCity", "");
        Utils.SetDoubleParam("longitude", place.getDouble("lng"), p);
        Utils.SetDoubleParam("latitude", place.getDouble("lat"), p);
        p.put("businessGoogleMapId", place.getString("id"));
        p.put("memoText", text);
        p.put("memoImage", "GooglePlaceID:" + place.getString("id"));
        p.put("businessPhone", place.optString("phone"));
        p.put("BusinessUrl", place.optString("website"));
        p.put("categoryCodes", cats);
        p.put("memoIsPrivate", "0");
        // The answer's Data.Code is the new memo's code, expected to start with M. The whole
        // answer is used as the failure message.
        JSONObject answer = send(main, "memos/creatememo", p);
        String code = Utils.GetStringFromDict(Utils.GetDictFromDict(answer, "Data"), "Code");
        assertTrue(answer.toString(), code.startsWith("M"));
        return code;
    }

    /** Own card's Edit, then Delete on AddMemo, answered Yes. */
    private static void delete(ShowMemo show) {
        card(show).findViewById(R.id.btnEdit).performClick();
        AddMemo add = next(show, AddMemo.class);
        click(add, R.id.btnDelete);
        PopupQuestion q = answer(add, PopupQuestion.class, R.id.btnYes);
        assertEquals(add.getString(R.string.ask_about_delete), text(q, R.id.lblTitle));
        // Waits until AddMemo finishes, so that the deletememo request has been recorded before
        // the caller reads it.
        waitFor("memos/deletememo", add::isFinishing);
    }

    /** The parameters of the last request that reached the server for this command. */
    private static Map<String, String> last(String command) {
        // With no requests for the command, get(-1) throws and the test fails.
        List<Map<String, String>> all = SERVER.requests(command);
        return all.get(all.size() - 1);
    }

    /** The position of this place's row on Main's list. */
    private static int row(Main main, String businessName) {
        // Each row view is built afresh through the adapter with no recycled view, and the first
        // row whose business name matches is returned.
        ListView list = main.findViewById(R.id.lstMemos);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (businessName.equals(text(list.getAdapter().getView(i, null, list), R.id.lblBusinessName))) {
                return i;
            }
        }
        throw new AssertionError("no row " + businessName);
    }

    /** A text of this place's row, as Main's list draws it. */
    private static String rowText(Main main, String businessName, int id) {
        ListView list = main.findViewById(R.id.lstMemos);
        return text(list.getAdapter().getView(row(main, businessName), null, list), id);
    }

    /** Opens ShowMemo from this row of Main's list. */
    private static ShowMemo open(Main main, int row) {
        ListView list = main.findViewById(R.id.lstMemos);
        // Both the position and the id passed are the row index.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ShowMemo show = next(main, ShowMemo.class);
        // Returns only once the middle card is visible.
        waitFor("cards laid out", () -> card(show).getVisibility() == View.VISIBLE);
        return show;
    }

    /** Opens the PopupGetText that from asked for, types text and presses Send. */
    private static void answerWithText(Activity from, String text) {
        // Takes, and so removes, the pending intent and builds that popup from it. It then types
        // the text, presses Yes and passes the popup's result code and data back to from, as
        // happens when a started screen returns.
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(PopupGetText.class.getName(), asked.intent.getComponent().getClassName());
        PopupGetText p = Robolectric.buildActivity(PopupGetText.class, asked.intent).setup().get();
        ((EditText) p.findViewById(R.id.txt)).setText(text);
        click(p, R.id.btnYes);
        shadowOf(from).receiveResult(asked.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    private static View thumbnail(ShowMemo show, int index) {
        // index counts the strip's children from 0; btn inside each child is the view that takes
        // the tap.
        return ((ViewGroup) show.findViewById(R.id.linThumbs)).getChildAt(index).findViewById(R.id.btn);
    }

    /** Types the search on Main and waits for its answer. */
    private static ListView search(Main main, String what) {
        ((EditText) main.findViewById(R.id.txtSearch)).setText(what);
        // The fixed idle gives the typed text time to start a search before the wait. Waiting
        // straight away could find the indicator still GONE from before.
        idleFor(1000);
        waitFor("search " + what, () -> main.findViewById(R.id.actInd).getVisibility() == View.GONE);
        return main.findViewById(R.id.lstMemos);
    }

    /** Searches for tag on Main and opens the one place found. */
    private static ShowMemo open(Main main, String tag) {
        assertEquals(1, search(main, tag).getAdapter().getCount());
        return open(main, 0);
    }

    /** The card in the middle of the carousel, the one that shows the selected memo. */
    private static View card(ShowMemo show) {
        return ((ViewGroup) show.findViewById(R.id.viewTinder)).getChildAt(2);
    }

    /** The selected card: its creator, text and today's date (every memo here is written today). */
    private static void assertCard(ShowMemo show, String creator, String desc) {
        View c = card(show);
        assertEquals(creator, text(c, R.id.lblCreatorName));
        assertEquals(desc, text(c, R.id.lblDescription));
        // The date is formatted in the default locale.
        assertEquals(new SimpleDateFormat("dd MMM yyyy").format(new Date()), text(c, R.id.lblUpdatedAt));
    }

    /** The category labels shown, in order. */
    private static String cats(ShowMemo show) {
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{R.id.lblCat1, R.id.lblCat2, R.id.lblCat3, R.id.lblCat4, R.id.lblCat5, R.id.lblCat6}) {
            // Hidden labels are skipped. Shown ones are trimmed and joined by single spaces, for
            // example "see feel".
            if (show.findViewById(id).getVisibility() == View.VISIBLE) {
                sb.append(sb.length() > 0 ? " " : "").append(text(show, id).trim());
            }
        }
        return sb.toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** A quick horizontal swipe across the screen, from x to toX. */
    private static void fling(ShowMemo show, float x, float toX) {
        // Sends down, a move to the midpoint and up, 20 ms apart at y=800. Crossing 800 pixels in
        // 40 ms makes the gesture a fling, and idleFor then lets the card change finish.
        long t = SystemClock.uptimeMillis();
        show.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 800, 0));
        show.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x + toX) / 2, 800, 0));
        show.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 800, 0));
        idleFor(400);
    }

    /** The screen comes back to the front, as when the screen it opened closes. */
    private static void resume(Activity a) {
        // onResume is called directly, then the main looper is drained so that work it posted runs
        // before views are read.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
