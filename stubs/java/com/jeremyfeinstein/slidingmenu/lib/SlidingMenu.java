/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (SlidingMenu library, not served):
 * a behind menu under the content ("above") that slides the content right by the behind width.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final Paint mFadePaint = new Paint();
	private final int mTouchSlop;
	private final int mMargin;
	private int mTouchModeAbove;
	private int mBehindWidth = -1;
	private int mBehindOffset;
	private int mShadowWidth;
	private int mOffset;
	private float mFadeDegree;
	private Drawable mShadow;
	private boolean mShowing;
	private boolean mDragging;
	private boolean mTouchAllowed;
	private float mDownX, mDownY;
	private int mDownOffset;
	private OnClosedListener mOnClosedListener;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind);
		addView(mAbove);
		mBehind.setVisibility(INVISIBLE);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMargin = (int) (48 * getResources().getDisplayMetrics().density);
	}

	/** Puts the activity's content above the menu. */
	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view);
	}

	/** Puts the menu behind the content. */
	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view);
	}

	/** 0: a drag from the left margin opens the menu, 1: a drag anywhere, 2: no drag. */
	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	/** The content keeps this much of the screen while the menu shows. */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		mBehindWidth = -1;
		requestLayout();
	}

	public void setBehindWidth(int width) {
		mBehindWidth = width;
		requestLayout();
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
		invalidate();
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
		invalidate();
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mOnClosedListener = listener;
	}

	public boolean isMenuShowing() {
		return mShowing;
	}

	/**
	 * Jumps straight to the open offset in this stub, unlike the SlidingMenu library, whose
	 * showMenu() animates the slide by default.
	 */
	public void showMenu() {
		mShowing = true;
		setOffset(behindWidth());
	}

	public void showContent() {
		boolean wasShowing = mShowing;
		mShowing = false;
		setOffset(0);
		if (wasShowing && mOnClosedListener != null) {
			mOnClosedListener.onClosed();
		}
	}

	private int behindWidth() {
		return Math.max(0, mBehindWidth >= 0 ? mBehindWidth : getMeasuredWidth() - mBehindOffset);
	}

	private void setOffset(int offset) {
		mOffset = offset;
		mAbove.setTranslationX(offset);
		mBehind.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
		invalidate();
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new FrameLayout.LayoutParams(getContext(), attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(0, widthMeasureSpec), h = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(w, h);
		int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		mAbove.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), hSpec);
		mBehind.measure(MeasureSpec.makeMeasureSpec(behindWidth(), MeasureSpec.EXACTLY), hSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mBehind.layout(0, 0, mBehind.getMeasuredWidth(), b - t);
		mAbove.layout(0, 0, r - l, b - t);
		if (!mDragging) {
			setOffset(mShowing ? behindWidth() : 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownOffset = mOffset;
			mDragging = false;
			// With the menu open, touches on the content beside it close it.
			mTouchAllowed = mShowing ? mDownX >= mOffset
					: mTouchModeAbove == 1 || (mTouchModeAbove == 0 && mDownX <= mMargin);
			return mShowing && mTouchAllowed;
		case MotionEvent.ACTION_MOVE:
			return mTouchAllowed && startDrag(ev);
		}
		return false;
	}

	private boolean startDrag(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
			mDragging = true;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mTouchAllowed) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (startDrag(ev)) {
				setOffset(Math.max(0, Math.min(behindWidth(), mDownOffset + (int) (ev.getX() - mDownX))));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean open = mDragging && mOffset > behindWidth() / 2;
			mDragging = false;
			mTouchAllowed = false;
			if (open) {
				showMenu();
			} else {
				showContent();
			}
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mOffset <= 0) {
			return;
		}
		int h = getHeight();
		mFadePaint.setColor(Color.argb((int) (255 * mFadeDegree * (1 - (float) mOffset / Math.max(mOffset, behindWidth()))), 0, 0, 0));
		canvas.drawRect(0, 0, mOffset, h, mFadePaint);
		if (mShadow != null) {
			mShadow.setBounds(mOffset - mShadowWidth, 0, mOffset, h);
			mShadow.draw(canvas);
		}
	}
}
