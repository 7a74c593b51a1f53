/*
 * Grows a band holding a progress spinner above a target view as the user drags a ScrollView down
 * from its top, and on release at full height makes every RecyclerView inside the target rebind.
 * init inserts the band into the target's parent and installs the touch listener; mDownY, the
 * band's layout height and mMaxHeight are the state that listener shares across events.
 */
package net.nornevo.reader.comicstore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

/**
 * Pull-down refresh band for a section of a ScrollView. It sits just above the section; pulling
 * the ScrollView down from its top opens the band, and letting go with the band fully open
 * rebinds the section's rows from their adapters. The band then closes.
 */
public class CustomRefreshView extends LinearLayout {

	private View mTarget;
	private int mMaxHeight;
	/**
	 * Y of the first move seen while the ScrollView is at its top; -1 means no pull is in
	 * progress.
	 */
	private float mDownY = -1;

	public CustomRefreshView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	@SuppressLint("ClickableViewAccessibility")
	public void init(Activity activity, View target, final ScrollView scrollView) {
		mTarget = target;
		// Full band height is an eighth of the screen, e.g. 240 px on a 1920 px tall display.
		mMaxHeight = activity.getResources().getDisplayMetrics().heightPixels / 8;
		ViewGroup parent = (ViewGroup) target.getParent();
		// Inserted at the target's own index, so the band lands just above it, with zero height
		// until pulled.
		parent.addView(this, parent.indexOfChild(target), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

		scrollView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE:
						if (scrollView.getScrollY() > 0) {
							mDownY = -1;
							return false;
						}
						if (mDownY < 0) {
							mDownY = event.getY();
						}
						// The band follows half the finger distance: a 600 px drag gives 300,
						// capped at mMaxHeight; returning true then keeps the ScrollView from
						// scrolling.
						int pull = (int) (event.getY() - mDownY) / 2;
						if (pull <= 0) {
							setBandHeight(0);
							return false;
						}
						setBandHeight(Math.min(pull, mMaxHeight));
						return true;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// Refresh only when the band reached its cap; the band closes and the pull
						// resets either way.
						if (getLayoutParams().height >= mMaxHeight) {
							refresh(mTarget);
						}
						mDownY = -1;
						setBandHeight(0);
						break;
				}
				return false;
			}
		});
	}

	private void setBandHeight(int height) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp.height != height) {
			lp.height = height;
			setLayoutParams(lp);
		}
	}

	private void refresh(View view) {
		if (view instanceof RecyclerView) {
			RecyclerView recyclerView = (RecyclerView) view;
			if (recyclerView.getAdapter() != null) {
				recyclerView.removeAllViews();
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				refresh(group.getChildAt(i));
			}
		}
	}
}
