package com.lansavex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/** Screens, the shown/hidden state and the ping reach the server, once a user is signed in. */
public class AuditTest extends AppTestBase {
    private static final String[] AUDITS = {"audit/reportopenscreen", "audit/updateapplicationstate", "audit/ping"};
    private final Map<String, Integer> seen = new HashMap<>();

    /** The requests of an audit command since the test began. */
    private List<Map<String, String>> since(String command) {
        List<Map<String, String>> all = SERVER.requests(command);
        return all.subList(seen.get(command), all.size());
    }

    private void waitForAudit(String command, String name, String value, String userCode) {
        waitFor(command + " " + value, () -> since(command).stream()
                .anyMatch(r -> value.equals(r.get(name)) && userCode.equals(r.get("userCode"))));
    }

    @Test
    public void auditReachesTheServerWithTheUserCodeOnlyAfterSignIn() {
        for (String command : AUDITS) {
            seen.put(command, SERVER.requests(command).size());
        }
        // Signed out: the launcher shows the app and opens Login, and a ping is due; none is sent.
        Splash splash = start(Splash.class, new Intent());
        next(splash, Login.class);
        MyApplication.getInstance().SendPingToServer();

        Main main = signIn("tok-eve");
        String eve = MyApplication.mMyUser.serverUserID;
        click(main, R.id.btnFriends);
        Intent friends = shadowOf(main).getNextStartedActivity();
        ActivityController<SelectFriendsScreen> screen = Robolectric.buildActivity(SelectFriendsScreen.class, friends).setup();
        waitForAudit("audit/reportopenscreen", "screenName", "Select Friends Screen", eve);

        // No screen resumes within the transition time: the app is hidden; a resume shows it again.
        screen.pause();
        waitForAudit("audit/updateapplicationstate", "state", "Hide Application", eve);
        screen.resume();
        waitForAudit("audit/updateapplicationstate", "state", "Show Application", eve);

        MyApplication.getInstance().SendPingToServer();
        waitForAudit("audit/ping", "userCode", eve, eve);

        // Everything that reached the server since the start carries the signed-in user's code.
        for (String command : AUDITS) {
            for (Map<String, String> r : since(command)) {
                assertEquals(command + " " + r, eve, r.get("userCode"));
            }
        }
    }

    @Test
    public void hidingTheAppEndsItsPingChainSoEachReturnLeavesOne() throws Exception {
        ActivityController<Login> login = Robolectric.buildActivity(Login.class).setup();
        Field chain = MyApplication.class.getDeclaredField("mTriggerPingTimer");
        chain.setAccessible(true);
        for (int i = 1; i <= 2; i++) {
            Timer shown = (Timer) chain.get(MyApplication.getInstance());
            login.pause();
            waitFor("hidden", () -> MyApplication.getInstance().wasInBackground);
            login.resume();
            try {
                shown.schedule(new TimerTask() { public void run() { } }, 0);
                fail("the pings started before hide " + i + " go on");
            } catch (IllegalStateException cancelled) {
                // the chain's timer was cancelled
            }
        }
    }
}
