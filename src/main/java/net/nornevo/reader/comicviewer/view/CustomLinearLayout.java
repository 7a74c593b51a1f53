/*
 * It has only the context constructor, so it is created in code.
 */
package net.nornevo.reader.comicviewer.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * 阅读器最后一页广告的容器。
 */
public class CustomLinearLayout extends LinearLayout {

	public CustomLinearLayout(Context context) {
		super(context);
	}
}
