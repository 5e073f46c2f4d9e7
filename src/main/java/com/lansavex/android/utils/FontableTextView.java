package com.lansavex.android.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's TextView, drawn in the app's font from assets.
 */
public class FontableTextView extends TextView {
	public FontableTextView(Context context) {
		super(context);
		FontableTextView.applyAppFont(this);
	}

	public FontableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		FontableTextView.applyAppFont(this);
	}

	/**
	 * Keeps the view's bold style: a bold view gets SourceSansPro-Bold, any other the regular one.
	 */
	static void applyAppFont(TextView tv) {
		if (tv.isInEditMode()) {
			return;
		}
		Typeface current = tv.getTypeface();
		boolean bold = (current != null) && current.isBold();
		String font = bold ? "fonts/SourceSansPro-Bold.ttf" : "fonts/SourceSansPro-Regular.ttf";
		tv.setTypeface(Typeface.createFromAsset(tv.getContext().getAssets(), font));
	}
}
