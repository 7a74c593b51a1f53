/*
 * Lets an activity be closed by dragging from the left edge of the screen. init moves the decor
 * view's first child into this FrameLayout and puts this layout in its place, so touches reach it
 * first. A rightward drag that starts within 20 px of the left edge and passes the touch slop is
 * intercepted, and onTouchEvent then scrolls the content along with the finger. On release, a drag
 * past a quarter of the width animates the content off to the right and finishes the activity in
 * computeScroll; a shorter drag animates back. dispatchDraw darkens the decor background more the
 * less the content has moved.
 */
package net.nornevo.reader.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * 滑动关闭辅助类
 */
public class SwipeFinishUtil extends FrameLayout {
	
	private View mContentView;
	private int mDownX;
	private int mDownY;
	private int mLastX;
	private Scroller mScroller;
	private int mViewWidth;
	/**
	 * Set once a move passes the slop test, and cleared on release.
	 */
	private boolean mSliding;
	/**
	 * Decides whether computeScroll finishes the activity when the running animation ends.
	 */
	private boolean mFinish;
	private int mScaledTouchSlop;
	private ViewGroup mDecorView;
	private Activity mActivity;
	private boolean mFromLeftEdge = false;
	
	public SwipeFinishUtil(Context context) {
		this(context, null);
	}
	
	public SwipeFinishUtil(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SwipeFinishUtil(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScroller = new Scroller(context);
	}
	
	/**
	 * 适用Activity初始化
	 * @param activity
	 */
	public void init(Activity activity) {
		mActivity = activity;
		
		TypedArray typedArray = activity.getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.windowBackground });
		// The window background moves onto the root view so that it slides with the content,
		// leaving the decor background free for dimming.
		int background = typedArray.getResourceId(0, 0);
		typedArray.recycle();
		
		mDecorView = (ViewGroup) activity.getWindow().getDecorView();
		ViewGroup rootView = (ViewGroup) mDecorView.getChildAt(0);
		rootView.setBackgroundResource(background);
		// A view may have only one parent, so it must be removed before addView, which would
		// otherwise throw IllegalStateException.
		mDecorView.removeView(rootView);
		addView(rootView);
		
		setContentView(rootView);
		mDecorView.addView(this);
	}
	
	private void setContentView(View view) {
		// After init's addView, the parent of rootView is this layout, so scrolling mContentView
		// moves the whole root.
		this.mContentView = (View) view.getParent();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean isIntercept = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = mDownX = (int) ev.getRawX();
			mDownY = (int) ev.getRawY();
			// 只有从屏幕左边缘开始的滑动才处理
			if (mDownX < 20) {
				mFromLeftEdge = true;
			} else {
				mFromLeftEdge = false;
			}
			isIntercept = super.onInterceptTouchEvent(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mFromLeftEdge) {
				int moveX = (int) ev.getRawX();
				if (moveX - mDownX > mScaledTouchSlop
						&& Math.abs((int) ev.getRawY() - mDownY) < mScaledTouchSlop) {
					// Returning true takes over the gesture, so later events go to onTouchEvent.
					return true;
				}
			} else {
				// When mFromLeftEdge is true and the move is not yet a horizontal drag, control falls
				// through to default.
				break;
			}
		default:
			isIntercept = super.onInterceptTouchEvent(ev);
			break;
		}
		return isIntercept;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int moveX = (int) event.getRawX();
			// A move of 10 px to the right gives deltaX = -10, and scrollBy(-10, 0) shifts the
			// content right by making scrollX negative.
			int deltaX = mLastX - moveX;
			mLastX = moveX;
			if (moveX - mDownX > mScaledTouchSlop
					&& Math.abs((int) event.getRawY() - mDownY) < mScaledTouchSlop) {
				mSliding = true;
			}
			
			if (moveX - mDownX >= 0 && mSliding) {
				mContentView.scrollBy(deltaX, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
			mSliding = false;
			// With a width of 1080 the threshold is -270, so a scrollX of -300 finishes the
			// activity.
			if (mContentView.getScrollX() <= -mViewWidth / 4) {
				mFinish = true;
				scrollRight();
			} else {
				scrollOrigin();
				mFinish = false;
			}
			break;
		}
		return true;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			mViewWidth = this.getWidth();
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		float f = getPercentOpen();
		// The alpha is 204 at scrollX 0 and falls to 102 at half the width.
		int alpha = (int) (204.0D * Math.abs(1.0F - f));
		mDecorView.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
	}
	
	private void scrollRight() {
		// Starting from scrollX -300 at width 1080: delta is 780, so the scroll moves by -779 to
		// -1079 over 780 ms.
		final int delta = (mViewWidth + mContentView.getScrollX());
		// 调用startScroll方法来设置一些滚动的参数，我们在computeScroll()方法中调用scrollTo来滚动item
		mScroller.startScroll(mContentView.getScrollX(), 0, -delta + 1, 0,
				Math.abs(delta));
		postInvalidate();
	}
	
	private void scrollOrigin() {
		// Scrolls back to 0, taking |scrollX| ms.
		int delta = mContentView.getScrollX();
		mScroller.startScroll(mContentView.getScrollX(), 0, -delta, 0,
				Math.abs(delta));
		postInvalidate();
	}
	
	@Override
	public void computeScroll() {
		// 调用startScroll的时候scroller.computeScrollOffset()返回true
		if (mScroller.computeScrollOffset()) {
			// Each frame applies the scroller's current position and requests another frame until
			// the animation ends.
			mContentView.scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
			if (mScroller.isFinished()) {
				if (mFinish) {
					mActivity.finish();
				}
			}
		}
	}
	
	private float getPercentOpen() {
		return (float) Math.abs(this.mContentView.getScrollX()) / getWidth();
	}
}
