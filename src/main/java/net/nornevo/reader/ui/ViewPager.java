package net.nornevo.reader.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 阅读器与书城共用的ViewPager。
 */
public class ViewPager extends android.support.v4.view.ViewPager {

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
