package com.lansavex.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's Button, drawn in the app's font from assets.
 */
public class FontableButton extends Button {
	public FontableButton(Context context) {
		super(context);
		FontableTextView.applyAppFont(this);
	}

	public FontableButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		FontableTextView.applyAppFont(this);
	}
}
