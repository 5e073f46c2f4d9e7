package com.lansavex.android;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.facebook.AccessToken;

/**
 * The launcher. A person with a current, unexpired Facebook token goes to Main, anyone else to
 * Login.
 */
public class Splash extends MyActivity {

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		AccessToken at = AccessToken.getCurrentAccessToken();
		boolean signedIn = (at != null) && !at.isExpired();
		Intent next = new Intent(Splash.this, signedIn ? Main.class : Login.class);
		startActivity(next);
		finish();
	}

	/**
	 * Turns design units into pixels for this screen, for example 16 on a 2.0 density screen gives
	 * 32. It reads the system display metrics, so it works before any screen was created.
	 */
	public static int CalcReal(int designUnits) {
		float density = Resources.getSystem().getDisplayMetrics().density;
		return (int) (designUnits * density + 0.5f);
	}
}
