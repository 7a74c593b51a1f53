/*
 * Shows comic pages stacked in a vertical scroll view, tracks which page is in view, supports
 * pinch and double-tap zoom, and pages up or down on taps. initScroll must run first: it builds
 * the gesture detectors, the scroll-stop polling task, the 300 ms idle timer and the adapter.
 * setChildLay and setChild must supply the content layout and horizontal scroller before touches
 * or page math use them. Single-finger touches feed the gesture detector, multi-finger touches
 * feed the scale detector, and both are also forwarded to the horizontal scroller. When polling
 * finds the scroll stopped, the page under the screen centre is reported to the listener and the
 * adapter.
 */
package net.nornevo.reader.comicviewer.landscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.ui.TouchHorizontalScrollView;

public class LandScape extends ScrollView {
	private Reader mActivity;
	private LinearLayout mLayout;
	private TouchHorizontalScrollView mHorizontalScroll;
	private Runnable scrollerTask;
	/**
	 * Offset recorded by postScrollerRunnable; the polling task compares it with the offset 30 ms
	 * later to decide whether scrolling has stopped.
	 */
	private int mLastScrollY;
	private OnPageChangedListener mOnPagerChangedListener;
	private OnScrollStopListener mOnScrollStopListener;
	private GestureDetector gestureScanner;
	private ScaleGestureDetector mScaleGestureDetector;
	private CountDownTimer mScrollTimer;
	private ScaleTimer mScaleTimer;
	/**
	 * Page index last passed to the adapter; onPageIndexChanged forwards only changes.
	 */
	public int mIndex = 0;
	public int mCount = 0;
	/**
	 * Time of the last accepted single tap; taps within DELAY_TIME of it start no new tap timer.
	 */
	private long mCurrentTime = 0;
	/**
	 * Milliseconds used as the scroll idle timeout, the single-tap wait and the initial scroll
	 * delay.
	 */
	private final long DELAY_TIME = 300;
	private final int CLICK_TOP = 0;// 点击上面
	private final int CLICK_MIDDLE = 1;// 点击中间
	private final int CLICK_BOTTOM = 2;// 点击底部
	private boolean mZoomedIn = true;// 缩放
	/**
	 * Set on every scroll change and cleared 300 ms after the last one, or when a zoom animation
	 * ends; while true, taps and double taps do nothing.
	 */
	private boolean mScrolling = false;

	/**
	 * Makes setTextNumber(0) run only on the first scroll change.
	 */
	private boolean mHasModifyFirstNum = false;
	/**
	 * Armed when the bottom is reached and mAllowIntent permits; mScrollTimer's onFinish consumes
	 * it to open the episode list once.
	 */
	private boolean mAllowIntentToEpisodeList = false;

	public boolean mAllowIntent = true;
	public LandScapeAdapter mAdapter;

	public LandScape(Context context) {
		super(context);
	}

