/*
 * Robolectric tests for the four popups, started through Utils from a Login screen created anew
 * before each test. Each popup is built from the intent Login asked to start for a result, is then
 * pressed or closed with the back key, and must be finishing with the expected result code and
 * extras. open builds a popup without pressing anything, while answer from the base class also
 * presses a button. Labels are read from the window's views, and button texts come from the caller
 * or fall back to the layout's defaults.
 */
package com.lansavex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lansavex.android.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

/** The four popups, opened from the Login screen the way Utils opens them. */
public class PopupsTest extends AppTestBase {
    /** Login's own alert code; its onActivityResult ignores the answer. */
    private static final int ALERT = 1;

    /**
     * Fresh per test, so requests left by one test's popups never reach another.
     */
    private Login login;

    @Before
    public void openLogin() {
        login = start(Login.class, new Intent());
    }

    @Test
    public void messageBox() {
        // No Facebook account on the device: Login shows its error alert with the default OK.
        click(login, R.id.btnLoginWithFB);
        // Login with no account shows the error box; answer presses OK at once.
        PopupMessageBox box = answer(login, PopupMessageBox.class, R.id.btnOk);
        assertEquals(login.getString(R.string.error_connecting_facebook), text(box, R.id.lblTitle));
        assertEquals("OK", text(box, R.id.btnOk));
        // OK on a message box closes with RESULT_CANCELED, just like back.
        assertClosedWith(Activity.RESULT_CANCELED, box);

        Utils.ShowAlert(login, "Saved", "Great", ALERT);
        assertEquals("Great", text(answer(login, PopupMessageBox.class, R.id.btnOk), R.id.btnOk));
        // A null button text keeps the layout's "OK".
        Utils.ShowAlert(login, "Saved", null, ALERT);
        box = open(PopupMessageBox.class);
        assertEquals("OK", text(box, R.id.btnOk));
        back(box);
        assertClosedWith(Activity.RESULT_CANCELED, box);
    }

    @Test
    public void question() {
        // Without button texts the question shows Yes and No.
        Utils.ShowQuestion(login, "Delete this memo?", ALERT);
        PopupQuestion q = answer(login, PopupQuestion.class, R.id.btnYes);
        assertEquals("Delete this memo?", text(q, R.id.lblTitle));
        assertEquals("Yes", text(q, R.id.btnYes));
        assertEquals("No", text(q, R.id.btnNo));
        // Yes is the only answer that gives RESULT_OK; No and back give RESULT_CANCELED.
        assertClosedWith(Activity.RESULT_OK, q);

        Utils.ShowQuestion(login, "Update it?", "Update", "Keep", ALERT);
        q = answer(login, PopupQuestion.class, R.id.btnNo);
        assertEquals("Update", text(q, R.id.btnYes));
        assertEquals("Keep", text(q, R.id.btnNo));
        assertClosedWith(Activity.RESULT_CANCELED, q);

        Utils.ShowQuestion(login, "Update it?", ALERT);
        q = open(PopupQuestion.class);
        back(q);
        assertClosedWith(Activity.RESULT_CANCELED, q);
    }

    @Test
    public void getText() {
        Utils.ShowGetText(login, "Why report it?", "Send", "Back", ALERT);
        PopupGetText g = open(PopupGetText.class);
        assertEquals("Why report it?", text(g, R.id.lblTitle));
        assertEquals("Send", text(g, R.id.btnYes));
        assertEquals("Back", text(g, R.id.btnNo));
        ((EditText) g.findViewById(R.id.txt)).setText("Closed for good");
        click(g, R.id.btnYes);
        assertClosedWith(Activity.RESULT_OK, g);
        // The typed text comes back in the "text" extra only with RESULT_OK.
        assertEquals("Closed for good", shadowOf(g).getResultIntent().getStringExtra("text"));

        // No button texts: the layout's own; nothing typed gives "".
        Utils.ShowGetText(login, "Why?", null, null, ALERT);
        // answer presses Send with nothing typed, and the extra is then "" rather than missing.
        g = answer(login, PopupGetText.class, R.id.btnYes);
        assertEquals("OK", text(g, R.id.btnYes));
        assertEquals("Cancel", text(g, R.id.btnNo));
        assertEquals("", shadowOf(g).getResultIntent().getStringExtra("text"));

        // Zero means the back key; No, Cancel and back must all cancel and return no intent, even
        // with text typed.
        for (int way : new int[] {R.id.btnNo, R.id.btnCancel, 0}) {
            Utils.ShowGetText(login, "Why?", "Send", "Back", ALERT);
            g = open(PopupGetText.class);
            ((EditText) g.findViewById(R.id.txt)).setText("typed");
            if (way == 0) {
                back(g);
            } else {
                click(g, way);
            }
            assertClosedWith(Activity.RESULT_CANCELED, g);
            assertNull(shadowOf(g).getResultIntent());
        }
    }

    @Test
    public void menu() {
        ArrayList<String> options = new ArrayList<>(Arrays.asList("Date", "Recommendations", "Distance"));
        Utils.ShowPopupMenu(login, "Sort by", options, ALERT);
        PopupMenu m = open(PopupMenu.class);
        assertEquals("Sort by", text(m, R.id.lblTitle));
        ListView rows = m.findViewById(R.id.lstPopupMenuLines);
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("Distance", text(rows.getAdapter().getView(2, null, rows), R.id.lblMenuOption));
        // The picked row index comes back in "value", and the menu's title in "mTitle".
        pick(m, 2);
        assertClosedWith(Activity.RESULT_OK, m);
        assertEquals(2, shadowOf(m).getResultIntent().getIntExtra("value", -1));
        assertEquals("Sort by", shadowOf(m).getResultIntent().getStringExtra("mTitle"));

        // A menu without a title answers with an empty one.
        Utils.ShowPopupMenu(login, null, options, ALERT);
        m = open(PopupMenu.class);
        pick(m, 0);
        assertEquals(0, shadowOf(m).getResultIntent().getIntExtra("value", -1));
        assertEquals("", shadowOf(m).getResultIntent().getStringExtra("mTitle"));

        Utils.ShowPopupMenu(login, "Sort by", options, ALERT);
        // The cancel button closes with RESULT_CANCELED and no pick.
        assertClosedWith(Activity.RESULT_CANCELED, answer(login, PopupMenu.class, R.id.btnCancel));
        Utils.ShowPopupMenu(login, "Sort by", options, ALERT);
        m = open(PopupMenu.class);
        back(m);
        assertClosedWith(Activity.RESULT_CANCELED, m);
    }

    /** Opens the popup the screen asked for, without pressing anything. */
    private <T extends Activity> T open(Class<T> popup) {
        // Removes Login's next request, so each popup can be opened once; a popup of another class
        // fails here.
        Intent asked = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(popup.getName(), asked.getComponent().getClassName());
        // setup runs create, start and resume, leaving the popup ready for clicks.
        return Robolectric.buildActivity(popup, asked).setup().get();
    }

    private static void back(Activity popup) {
        // Down and up are both sent, as a real back press delivers both.
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Runs the main looper so the finish the back press causes has happened before the result
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pick(PopupMenu m, int row) {
        ListView rows = m.findViewById(R.id.lstPopupMenuLines);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        // Idles for the same reason: the pick's finish and result are set on the looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertClosedWith(int result, Activity popup) {
        assertTrue(popup.isFinishing());
        assertEquals(result, shadowOf(popup).getResultCode());
    }

    private static String text(Activity a, int id) {
        // Searching from the decor view lets one helper serve the activity and its list rows.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
