package net.nornevo.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A button with its icon above its text. The icon comes from android:drawableTop and
 * setImageResource replaces it.
 */
public class ImageTextView extends TextView {

	public ImageTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageResource(int resId) {
		setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
	}
}
