/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase (Android-PullToRefresh, not
 * served): a vertical layout holding a header and the refreshable view; pulling down from the top
 * of that view opens the header and, past a threshold, starts a refresh until onRefreshComplete.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		PULL_FROM_START
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final ProgressBar mHeader;
	private final T mRefreshableView;
	private final int mTouchSlop;
	private final int mTrigger;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mRefreshing;
	private boolean mPulling;
	private float mDownY = -1;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// The wrapped view takes the same attributes, padding included.
		setPadding(0, 0, 0, 0);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mTrigger = (int) (60 * getResources().getDisplayMetrics().density);
		mHeader = new ProgressBar(context);
		super.addView(mHeader, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableView.setId(View.NO_ID);
		super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	/** Makes the wrapped view from the wrapper's own attributes. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True while the wrapped view shows its top. */
	protected abstract boolean isReadyForPullStart();

	/** For list and grid views: the first item is shown with its top at the view's top. */
	protected static boolean isFirstItemAtTop(AbsListView v) {
		return v.getChildCount() == 0 || (v.getFirstVisiblePosition() == 0 && v.getChildAt(0).getTop() >= v.getPaddingTop());
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		setHeaderHeight(0);
	}

	// Children declared inside the wrapper in a layout belong to the wrapped view.
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		((ViewGroup) mRefreshableView).addView(child, index, params);
	}

	private void setHeaderHeight(int height) {
		mHeader.getLayoutParams().height = height;
		mHeader.requestLayout();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mRefreshing || mMode != Mode.PULL_FROM_START) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mPulling = false;
			mDownY = isReadyForPullStart() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownY < 0 && isReadyForPullStart()) {
				mDownY = ev.getY();
			}
			mPulling = mDownY >= 0 && ev.getY() - mDownY > mTouchSlop && isReadyForPullStart();
			break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshing || mMode != Mode.PULL_FROM_START) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = isReadyForPullStart() ? ev.getY() : -1;
			return mDownY >= 0;
		case MotionEvent.ACTION_MOVE:
			if (mDownY >= 0) {
				setHeaderHeight((int) Math.max(0, (ev.getY() - mDownY) / 2));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean refresh = mDownY >= 0 && (ev.getY() - mDownY) / 2 >= mTrigger;
			mPulling = false;
			mDownY = -1;
			if (refresh) {
				mRefreshing = true;
				setHeaderHeight(mTrigger);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh(this);
				}
			} else {
				setHeaderHeight(0);
			}
			return true;
		}
		return false;
	}
}