	public LandScape(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initScroll(int count, int index, Controller controller,
			Reader activity) {
		mActivity = activity;
		mActivity.dismissDialogs();
		mIndex = index;
		mCount = count;
		gestureScanner = new GestureDetector(activity, new MySimpleGesture(this));
		mScaleGestureDetector = new ScaleGestureDetector(activity,
				new MyScaleGestureListener(this));
		scrollerTask = new Runnable() {

			public void run() {

				int newPosition = getScrollY();
				// An unchanged offset means no movement during the last 30 ms; otherwise polling
				// is rescheduled.
				if (mLastScrollY - newPosition == 0) {// has stopped

					if (mOnScrollStopListener != null) {

						mOnScrollStopListener.onScrollStopped();
					}
				} else {
					postScrollerRunnable();// next time,if it isn't stop
				}

			}
		};
		mOnScrollStopListener = new OnScrollStopListener() {

			@Override
			public void onScrollStopped() {
				if (mScrollTimer != null) {
					mScrollTimer.cancel();
					mScrollTimer.start();
				}
				listenPageChange();
			}
		};
		// Interval equals duration, so only onFinish matters; every cancel-and-start pushes it 300
		// ms further.
		mScrollTimer = new CountDownTimer(DELAY_TIME, DELAY_TIME) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				mScrolling = false;
				if (mAllowIntentToEpisodeList) {
					mActivity.intentToEpisodeList();
					mAllowIntentToEpisodeList = false;
				}

			}
		};
		mAdapter = new LandScapeAdapter(this, count, index, activity,
				controller);
		if (mAdapter.mIsconstruct) {
			setTextNumber(index);
			// Delayed so the page layouts have been measured before getDistanceToPage sums their
			// heights.
			postDelayed(new Runnable() {

				@Override
				public void run() {
					scrollTo(0, getDistanceToPage(index));
				}
			}, DELAY_TIME);
			mAdapter.setRelatedImageRes(index);
		}
	}

	/**
	 * Shows a one-based number in the adapter's first text view: index 4 displays "5". Nothing
	 * happens if the list is missing or empty.
	 */
	public void setTextNumber(int num) {
		ArrayList<TextView> textList = mAdapter.mTextList;
		if (textList == null || textList.size() == 0) {
			return;
		}
		TextView tv = textList.get(0);
		tv.setText(String.valueOf(num + 1));
	}

	public int getPageCount() {
		return mCount;
	}

	public void setChildLay(LinearLayout childLay) {
		mLayout = childLay;
	}

	public void setChild(TouchHorizontalScrollView child) {
		mHorizontalScroll = child;
	}

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		mOnPagerChangedListener = listener;
	}

	/**
	 * Flings at half the requested velocity; 4000 px/s becomes 2000.
	 */
	public void fling(int velocityY) {
		super.fling(velocityY / 2);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		mScrolling = true;

		if (!mHasModifyFirstNum) {
			setTextNumber(0);
			mHasModifyFirstNum = true;
		}

		// Restarting on every change keeps mScrolling true until scrolling has been idle for 300
		// ms.
		if (mScrollTimer != null) {
			mScrollTimer.cancel();
			mScrollTimer.start();
		}
	}

	public void postScrollerRunnable() {
		mLastScrollY = getScrollY();
		postDelayed(scrollerTask, 30);
	}

	/**
	 * The listener gets the index even when it is unchanged; the adapter only gets changes.
	 */
	private void listenPageChange() {
		int scrollY = getScrollY();
		int currentIndex = calculateCurrentIndex(scrollY);

		if (mOnPagerChangedListener != null) {
			mOnPagerChangedListener.onLoadPageIndex(currentIndex);
		}

		onPageIndexChanged(currentIndex);
	}

	/**
	 * Picks the page containing the screen's vertical middle, summing padded heights down the
	 * layout list. With screen height 1000, scrollY 1500 and a padded height of 920 per page, the
	 * middle is 2000: page 1 spans 920–1840 and page 2 spans 1840–2760, so the result is 2. Ties
	 * at a boundary go to the earlier page.
	 */
	private int calculateCurrentIndex(int scrollY) {
		int currentIndex = 0;
		if (scrollY <= 0) {
			currentIndex = 0;
		} else if (mActivity.getScreenHeight() + scrollY >= mLayout.getHeight()) {
			if (mAdapter == null || mAdapter.mLayoutList == null) {
				currentIndex = mIndex;
			} else {
				currentIndex = mAdapter.mLayoutList.size() - 1;

				if (mAllowIntent) {
					mAllowIntentToEpisodeList = true;
					mAllowIntent = false;
				}
			}
		} else {

			if (mAdapter == null || mAdapter.mLayoutList == null) {
				currentIndex = mIndex;
			} else {

				ArrayList<FrameLayout> list = mAdapter.mLayoutList;
				int screenMiddleY = mActivity.getScreenHeight() / 2 + scrollY;
				int totalY = 0;
				for (int i = 0; i < list.size(); i++) {
					FrameLayout layout = list.get(i);
					int imageHeight = LandScapeAdapter.BOTTOM_PADDING + layout.getHeight();
					if (screenMiddleY >= totalY
							&& screenMiddleY <= totalY + imageHeight) {
						currentIndex = i;
						return currentIndex;
					} else {
						totalY = totalY + imageHeight;
					}
				}
			}
		}
		return currentIndex;
	}

	/**
	 * Uses the screen's bottom edge and returns the page before the one that edge lies in. With
	 * padded height 920, scrollY 1500 and screen 1000, the edge is 2500 and the running totals are
	 * 920, 1840, 2760. It falls inside page 2 at i = 2, so the result is 1.
	 */
	public int getCurrIndexBottom() {
		int scrollY = getScrollY();
		int currentIndex = 0;
		if (scrollY <= 0) {
			currentIndex = 0;
		} else if (mActivity.getScreenHeight() + scrollY >= mLayout.getHeight()) {
			if (mAdapter == null || mAdapter.mLayoutList == null) {
				currentIndex = mIndex;
			} else {
				currentIndex = mAdapter.mLayoutList.size() - 1;
			}
		} else {
			if (mAdapter == null || mAdapter.mLayoutList == null) {
				currentIndex = mIndex;
			} else {
				ArrayList<FrameLayout> list = mAdapter.mLayoutList;
				int totalY = 0;
				for (int i = 0; i < list.size(); i++) {
					FrameLayout layout = list.get(i);
					int imageHeight = LandScapeAdapter.BOTTOM_PADDING + layout.getHeight();
					totalY = totalY + imageHeight;
					if (mActivity.getScreenHeight() + scrollY < totalY) {
						currentIndex = i - 1;
						return currentIndex;
					}
				}
			}
		}
		return currentIndex;
	}

	public void onPageIndexChanged(int currentIndex) {
		if (currentIndex != mIndex) {
			mIndex = currentIndex;
			mAdapter.onChangeIndex(mIndex);
		}
	}

	public interface OnScrollStopListener {
		void onScrollStopped();
	}

	/**
	 * Applies a pinch as fixed 2% steps: each step enlarges or shrinks the loaded pages around the
	 * current one, then scrolls to compensate.
	 */
	private class MyScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
		private LandScape mScroll;
		private float oldDist;
		private float newDist;

		MyScaleGestureListener(LandScape scroll) {
			mScroll = scroll;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (mScaleTimer != null) {
				mScaleTimer.cancel();
			}
			newDist = detector.getCurrentSpan();
			// The ratio is measured against the span at the last applied step, since oldDist only
			// updates when a step is applied, so a slow pinch accumulates until it passes 1%.
			float scale = newDist / oldDist;
			if (scale > 1.01) {
				scale = 1.02f;
			} else if (scale <= 0.99) {
				scale = 0.98f;
			} else {
				return true;
			}
			ArrayList<View> relatedViews = getRelatedViews();

			if (relatedViews == null || relatedViews.size() < 1) {
				return true;
			}

			// A step is applied only if the first related view's new width stays strictly between
			// one and two screen widths. On a 1080 px screen, 1500 × 1.02 = 1530 passes, while
			// 2150 × 1.02 = 2193 exceeds 2160 and is dropped.
			int tmpWid = (int) (relatedViews.get(0).getWidth() * scale);
			if (tmpWid > mActivity.getScreenWidth()
					&& tmpWid < 2 * mActivity.getScreenWidth()) {
				Iterator<View> itr = relatedViews.iterator();
				int previousPageTop = getPreviousPageTop();
				int x = mActivity.getScreenWidth() / 2;
				int dy = getScrollY() - previousPageTop;
				View iv;
				while (itr.hasNext()) {
					iv = itr.next();
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							(int) (iv.getWidth() * scale), (int) (iv
									.getHeight() * scale));
					iv.setLayoutParams(params);
				}

				// Scrolling by the growth of the offsets keeps the view roughly anchored: dy 500
				// at scale 1.02 scrolls 10 px down.
				int zy = (int) (dy * (scale - 1));
				int zx = (int) (x * (scale - 1));

				mScroll.smoothScrollBy(0, zy);

				mScroll.mHorizontalScroll.smoothScrollBy(zx, 0);
				mZoomedIn = true;
				oldDist = newDist;
			}

			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			oldDist = detector.getCurrentSpan();
			newDist = detector.getCurrentSpan();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Stores the current page's width relative to the screen; setScale reads it to decide
			// between zooming in and zooming out.
			mAdapter.scaleRate = (float) mAdapter.mLayoutList.get(
					mAdapter.getCurrentIndex()).getWidth()
					/ mActivity.getScreenWidth();
		}
	}

	/**
	 * Animates a double-tap zoom. Each tick moves the reference width one piece toward the target,
	 * scales the heights by the same ratio and shifts both scrollers. It stops itself once the
	 * target width is reached.
	 */
	private class ScaleTimer extends CountDownTimer {
		float mRate = 0;
		int pieceNum = 10;
		int cutPieceX;
		int disPieceX;
		int disPieceY;
		int oriWid;
		int tarWid;
		int mTick;
		ArrayList<View> mRelatedViews;

		public ScaleTimer(long millisInFuture, long countDownInterval,
				float rate, int midX, int midY, int piece,
				ArrayList<View> related) {
			super(millisInFuture, countDownInterval);
			pieceNum = piece;
			mRate = rate;
			mTick = 0;
			mRelatedViews = related;
			// onTick reads the same view, so progress is measured against one consistent width.
			oriWid = mRelatedViews.size() == 1 ? mRelatedViews.get(0).getWidth()
					: mRelatedViews.get(1).getWidth();
			tarWid = (int) (oriWid * rate);
			// Width 1080 at rate 2 targets 2160 in 216 px pieces over 5 pieces. If integer
			// division leaves a remainder, the min/max clamp in onTick lands exactly on the target
			// with an extra tick.
			cutPieceX = (tarWid - oriWid) / pieceNum;
			disPieceX = midX / pieceNum;
			disPieceY = midY / pieceNum;
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			View iv;
			int curWid;
			if (mRelatedViews.size() == 1) {
				curWid = mRelatedViews.get(0).getWidth();
			} else {
				curWid = mRelatedViews.get(1).getWidth();
			}
			int nextWid;
			float pRate;
			if (curWid != tarWid) {
				if (mRate > 1) {
					nextWid = Math.min(cutPieceX + curWid, tarWid);
					pRate = (float) nextWid / curWid;
				} else {
					nextWid = Math.max(cutPieceX + curWid, tarWid);
					pRate = (float) nextWid / curWid;
				}

				int moveX = getMx();
				int moveY = getMy(mRelatedViews);
				Iterator<View> itr = mRelatedViews.iterator();
				while (itr.hasNext()) {
					iv = itr.next();
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							nextWid, (int) (iv.getHeight() * pRate));
					iv.setLayoutParams(params);
				}
				// Shifts by the focus point times the growth ratio to hold it in place. From the
				// third tick, it also adds a share of setScale's offset to drift the tapped point
				// toward the centre.
				int zx = (int) (moveX * (pRate - 1));
				int zy = (int) (moveY * (pRate - 1));
				if (mTick >= 2) {
					zx += disPieceX;
					zy += disPieceY;
				}
				mTick++;
				scrollBy(0, zy);
				mHorizontalScroll.scrollBy(zx, 0);
			} else {
				// Page heights changed, so the current page is recomputed once the animation ends.
				mScaleTimer.cancel();
				mScrolling = false;
				onPageIndexChanged(calculateCurrentIndex(getScrollY()));
			}

		}

	}

	/**
	 * Top offset of the page before the current one, or of page 0 when the current page is the
	 * first.
	 */
	private int getPreviousPageTop() {
		int curIndex = mAdapter.getCurrentIndex();
		int tmp = curIndex;
		if (tmp > 0) {
			tmp--;
		}
		tmp = getScrollYByIndex(tmp);

		return tmp;
	}

	/**
	 * Horizontal content coordinate of the screen centre.
	 */
	public int getMx() {
		int x = mHorizontalScroll.getScrollX() + mActivity.getScreenWidth()
				/ 2;
		return x;
	}

	/**
	 * Vertical screen centre measured in content coordinates on the first page, or from the
	 * previous page's top when that page heads the related list; otherwise 0.
	 */
	public int getMy(ArrayList<View> relatedViews) {
		int tar = 0;
		int curIndex = mAdapter.getCurrentIndex();
		if (curIndex == 0) {// 刚开始放大的第一个图的情况
			tar = getScrollY() + mActivity.getScreenHeight() / 2;
		} else if (mAdapter.mImageList.get(curIndex - 1).equals(
				relatedViews.get(0))) {
			int preY = getScrollYByIndex(curIndex - 1);
			tar = getScrollY() - preY + mActivity.getScreenHeight() / 2;
		}
		return tar;
	}

	/**
	 * Sums padded heights of the images before index: with heights of 900, index 2 gives 1800 plus
	 * twice BOTTOM_PADDING.
	 */
	private int getScrollYByIndex(int index) {// 获得当前图片下边的y坐标 从0开始
		int y = 0;
		View v;
		for (int i = 0; i < index; i++) {
			v = mAdapter.mImageList.get(i);
			y += v.getHeight() + LandScapeAdapter.BOTTOM_PADDING;
		}
		return y;
	}

	/**
	 * Returns null when the current page is unloaded and not last. Otherwise it returns the
	 * previous page if loaded, the current page, then following pages up to the first unloaded
	 * one.
	 */
	private ArrayList<View> getRelatedViews() {// 或许当前操作，前次操作以及情况，如果0是null表示丢失数据，所说放大无效
		ArrayList<View> tmp = new ArrayList<View>(4);
		int curIndex = mAdapter.getCurrentIndex();
		int maxCnt = mAdapter.mImageList.size();

		if (curIndex >= maxCnt - 1 || !mAdapter.isNoLoaded(curIndex)) {// 当前处于最后一个或者明确没有丢失数据
			if (curIndex > 0 && !mAdapter.isNoLoaded(curIndex - 1)) {// 加上前一个
				tmp.add(mAdapter.mImageList.get(curIndex - 1));
			}
			tmp.add(mAdapter.mImageList.get(curIndex));
			if (curIndex + 1 < maxCnt) {
				for (int i = curIndex + 1; i < maxCnt; i++) {
					if (mAdapter.isNoLoaded(i)) {
						break;
					} else {
						tmp.add(mAdapter.mImageList.get(i));
					}
				}
			}
		} else {
			tmp = null;
		}

		return tmp;
	}

	/**
	 * Posted so the jump runs after pending layout; the listener is told the index even if it is
	 * unchanged.
	 */
	public void jumpToIndex(final int index) {
		post(new Runnable() {

			@Override
			public void run() {
				int distance = getDistanceToPage(index);
				scrollTo(0, distance);
				onPageIndexChanged(index);
				if (mOnPagerChangedListener != null) {
					mOnPagerChangedListener.onLoadPageIndex(index);
				}
			}
		});
	}

	/**
	 * Toggles zoom. A scaleRate above 1.5 targets screen width, otherwise twice screen width. With
	 * a 1080 px screen and an image 1080 px wide, maxRate is 2. A tap at x = 800 then gives mX =
	 * (800 − 540) × 1 = 260.
	 */
	private void setScale(int mx, int my) {// 缩放
		ArrayList<View> tmp = getRelatedViews();
		if (tmp == null || tmp.size() < 1) {
			return;
		}
		if (mAdapter.scaleRate > 1.5) {
			mZoomedIn = true;
		} else {
			mZoomedIn = false;
		}
		float maxRate;
		if (mZoomedIn) {
			maxRate = (float) mActivity.getScreenWidth()
					/ tmp.get(0).getWidth();
			mAdapter.scaleRate = 1;// 设定成原始
		} else {
			maxRate = mActivity.getScreenWidth() * 2 / (float) tmp.get(0).getWidth();
			mAdapter.scaleRate = 2;// 放大两倍
		}

		// mX小于中间也就是scrollX向左滑动，x坐标向左靠，反之向右靠 mX说窗口中心在整张图片向右偏移了多少
		int mX = (int) ((mx - mActivity.getScreenWidth() / 2) * (maxRate - 1));
		// mY小于框的一半说明y坐标向上，否则向下
		int mY = (int) ((my - mActivity.getScreenHeight() / 2) * (maxRate - 1));

		// Up to 2000 ms at 10 ms ticks, in 5 width pieces.
		mScaleTimer = new ScaleTimer(2000, 10, maxRate, mX, mY, 5,
				tmp);
		mScaleTimer.start();
	}

	/**
	 * Beyond the loaded layouts, the offset is estimated as index × screen height. Unmeasured
	 * layouts, with height 0, count as one screen height without padding.
	 */
	private int getDistanceToPage(int index) {
		int distance = 0;
		if (index > (mAdapter.mLayoutList.size() - 1)) {// 跳转到无数据的页 根据页数计算高度
			distance = index * mActivity.getScreenHeight();
		} else {
			for (int i = 0; i < index; i++) {
				FrameLayout layout = mAdapter.mLayoutList.get(i);
				int imageHeight = LandScapeAdapter.BOTTOM_PADDING + layout.getHeight();
				if (layout.getHeight() == 0) {
					imageHeight = mActivity.getScreenHeight();
				}

				distance += imageHeight;
			}
		}
		return distance;
	}

	PointF down = new PointF();
	PointF up = new PointF();

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {

			int pointCount = event.getPointerCount();

			// A single finger drives tap and scroll gestures. Moving more than 50 px on either
			// axis between down and up starts stop polling, so drags are detected as well as
			// flings.
			if (pointCount == 1) {
				gestureScanner.onTouchEvent(event);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					down.x = event.getX();
					down.y = event.getY();
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					up.x = event.getX();
					up.y = event.getY();
					if (Math.abs(down.x - up.x) > 50
							|| Math.abs(down.y - up.y) > 50) {
						postScrollerRunnable();
					}
				}
			} else {
				mScaleGestureDetector.onTouchEvent(event);
			}
			// Forwarding lets the horizontal scroller pan while this view scrolls vertically.
			mHorizontalScroll.onTouchEvent(event);// 让子类touchHorizontal去监听touch事件

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Never intercepts. It only pushes the current scaleRate to the image at mIndex when that
	 * image is among the last two: with 10 images, mIndex 8 or 9.
	 */
	@Override
	public boolean onInterceptTouchEvent(android.view.MotionEvent ev) {

		if (mAdapter.mImageList != null) {
			if (mAdapter.mImageList.size() - 2 <= mIndex
					&& mAdapter.mImageList.size() > mIndex) {
				ShaderImageView sImageView = mAdapter.mImageList.get(mIndex);
				if (sImageView != null) {
					sImageView.setScaleRate(mAdapter.scaleRate);
				}
			}
		}
		return false;
	};

	private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {

		private int clickX = 0;
		private int clickY = 0;
		private CountDownTimer mTimer;
		LandScape mScroll;

		MySimpleGesture(LandScape scroll) {
			mScroll = scroll;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Every scroll callback restarts polling. A mostly vertical scroll marks scrolling and
			// pauses the idle timer, which onScrollChanged restarts.
			postScrollerRunnable();
			if (Math.abs(distanceX) < Math.abs(distanceY)) {
				mScrolling = true;
				mScrollTimer.cancel();
				return true;
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Cancelling the pending single-tap timer keeps the first tap's page action from also
			// firing.
			if (mTimer != null) {
				mTimer.cancel();
			}
			if (mScrolling) {
				return true;
			}
			if (mScaleTimer != null) {
				mScaleTimer.cancel();
			}
			mScroll.setScale((int) e.getRawX(), (int) e.getRawY());
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Coordinates are saved for clickScreen. The action waits 300 ms so a double tap can
			// cancel it; taps within 300 ms of the last accepted one return false.
			clickX = (int) e.getRawX();
			clickY = (int) e.getRawY();
			if (mScrolling) {

				return true;
			}
			if (System.currentTimeMillis() - mCurrentTime > DELAY_TIME) {
				mCurrentTime = System.currentTimeMillis();
				startDoubleTapTimer();
			} else {
				return false;
			}
			return true;
		}

		private void startDoubleTapTimer() {
			if (mTimer == null) {
				mTimer = new CountDownTimer(DELAY_TIME, DELAY_TIME) {

					@Override
					public void onTick(long millisUntilFinished) {

					}

					@Override
					public void onFinish() {
						clickScreen();
					}
				};
			}
			mTimer.start();
		}

		/**
		 * The top area scrolls up half a screen, or only to the top, and the bottom area scrolls
		 * down. The page check runs 500 ms later, after the smooth scroll. Example: screen 1000
		 * and scrollY 300 scroll up 300.
		 */
		private void clickScreen() {
			int clickArea = getClickArea(clickX, clickY);
			int cutNum = mActivity.getScreenHeight() / 2;
			switch (clickArea) {
			case CLICK_TOP:
				if (getScrollY() <= mActivity.getScreenHeight() / 2) {
					cutNum = getScrollY();
				}
				smoothScrollBy(0, -cutNum);
				postDelayed(new Runnable() {

					@Override
					public void run() {
						listenPageChange();
					}
				}, 500);
				break;
			case CLICK_MIDDLE:
				mActivity.onScrollSingleTap();
				break;
			case CLICK_BOTTOM:
				// Caps the step at the content end: layout 5000, screen 1000 and scrollY 3600 give
				// 3600 + 1500 ≥ 5000, so it scrolls 5000 − 3600 − 1000 = 400.
				if (getScrollY() + cutNum * 3 >= mLayout.getHeight()) {
					cutNum = mLayout.getHeight() - getScrollY()
							- mActivity.getScreenHeight();
				}
				smoothScrollBy(0, cutNum);
				// As above, the page check waits for the smooth scroll to finish.
				postDelayed(new Runnable() {

					@Override
					public void run() {
						listenPageChange();
					}
				}, 500);
				break;
			default:
				break;
			}

		}

		/**
		 * The top third, or the left or right third of the upper half, counts as top; the bottom
		 * third counts as bottom. On a 1500 × 1080 screen, a tap at y 600, x 100 falls in the
		 * upper half's left third, so it returns top.
		 */
		private int getClickArea(int x, int y) {
			int middleY = mActivity.getScreenHeight() / 2;
			int y1 = mActivity.getScreenHeight() / 3;
			int x1 = mActivity.getScreenWidth() / 3;
			if (y <= y1 || (y <= middleY && x <= x1)
					|| (y <= middleY && x >= 2 * x1)) {
				return CLICK_TOP;
			} else if (y >= 2 * y1 || (y >= middleY * 2 && x <= x1)
					|| (y >= middleY * 2 && x >= 2 * x1)) {
				return CLICK_BOTTOM;
			} else {
				return CLICK_MIDDLE;
			}
		}
	}

	/**
	 * Receives the page index after each scroll stop and each jumpToIndex.
	 */
	public interface OnPageChangedListener {

		void onLoadPageIndex(int index);
	}

}
