package com.lansavex.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's EditText, drawn in the app's font from assets.
 */
public class FontableEditText extends EditText {
	public FontableEditText(Context context) {
		super(context);
		FontableTextView.applyAppFont(this);
	}

	public FontableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		FontableTextView.applyAppFont(this);
	}
}
