/*
 * Drives the add-memo screen the way a person would: sign in through Splash to Main, open AddMemo
 * from Main's add button, then type into the search field, let the typing pause pass, and tap the
 * listed row. Popups, the photo menu and the cropper are built from the intent the screen asked
 * for, and their result is handed back to it. The checks read the screen's views and the requests
 * recorded by SERVER, which runs for the whole process and keeps earlier tests' requests. Memo
 * texts and typed names carry System.nanoTime() so a test finds its own request among them.
 * Sharing tests first mount storage and control which apps can take a share.
 */
package com.lansavex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.content.FileProvider;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lansavex.android.utils.Utils;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Native graphics draw real pixels, which the share-card test reads one by one and the photo tests
 * measure.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddMemoTest extends AppTestBase {
    /**
     * Button order is see, eat, spoil, feel, fix, sleep, which is also the order selectedCats
     * lists names in.
     */
    private static final int[] CAT_VIEWS = {R.id.viewCat1, R.id.viewCat2, R.id.viewCat3, R.id.viewCat4, R.id.viewCat5, R.id.viewCat6};

    @Test
    public void addMemoWithAlbumPhotoFromMain() throws Exception {
        Main main = signIn("tok-carol");
        AddMemo add = openAddMemo(main);
        search(add, "physio");
        pick(add, "King's Cross Physio Studio");
        waitFor("the place", () -> text(add, R.id.lblBusinessName).equals("King's Cross Physio Studio"));
        assertEquals("5 Caledonian Rd, London N1 9DX, UK", text(add, R.id.lblAddress));
        // The place alone already selects "feel" before any category is pressed.
        assertEquals("feel", selectedCats(add));
        click(add, R.id.viewCat2);
        assertEquals("eat,feel", selectedCats(add));
        String memoText = "Physio " + System.nanoTime();
        // The description is typed straight into txtDescription after lineDesc opens it. The test
        // waits for the save only after the later press on btnAddMemo, not after the press just
        // below.
        click(add, R.id.lineDesc);
        ((EditText) add.findViewById(R.id.txtDescription)).setText(memoText);
        click(add, R.id.btnAddMemo);
        // The test expects this press to leave the memo private: it is sent as "1", and Main later
        // shows saved_as_private.
        click(add, R.id.linePublic);
        // Pressing btnShareFB keeps the save from going on to Facebook; in the sharing test, where
        // it is left alone, Facebook's dialog follows the save.
        click(add, R.id.btnShareFB);

        click(add, R.id.btnSelectImage);
        // Position 1 of the photo menu starts the album pick; position 0 starts the camera.
        pickFromMenu(add, 1);
        ShadowActivity.IntentForResult album = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        // The album hands back a 616 x 400 file Uri, and the screen is expected to go straight on
        // to the cropper.
        shadowOf(add).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(photo(add, 616, 400)));
        ShadowActivity.IntentForResult crop = shadowOf(add).getNextStartedActivityForResult();
        // The cropper is run with the screen's own intent, and its result code and data go back to
        // the screen as the system would deliver them.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        shadowOf(add).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The picture shown after cropping is kept so its size can be compared with the uploaded
        // one.
        Bitmap shown = ((BitmapDrawable) ((ImageView) add.findViewById(R.id.img)).getDrawable()).getBitmap();

        click(add, R.id.btnAddMemo);
        waitFor("the memo saved and the screen closed", add::isFinishing);
        Map<String, String> sent = sentWithText("memos/creatememo", memoText);
        assertEquals("King's Cross Physio Studio", sent.get("businessName"));
        // Codes are the buttons' positions in CAT_VIEWS: eat is second and feel fourth, so "2,4".
        assertEquals("2,4", sent.get("categoryCodes"));
        assertEquals("1", sent.get("memoIsPrivate"));
        // The MIME decoder skips line breaks inside the Base64 text, so a wrapped image string
        // still decodes.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(sent.get("memoImage"))));
        assertEquals(shown.getWidth(), image.getWidth());
        assertEquals(shown.getHeight(), image.getHeight());

        // Main is paused and resumed as if the user came back to it, and its posted work is run so
        // it can reload.
        comeBack(main, null, 0);
        waitFor("Main lists the new memo", () -> MyApplication.mArrMergedMemos.stream()
                .anyMatch(m -> m.arrDeltas.get(0).desc.equals(memoText)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewToast).getVisibility());
        assertEquals(main.getString(R.string.saved_as_private), text(main, R.id.lblToast));
    }

    @Test
    public void addMemoRefusesNoNameNoAddressOrNoCategory() {
        Main main = signIn("tok-alice");
        // Counted first, so the final check proves that none of the refused presses reached the
        // server.
        int created = SERVER.requests("memos/creatememo").size();
        AddMemo add = openAddMemo(main);
        // Pressed before anything is filled in, so the first refusal is for the missing name.
        click(add, R.id.btnCancel);
        click(add, R.id.btnAddMemo);
        assertAlert(add, R.string.please_enter_business_name);

        String name = "Corner kiosk " + System.nanoTime();
        click(add, R.id.lineBusinessName);
        search(add, name);
        pick(add, name);
        // A typed name with no matching business moves the screen on to the address search.
        assertEquals(add.getString(R.string.address), text(add, R.id.lblTitle));
        click(add, R.id.btnCancel);
        click(add, R.id.btnAddMemo);
        assertAlert(add, R.string.please_enter_business_address);

        click(add, R.id.lineAddress);
        search(add, "Rothschild");
        pick(add, "22 Rothschild Blvd");
        waitFor("the address", () -> text(add, R.id.lblAddress).equals("22 Rothschild Blvd, Tel Aviv-Yafo, Israel"));
        click(add, R.id.btnAddMemo);
        assertAlert(add, R.string.please_select_category);
        // Still equal means the missing-category refusal also sent nothing.
        assertEquals(created, SERVER.requests("memos/creatememo").size());
    }

    @Test
    public void secondMemoAtAPlaceAsksAndSwitchesToUpdatingTheFirst() throws Exception {
        Main main = signIn("tok-carol");
        String first = "Spark first " + System.nanoTime();
        // The first memo is made directly on the server with category code 5, which the screen
        // later shows as "fix".
        String code = createMemoAt(main, "pl_ldn_electrician", "Bright Spark Electricians", first);
        AddMemo add = openAddMemo(main);
        search(add, "Spark");
        pick(add, "Bright Spark Electricians");
        waitForPopup(add, PopupQuestion.class);
        // Answering Yes makes the screen edit the existing memo: the button reads UPDATE, and the
        // description and category are filled from it.
        PopupQuestion question = answer(add, PopupQuestion.class, R.id.btnYes);
        assertEquals(add.getString(R.string.memo_already_exists), text(question, R.id.lblTitle));
        assertEquals("UPDATE", text(add, R.id.btnAddMemo));
        assertEquals(first, text(add, R.id.lblDesc));
        assertEquals("fix", selectedCats(add));

        String second = "Spark second " + System.nanoTime();
        click(add, R.id.lineDesc);
        ((EditText) add.findViewById(R.id.txtDescription)).setText(second);
        click(add, R.id.btnAddMemo);
        click(add, R.id.btnShareFB);
        click(add, R.id.btnAddMemo);
        waitFor("the memo updated and the screen closed", add::isFinishing);
        // The update must carry the code returned when the first memo was created.
        assertEquals(code, sentWithText("memos/updatememo", second).get("code"));
    }

    @Test
    public void categoryPressesFollowTheRules() {
        // The search panel is dismissed so the category buttons can be pressed.
        AddMemo add = openAddMemo(signIn("tok-alice"));
        click(add, R.id.btnCancel);
        click(add, R.id.viewCat2);   // nothing selected: the first press picks one
        assertEquals("eat", selectedCats(add));
        click(add, R.id.viewCat5);   // then presses toggle
        assertEquals("eat,fix", selectedCats(add));
        click(add, R.id.viewCat2);
        assertEquals("fix", selectedCats(add));
        click(add, R.id.viewCat6);   // inactive
        assertAlert(add, R.string.coming_soon);
        assertEquals("fix", selectedCats(add));
        click(add, R.id.viewCat1);
        click(add, R.id.viewCat2);
        click(add, R.id.viewCat3);
        click(add, R.id.viewCat4);   // every active one on: all are on
        // Even the inactive sixth button shows as on once every active one is on.
        assertEquals("see,eat,spoil,feel,fix,sleep", selectedCats(add));
        click(add, R.id.viewCat3);   // all on: a press picks that one only
        assertEquals("spoil", selectedCats(add));
    }

    @Test
    public void existingMemoSearchTypeDecidesWhatThePlaceSets() {
        // A last known GPS position is set so the empty address search has a place to list nearby
        // places for.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.8160);
        here.setLongitude(34.9940);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        AddMemo add = openAddMemo(signIn("tok-alice"));

        // auxInt 3, a business by its place id: name, address and the place's category
        search(add, "Strand");
        pick(add, "Strand Hair & Beauty");
        waitFor("the business", () -> text(add, R.id.lblBusinessName).equals("Strand Hair & Beauty"));
        assertEquals("301 Strand, London WC2R 1HA, UK", text(add, R.id.lblAddress));
        assertEquals("spoil", selectedCats(add));

        // auxInt 2, an address by its address id: the address only
        click(add, R.id.lineAddress);
        search(add, "Baker");
        pick(add, "17 Baker St");
        waitFor("the address", () -> text(add, R.id.lblAddress).equals("17 Baker St, London W1U 3BW, UK"));
        assertEquals("Strand Hair & Beauty", text(add, R.id.lblBusinessName));

        // auxInt 4, a place near here by its place id (the empty address search lists them): its
        // address and category, not its name
        click(add, R.id.lineAddress);
        // No text is typed here; the half-second wait lets the nearby list load.
        idleFor(500);
        pick(add, "Wadi Nisnas Coffee Corner");
        waitFor("the nearby place", () -> text(add, R.id.lblAddress).equals("4 Khuri St, Wadi Nisnas, Haifa District"));
        assertEquals("Strand Hair & Beauty", text(add, R.id.lblBusinessName));
        assertEquals("eat,spoil", selectedCats(add));

        // Each of the three picks above checks for an existing private memo by its place or
        // address id. Taking the last three requests also fails, with an index error, if fewer
        // than three were sent.
        List<Map<String, String>> checks = SERVER.requests("memos/findmemos");
        List<String> ids = new ArrayList<>();
        for (Map<String, String> p : checks.subList(checks.size() - 3, checks.size())) {
            assertEquals("1", p.get("onlyPrivateMemos"));
            ids.add(p.get("googleMapId"));
        }
        assertEquals(Arrays.asList("pl_ldn_salon", "pl_ldn_addr_baker", "pl_hfa_cafe"), ids);
    }

    @Test
    public void shareOnFacebookTwitterAndInstagramAfterSaving() throws Exception {
        // With activity checks on, an intent that no installed activity takes fails to start. Only
        // the apps installed below can receive shares.
        sharingSetUp();
        // A text/plain sharer is installed so Facebook's link, sent as ACTION_SEND text, has an
        // activity that takes it.
        installApp("com.example.links", "com.example.links.ShareLink", "text/plain");
        installApp("com.twitter.android", "com.twitter.composer.ComposerActivity", "image/*");
        installApp("com.instagram.android", "com.instagram.share.handleractivity.StoryShareHandlerActivity", "image/*");
        Main main = signIn("tok-carol");
        AddMemo add = openAddMemo(main);
        String name = addTypedNameAtHerzlSt(add);
        click(add, R.id.btnShareTwitter);
        click(add, R.id.btnShareInstagram);
        click(add, R.id.btnAddMemo);

        // Waits, without taking it, for the started activity to be an ACTION_SEND.
        waitFor("Facebook's dialog", () -> Intent.ACTION_SEND.equals(shadowOf(add).peekNextStartedActivityForResult().intent.getAction()));
        List<Map<String, String>> uploads = SERVER.requests("memos/sharememo");
        String code = uploads.get(uploads.size() - 1).get("code");
        // Three uploads share the last memo code, one per network.
        assertEquals(3, uploads.stream().filter(p -> code.equals(p.get("code"))).count());
        // The third upload from the end, and so the first of the three, is Facebook's, and its
        // card must be 1200 pixels wide.
        Map<String, String> forFacebook = uploads.get(uploads.size() - 3);
        assertEquals(1200, ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(forFacebook.get("shareImage")))).getWidth());
        ShadowActivity.IntentForResult facebook = shadowOf(add).getNextStartedActivityForResult();
        // Facebook gets a link to the memo's shared page on the server, built from the upload's
        // code.
        assertEquals(SERVER.baseUrl() + "/memos/sharedpage?code=" + code, facebook.intent.getStringExtra(Intent.EXTRA_TEXT));

        // Only Facebook's send was started for a result. Handing back RESULT_OK lets the screen go
        // on to Twitter.
        comeBack(add, facebook, Activity.RESULT_OK);
        Intent twitter = shadowOf(add).getNextStartedActivity();
        assertEquals("com.twitter.composer.ComposerActivity", twitter.getComponent().getClassName());
        assertSharedImage(twitter);
        // Coming back from Twitter with no result moves on to Instagram, and coming back from
        // Instagram ends the screen.
        comeBack(add, null, 0);
        Intent instagram = shadowOf(add).getNextStartedActivity();
        assertEquals("com.instagram.android", instagram.getPackage());
        BufferedImage image = assertSharedImage(instagram);
        assertEquals(0xFFE0F1E4, image.getRGB(40, 40));   // the share card in the colour of "fix"
        comeBack(add, null, 0);
        assertTrue(add.isFinishing());

        comeBack(main, null, 0);
        waitFor("Main lists the new memo", () -> MyApplication.mArrMergedMemos.stream().anyMatch(m -> m.businessName.equals(name)));
        assertEquals(main.getString(R.string.saved_as_public), text(main, R.id.lblToast));
        // the next new memo starts with the user's last choice
        assertTrue(Prefs.getBooleanPref(main, "kPref_ShareOnTwitter", false) && Prefs.getBooleanPref(main, "kPref_ShareOnInstagram", false));
    }

    @Test
    public void shareWithoutTwitterOrInstagramSaysSoAndCloses() throws Exception {
        // No share apps are installed here, so neither Twitter nor Instagram can be started.
        sharingSetUp();
        AddMemo add = openAddMemo(signIn("tok-alice"));
        addTypedNameAtHerzlSt(add);
        click(add, R.id.btnShareFB);
        click(add, R.id.btnShareTwitter);
        click(add, R.id.btnShareInstagram);
        click(add, R.id.btnAddMemo);
        // Each alert is waited for in turn and answered with OK before the next one is expected.
        waitForPopup(add, PopupMessageBox.class);
        assertAlert(add, R.string.no_twitter_app);
        waitForPopup(add, PopupMessageBox.class);
        assertAlert(add, R.string.no_instagram_app);
        assertTrue(add.isFinishing());
    }

    @Test
    public void shareCardCentresEachLineOfAWrappedText() {
        // A plain white 1200 x 630 background, so the only dark pixels are the card's text and
        // marks.
        Bitmap white = Bitmap.createBitmap(1200, 630, Bitmap.Config.ARGB_8888);
        white.eraseColor(0xFFFFFFFF);
        Bitmap card = MemoSharingManager.prepareImageFor(RuntimeEnvironment.getApplication(), "Facebook", "",
                "Fresh bread every morning and the kindest staff", 0xFFE0F1E4, white);
        // scale is 1200 / 562, about 2.135, so left is about 17.1 and right about 510.3; the text
        // must be centred between those two x values.
        float scale = 1200f / 562, left = 8 * scale, right = left + 231 * scale;
        List<int[]> lines = new ArrayList<>();   // the leftmost and rightmost dark pixel of each line
        boolean inLine = false;
        // Scanning starts at row (int)(101 * 2.135) = 215 and runs to the bottom.
        for (int y = (int) (101 * scale); y < 630; y++) {
            int first = -1, last = -1;
            for (int x = 0; x < 1200; x++) {
                // The low byte of an ARGB int is blue; below 0x80 on white counts as ink.
                if ((card.getPixel(x, y) & 0xFF) < 0x80) {
                    first = first < 0 ? x : first;
                    last = x;
                }
            }
            // A row with ink that follows a row without ink starts a new line; the following ink
            // rows widen that line's span.
            if (first >= 0 && !inLine) {
                lines.add(new int[] {first, last});
            } else if (first >= 0) {
                int[] line = lines.get(lines.size() - 1);
                line[0] = Math.min(line[0], first);
                line[1] = Math.max(line[1], last);
            }
            inLine = first >= 0;
        }
        assertEquals(2, lines.size());
        for (int[] line : lines) {
            // A line from x 100 to 427 has margins 82.9 and 83.3 inside the text area, which
            // differ by 0.4. That is under 20, so the line counts as centred.
            assertTrue(line[0] + ".." + line[1], line[0] > left && Math.abs((line[0] - left) - (right - line[1])) < 20);
        }
    }

    @Test
    public void cameraPhotoReachesTheCropAfterTheScreenIsRestoredInANewProcess() throws Exception {
        sharingSetUp();
        // Activity checks are turned off so the camera intent can start without any camera app
        // installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // The screen is set up as a new memo from Main, with null passed for the memo.
        AddMemo.InitAddMemoFromMainScreen(RuntimeEnvironment.getApplication(), null);
        ActivityController<AddMemo> screen = Robolectric.buildActivity(AddMemo.class).setup();
        click(screen.get(), R.id.btnSelectImage);
        pickFromMenu(screen.get(), 0);
        ShadowActivity.IntentForResult camera = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        Field memo = AddMemo.class.getDeclaredField("_mEditedMemo");   // a new process: no Init method ran
        memo.setAccessible(true);
        memo.set(null, null);
        // recreate() runs the screen through saving and restoring its state, as the system does
        // after the process is rebuilt.
        AddMemo add = screen.recreate().get();
        shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, null);   // the photo is in the file only
        // The crop must still start, found from what the screen kept across recreation.
        assertEquals(CropImageActivity.class.getName(),
                shadowOf(add).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void businessSearchRunsWithoutTheLocationPermission() {
        Main main = signIn("tok-eve");
        // Denied after sign-in. The add button is pressed directly below because openAddMemo would
        // grant the permission again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(main, R.id.btnAddMemo);
        AddMemo add = next(main, AddMemo.class);
        search(add, "Dental");
        pick(add, "Dr. Noa Levin Dental Clinic");
        waitFor("the business", () -> text(add, R.id.lblBusinessName).equals("Dr. Noa Levin Dental Clinic"));
    }

    @Test
    public void failedShareUploadSaysSoAndCloses() throws Exception {
        Main main = signIn("tok-bob");
        // A memo made on the server at the plumber's place, so picking that place asks about the
        // existing memo.
        String code = createMemoAt(main, "pl_hfa_plumber", "Carmel Pipes Plumbing", "Pipes " + System.nanoTime());
        AddMemo add = openAddMemo(main);
        search(add, "Pipes");
        pick(add, "Carmel Pipes Plumbing");
        waitForPopup(add, PopupQuestion.class);
        answer(add, PopupQuestion.class, R.id.btnYes);
        // The memo is deleted on the server after the screen has taken it up for editing.
        send(main, "memos/deletememo", new JSONObject().put("userCode", MyApplication.mMyUser.serverUserID).put("code", code));
        click(add, R.id.btnAddMemo);   // nothing changed, so only the Facebook share runs, and its upload fails
        waitForPopup(add, PopupMessageBox.class);
        answer(add, PopupMessageBox.class, R.id.btnOk);
        assertTrue(add.isFinishing());
    }

    @Test
    public void businessWithoutAnAddressIsFetchedOnceAndPicked() throws Exception {
        GPSTest.places("[{\"id\":\"pl_no_address\",\"name\":\"Dune Kiosk\",\"lat\":29.55,\"lng\":34.95,\"types\":[\"establishment\"]}]");
        // The finally block clears places.data whether or not the checks pass, so later tests
        // don't get this one-place list.
        try {
            AddMemo add = openAddMemo(signIn("tok-eve"));
            ((EditText) add.findViewById(R.id.txtSearch)).setText("Dune Kiosk");
            ListView list = add.findViewById(R.id.lstSearch);
            // stepUntil is used instead of waitFor because, as its own comment says, it ends even
            // while the app keeps posting work.
            stepUntil("the kiosk listed", () -> list.getAdapter().getCount() > 0);
            // The row is built once and then watched until its address label settles on "(no
            // address)".
            View row = list.getAdapter().getView(0, null, list);
            stepUntil("the kiosk's row", () -> text(row, R.id.lblAddress).equals("(no address)"));
            row.findViewById(R.id.relAll).performClick();
            stepUntil("the kiosk picked", () -> text(add, R.id.lblBusinessName).equals("Dune Kiosk"));
        } finally {
            System.clearProperty("places.data");
        }
    }

    // ------------------------------------------------------------------ helpers

    /**
     * Runs the main looper one task at a time, at most 5000, until cond holds: unlike waitFor it
     * ends when the app keeps posting work without end.
     */
    private static void stepUntil(String what, BooleanSupplier cond) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Capped at 5000 steps; if the looper stays idle throughout, that is 5000 x 10 ms, or 50 s
        // of simulated clock.
        for (int i = 0; i < 5000 && !cond.getAsBoolean(); i++) {
            // When idle, the clock moves 10 ms so delayed tasks come due, and a 2 ms sleep lets
            // other threads post their answers.
            if (looper.isIdle()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                Thread.sleep(2);
            } else {
                looper.runOneTask();
            }
        }
        // Checked once more after the loop, so running out of steps fails with the given message.
        assertTrue(what, cond.getAsBoolean());
    }

    /** Main's add button, with location (for the searches) and storage (for sharing) allowed. */
    private static AddMemo openAddMemo(Main main) {
        // Granted before the press so the screen finds them already allowed when it opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(main, R.id.btnAddMemo);
        return next(main, AddMemo.class);
    }

    /**
     * External storage mounted, as on a phone (the app writes its share files there), only the
     * apps installed here startable, and no FileProvider roots kept from an earlier test's files.
     */
    private static void sharingSetUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // sCache is a static field of FileProvider, so it is read with get(null) and emptied for
        // every authority.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** A new memo with a name typed by the user, at Herzl St in Haifa, category "fix"; returns the name. */
    private static String addTypedNameAtHerzlSt(AddMemo add) {
        String name = "Herzl stall " + System.nanoTime();
        search(add, name);
        pick(add, name);
        search(add, "Herzl");
        pick(add, "Herzl St");
        waitFor("the address", () -> text(add, R.id.lblAddress).equals("Herzl St, Haifa, Israel"));
        // The fifth button is "fix".
        click(add, R.id.viewCat5);
        return name;
    }

    /**
     * The intent hands another app a picture through the app's FileProvider ("external" root);
     * returns the picture, read from its file.
     */
    private static BufferedImage assertSharedImage(Intent intent) throws Exception {
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lansavex.android.provider", uri.getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(uri.getPath().startsWith("/external/"));
        // "/external" is 9 characters long, so "/external/x/a.png" becomes "/x/a.png" under the
        // external storage directory.
        BufferedImage image = ImageIO.read(new File(Environment.getExternalStorageDirectory(), uri.getPath().substring(9)));
        assertNotNull(image);
        return image;
    }

    /** The user comes back to the screen from another app, which hands back its result when a asked for one. */
    private static void comeBack(Activity a, ShadowActivity.IntentForResult asked, int resultCode) {
        // The result is delivered between pause and resume, the order a device uses when another
        // app returns.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        if (asked != null) {
            shadowOf(a).receiveResult(asked.intent, resultCode, null);
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        // Runs the work the screen posted on resume, such as starting the next share.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An app on the phone whose activity takes what is shared with this type. */
    private static void installApp(String pkg, String activity, String type) throws Exception {
        ComponentName component = new ComponentName(pkg, activity);
        // Implicit starts only resolve activities that carry CATEGORY_DEFAULT, so the filter needs
        // it next to ACTION_SEND and the type.
        IntentFilter takesShares = new IntentFilter(Intent.ACTION_SEND, type);
        takesShares.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Adds the activity only if it is not already there, so installing the same app twice does
        // not duplicate it.
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, takesShares);
    }

    /** A memo of the signed-in person at a place, made straight through the app's Cloud. */
    private static String createMemoAt(Activity a, String placeId, String name, String memoText) throws Exception {
        // Sent as a public memo with category code 5 and the place id standing in for the image.
        JSONObject p = new JSONObject().put("userCode", MyApplication.mMyUser.serverUserID).put("businessName", name)
                .put("businessAddress", "somewhere").put("businessGoogleMapId", placeId).put("memoText", memoText)
                .put("memoImage", "GooglePlaceID:" + placeId).put("categoryCodes", "5").put("memoIsPrivate", "0");
        // Returns the new memo's code from the answer's Data object.
        return Utils.GetStringFromDict(Utils.GetDictFromDict(send(a, "memos/creatememo", p), "Data"), "Code");
    }

    /**
     * Peeks without taking the request, so answer or assertAlert can still take and answer it
     * afterwards.
     */
    private static void waitForPopup(Activity from, Class<? extends Activity> popup) {
        waitFor(popup.getSimpleName(), () -> {
            ShadowActivity.IntentForResult asked = shadowOf(from).peekNextStartedActivityForResult();
            return asked != null && asked.intent.getComponent().getClassName().equals(popup.getName());
        });
    }

    /** Answers the alert that from asked for and checks its text. */
    private static void assertAlert(Activity from, int textId) {
        // The message box is answered with OK first; its title is then compared with the expected
        // string.
        PopupMessageBox box = answer(from, PopupMessageBox.class, R.id.btnOk);
        assertEquals(from.getString(textId), text(box, R.id.lblTitle));
    }

    /** Types into the search field and lets the typing pause pass. */
    private static void search(AddMemo add, String query) {
        ((EditText) add.findViewById(R.id.txtSearch)).setText(query);
        // One second of simulated time passes, enough for the one-second typing pause, so the
        // search request goes out.
        idleFor(1000);
    }

    /** Taps the search row named name once it is listed. */
    private static void pick(AddMemo add, String name) {
        ListView list = add.findViewById(R.id.lstSearch);
        // A one-element array because the lambda cannot assign a local variable; it carries the
        // matching row out.
        View[] row = new View[1];
        waitFor("a row " + name, () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each row is built fresh from the adapter on every poll, so rows that arrive
                // later are found. If no name matches before waitFor times out, the test fails.
                row[0] = list.getAdapter().getView(i, null, list);
                if (name.equals(((TextView) row[0].findViewById(R.id.lblName)).getText().toString())) {
                    return true;
                }
            }
            return false;
        });
        // The tap goes to relAll, the row's clickable container.
        row[0].findViewById(R.id.relAll).performClick();
    }

    private static void pickFromMenu(Activity from, int position) {
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        // The menu screen is created from the screen's own request, an item is clicked, and its
        // result and data are handed back.
        PopupMenu menu = Robolectric.buildActivity(PopupMenu.class, asked.intent).setup().get();
        ListView lines = menu.findViewById(R.id.lstPopupMenuLines);
        lines.performItemClick(lines.getAdapter().getView(position, null, lines), position, position);
        shadowOf(from).receiveResult(asked.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
    }

    /** A picture of width x height in the app's cache, as a file Uri. */
    private static Uri photo(Activity a, int width, int height) throws Exception {
        File f = new File(a.getCacheDir(), "album_" + System.nanoTime() + ".png");
        // A new, all-black RGB PNG of the given size; only its size matters to the checks.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", f);
        return Uri.fromFile(f);
    }

    /** The names of the categories whose buttons show as selected, in button order. */
    private static String selectedCats(Activity a) {
        List<String> on = new ArrayList<>();
        for (int id : CAT_VIEWS) {
            TextView label = a.findViewById(id).findViewById(R.id.lblCat);
            // Any text colour other than these two counts as selected.
            if (label.getCurrentTextColor() != 0xff4a4a4a && label.getCurrentTextColor() != 0xff949494) {
                on.add(label.getText().toString());
            }
        }
        // Nothing selected gives an empty string.
        return String.join(",", on);
    }

    private static String text(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    private static String text(View v, int id) {
        return String.valueOf(((TextView) v.findViewById(id)).getText());
    }

    private static Map<String, String> sentWithText(String command, String memoText) {
        // Returns the first recorded request of this command with exactly this memo text, or fails
        // if none was sent.
        for (Map<String, String> p : SERVER.requests(command)) {
            if (memoText.equals(p.get("memoText"))) {
                return p;
            }
        }
        throw new AssertionError("no " + command + " with " + memoText);
    }
}
