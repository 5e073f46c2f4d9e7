/*
 * Checks that an ActIndCell's animation stops once its host activity is destroyed. dots reads the
 * background drawables of the four indicator images, and the test compares a snapshot taken while
 * the animation runs with the state after the screen is gone.
 */
package com.lansavex.android;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.lansavex.android.cells.ActIndCell;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The cells the screens share. */
public class CellsTest extends AppTestBase {
    /**
     * Returns the four dot backgrounds in fixed order, so two snapshots can be compared element by
     * element.
     */
    private static Drawable[] dots(Activity a) {
        int[] ids = {R.id.imgActInd1, R.id.imgActInd2, R.id.imgActInd3, R.id.imgActInd4};
        Drawable[] d = new Drawable[ids.length];
        for (int i = 0; i < ids.length; i++) {
            d[i] = a.findViewById(ids[i]).getBackground();
        }
        return d;
    }

    @Test
    public void activityIndicatorStopsWithItsScreen() {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        ActIndCell ind = new ActIndCell(screen.get());
        screen.get().setContentView(ind);
        ind.TurnActIndOff();   // a new cell is visible; switched on as the screens do
        ind.TurnActIndOn();
        // Lets the indicator run for a while, so the snapshot is taken mid-animation rather than
        // at its start.
        idleFor(400);
        Drawable[] before = dots(screen.get());
        screen.pause().stop().destroy();
        // Advances well past the 400 ms already run, so any step still scheduled after destroy
        // would have changed a dot.
        idleFor(1000);
        assertArrayEquals(before, dots(screen.get()));   // no dot moved after the screen was gone
    }
}
