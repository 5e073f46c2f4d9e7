package com.lansavex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app under Robolectric as its host, against the server the settings name (memo.server,
 * facebook.graph, facebook.access_token; see the README's "Start"). Robolectric creates
 * MyApplication; this starts the launcher, lets the app's answers arrive, follows the screens the
 * app starts (pressing Login's button once, as a user would), then prints the texts of the screen
 * it reaches and saves a picture of it in target/host-screen.png. Not a test: mvn test skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {
    private final AtomicInteger pending = new AtomicInteger();

    @Test
    public void run() throws Exception {
        System.out.println("HostExample: server " + System.getProperty("memo.server") + ", graph "
                + System.getProperty("facebook.graph") + ", token " + System.getProperty("facebook.access_token"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with an SD card
        MyApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) pending.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) pending.decrementAndGet();
        });
        Activity screen = Robolectric.buildActivity(Splash.class, new Intent()).setup().get();
        boolean pressed = false;
        while (true) {
            settle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null && screen instanceof Login && !pressed) {
                pressed = true;
                System.out.println("HostExample: Login: pressing " + ((TextView) screen.findViewById(R.id.btnLoginWithFB)).getText());
                screen.findViewById(R.id.btnLoginWithFB).performClick();
                continue;
            }
            if (next == null) break;
            System.out.println("HostExample: " + screen.getClass().getSimpleName() + " -> " + next.getComponent().getShortClassName());
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        View decor = screen.getWindow().getDecorView();
        System.out.println("HostExample: " + screen.getClass().getSimpleName() + " shows:");
        printTexts(decor);
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/host-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("HostExample: saved target/host-screen.png (" + decor.getWidth() + "x" + decor.getHeight() + ")");
    }

    /** Runs the main looper until no request of the app is left waiting for its answer (at most 15 s). */
    private void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (pending.get() > 0 && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
