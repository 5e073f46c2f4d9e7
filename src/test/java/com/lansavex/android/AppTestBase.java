package com.lansavex.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.facebook.AccessToken;
import com.lansavex.android.networking.Cloud;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app's screens under Robolectric against the stand-in server, started once in this
 * process, with the app's settings pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final StubServer SERVER = startServer();

    private static StubServer startServer() {
        StubServer server = StubServer.start(0);
        System.setProperty("memo.server", server.baseUrl());
        System.setProperty("facebook.graph", server.graphUrl());
        return server;
    }

    @Before
    public void signedOut() {
        // The app keeps its files (log, photos, share images) on the SD card when there is one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        System.clearProperty("facebook.access_token");
        AccessToken.setCurrentAccessToken(null);
    }

    /** Runs the main looper, with small sleeps for answers from other threads, until cond holds. */
    protected static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets posted delays (such as the 1 s typing pause) pass. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The screen that from started last, created and resumed as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        if (!intent.getComponent().getClassName().equals(expected.getName())) {
            fail("started " + intent.getComponent().getClassName() + ", expected " + expected.getName());
        }
        shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the popup that from asked for, presses one of its buttons, and hands its result back
     * to from. Returns the popup.
     */
    protected static <T extends Activity> T answer(Activity from, Class<T> popup, int buttonId) {
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("no popup asked for by " + from.getClass().getSimpleName(), asked);
        if (!asked.intent.getComponent().getClassName().equals(popup.getName())) {
            fail("asked for " + asked.intent.getComponent().getClassName() + ", expected " + popup.getName());
        }
        T p = Robolectric.buildActivity(popup, asked.intent).setup().get();
        if (buttonId != 0) {
            click(p, buttonId);
        }
        shadowOf(from).receiveResult(asked.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return p;
    }

    /** Sends a command as the app does (Cloud.StartHttpTask) and returns its answer or its error. */
    protected static JSONObject send(Context ctx, String command, JSONObject params) {
        JSONObject[] answer = new JSONObject[1];
        Cloud.StartHttpTask(ctx, command, params, true, false, null, null, new Cloud.CloudRequestResultListener() {
            public void onError(JSONObject errorParams) { answer[0] = errorParams; }
            public void onSuccess(JSONObject successParams) { answer[0] = successParams; }
        });
        waitFor(command, () -> answer[0] != null);
        return answer[0];
    }

    /** Signs in as the person with this token the way the app does it, from the launcher to Main. */
    protected static Main signIn(String token) {
        System.setProperty("facebook.access_token", token);
        Splash splash = start(Splash.class, new Intent());
        Main main = next(splash, Main.class);
        waitFor("sign-in and first search", () -> MyApplication.mMyUser.serverUserID != null
                && MyApplication.mArrCategories.size() == 6
                && main.findViewById(R.id.actInd).getVisibility() == View.GONE);
        return main;
    }
}
