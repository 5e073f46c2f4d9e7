package com.lansavex.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmokeTest extends AppTestBase {
    @Test
    public void signInReachesMain() {
        Main main = signIn("tok-alice");
        assertEquals("Alice Adams", MyApplication.mMyUser.fbName);
        click(main, R.id.btnAddMemo);
        next(main, AddMemo.class);
        click(main, R.id.btnFriends);
        next(main, SelectFriendsScreen.class);
        click(main, R.id.btnLocation);
        next(main, SelectLocationScreen.class);
    }
}
