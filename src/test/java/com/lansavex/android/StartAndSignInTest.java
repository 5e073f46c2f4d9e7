/*
 * Checks the launcher's choice between Login and Main, and Facebook sign-in from Login together
 * with what it sends and loads. Also checks that a recreated Login handles a Facebook result. The
 * Facebook token comes from the system property facebook.access_token. Requests are read back per
 * command from SERVER; the user, friends and categories are read from MyApplication and from the
 * saved array.
 */
package com.lansavex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lansavex.android.objects.MemoUserItem;
import com.lansavex.android.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** The launcher's routing, signing in with Facebook and loading the user, friends and categories. */
public class StartAndSignInTest extends AppTestBase {
    /**
     * Facebook ids. ALICE and DAVE, in that order, are the friend ids the login request lists.
     */
    private static final String ALICE = "100048213377451", BOB = "211839407265532", DAVE = "43397150266083724";

    @Test
    public void splashSendsSignedOutToLoginAndSignedInToMain() {
        Splash splash = start(Splash.class, new Intent());
        next(splash, Login.class);
        // Splash finishes itself once it has moved on to Login.
        assertTrue(splash.isFinishing());

        signIn("tok-dave");   // launcher -> Main, then Main signs Dave in
        assertEquals("Dave Davis", MyApplication.mMyUser.fbName);
    }

    @Test
    public void loginButtonSignsInAndLoadsUserFriendsAndCategories() {
        signIn("tok-dave");   // Dave, Bob's friend, is registered on the server
        // Kept so the later friend entry for this user can be checked against the same key and
        // code.
        String daveKey = MyApplication.mMyUser.fbID_X, daveCode = MyApplication.mMyUser.appID_X;
        MyApplication.mMyUser = new MemoUserItem();   // a new start, as MyApplication.onCreate makes it
        MyApplication.mFriends = new ArrayList<>();
        MyApplication.mArrCategories.clear();
        signedOut();

        Login login = next(start(Splash.class, new Intent()), Login.class);
        click(login, R.id.btnLoginWithFB);   // no Facebook account on the device
        PopupMessageBox alert = answer(login, PopupMessageBox.class, R.id.btnOk);
        // With no token set, the button fails with an error alert, which is answered with OK.
        assertEquals(login.getString(R.string.error_connecting_facebook),
                ((TextView) alert.findViewById(R.id.lblTitle)).getText().toString());

        // Setting the token lets the next press sign in.
        System.setProperty("facebook.access_token", "tok-bob");
        click(login, R.id.btnLoginWithFB);
        Main main = next(login, Main.class);
        // The activity indicator stays visible until sign-in and the first search are over.
        assertEquals(View.VISIBLE, main.findViewById(R.id.actInd).getVisibility());
        waitFor("Bob's sign-in and first search", () -> main.findViewById(R.id.actInd).getVisibility() == View.GONE);

        MemoUserItem me = MyApplication.mMyUser;
        assertEquals(Arrays.asList(BOB, "Bob Brown", "bob@example.com"), Arrays.asList(me.fbID, me.fbName, me.fbEmail));
        Map<String, String> login1 = last("users/loginuser");
        assertEquals(Arrays.asList(BOB, "Bob Brown", "bob@example.com", ALICE + "," + DAVE), Arrays.asList(
                login1.get("facebookId"), login1.get("name"), login1.get("email"), login1.get("friendsIds")));
        assertTrue(me.serverUserID.startsWith("U") && me.appID_X.startsWith("E"));
        assertTrue(me.fbID_X, me.fbID_X.startsWith("211") && me.fbID_X.endsWith("532_Bob Brown"));

        // Registered friends only, with the server's key and code; Alice is there if she ever signed in.
        TreeSet<String> registered = new TreeSet<>();
        // Every facebookId that has logged in so far in this process, narrowed to the two friend
        // ids, is the set that mFriends must match.
        for (Map<String, String> p : SERVER.requests("users/loginuser")) {
            registered.add(p.get("facebookId"));
        }
        registered.retainAll(Arrays.asList(ALICE, DAVE));
        Map<String, MemoUserItem> friends = new HashMap<>();
        for (MemoUserItem f : MyApplication.mFriends) {
            friends.put(f.fbID, f);
            // Each loaded friend has a non-empty key and code.
            assertTrue(f.fbID_X.length() > 0 && f.appID_X.length() > 0);
        }
        assertEquals(registered, new TreeSet<>(friends.keySet()));
        assertEquals(Arrays.asList(daveKey, daveCode, "Dave Davis"),
                Arrays.asList(friends.get(DAVE).fbID_X, friends.get(DAVE).appID_X, friends.get(DAVE).fbName));

        // Categories in ShowOrder, saved for the next start; then the first search, as Bob.
        assertEquals(me.serverUserID, last("categories/getcategories").get("userCode"));
        ArrayList<JSONObject> saved = new ArrayList<>();
        // The categories saved under the mArrCategories name are read back, in their stored order.
        assertTrue(Utils.ReadArray(main, saved, "mArrCategories"));
        List<String> names = new ArrayList<>();
        for (JSONObject c : saved) {
            names.add(c.optString("Name"));
        }
        assertEquals(Arrays.asList("see", "eat", "spoil", "feel", "fix", "sleep"), names);
        // The first search is sent under the signed-in user's code.
        assertEquals(me.serverUserID, last("memos/findmemos").get("userCode"));
    }

    @Test
    public void facebookResultReachesALoginScreenRecreatedWhileSigningIn() {
        // Login is recreated after setup, so the result reaches the new instance, which must not
        // finish on a cancelled result.
        Login login = Robolectric.buildActivity(Login.class).setup().recreate().get();
        login.onActivityResult(64206, Activity.RESULT_CANCELED, null);   // Facebook's login request code
        assertFalse(login.isFinishing());
    }

    private static Map<String, String> last(String command) {
        // With no requests for the command, get(-1) throws and the test fails.
        List<Map<String, String>> all = SERVER.requests(command);
        return all.get(all.size() - 1);
    }
}
