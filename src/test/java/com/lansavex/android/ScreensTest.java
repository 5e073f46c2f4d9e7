package com.lansavex.android;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import org.junit.Test;

/** The launcher and every screen open with their layouts and art (ShowMemo: in the memo tests). */
public class ScreensTest extends AppTestBase {
    @Test
    public void everyScreenOpens() {
        // Signed out, the launcher goes to Login.
        Login login = next(start(Splash.class, new Intent()), Login.class);
        assertNotNull(login.findViewById(R.id.btnLoginWithFB));

        Main main = signIn("tok-eve");
        // Each category tile finds its background and the picture the server's category names.
        for (int id : new int[] {R.id.viewCat1, R.id.viewCat2, R.id.viewCat3, R.id.viewCat4, R.id.viewCat5, R.id.viewCat6}) {
            View tile = main.findViewById(id);
            assertNotNull(tile.findViewById(R.id.btnCat).getBackground());
            assertNotNull(tile.findViewById(R.id.imgCat).getBackground());
        }

        click(main, R.id.btnAddMemo);
        next(main, AddMemo.class);
        click(main, R.id.btnFriends);
        next(main, SelectFriendsScreen.class);
        click(main, R.id.btnLocation);
        next(main, SelectLocationScreen.class);
    }
}
