package com.lansavex.android;

import android.app.Activity;

/**
 * The base of the app's screens. Each screen draws its own top bar, so the theme has no action
 * bar; process-wide set-up for every screen runs in MyApplication's lifecycle callbacks.
 */
public class MyActivity extends Activity {
}
