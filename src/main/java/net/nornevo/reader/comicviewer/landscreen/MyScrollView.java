/*
 * A vertical ScrollView for a comic reader that moves through a column of page frames built by a
 * ScrollviewAdapter, paired with a HorizontalScrollView for sideways panning when zoomed.
 * initScroll builds the gesture detectors, the settle timer and the adapter, then scrolls to the
 * starting page; setChildLay and setChild supply the content column and the horizontal view used
 * by the height and pan math. onInterceptTouchEvent sends single-pointer events to a tap and
 * scroll detector (page up, page down, middle tap, double-tap zoom) and multi-pointer events to a
 * pinch listener that resizes the current page and its neighbours. Once scrolling pauses, the page
 * under mid-screen is worked out from child heights and passed to an optional listener and, when
 * it changes, to the adapter.
 */
package net.nornevo.reader.comicviewer.landscreen;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.utils.Log;

public class MyScrollView extends ScrollView {
	
	private static final String TAG = MyScrollView.class.getSimpleName();
	
	private HorizontalScrollView mHorizontalScrollView;
	private OnScrollStopListener mOnScrollStopListener;
	private OnPageChangedListener mOnPagerChangedListener;
	private CountDownTimer mScrollTimer;
	private LinearLayout mLinearLayout;
	/**
	 * Offset sampled by postScrollerRunnable; scrollerTask compares the live offset with it to
	 * tell whether motion has stopped.
	 */
	private int mLastScrollY;
	private GestureDetector mGestureDetector ;

	/**
	 * Last page index passed on to the adapter; onPageIndexChanged compares against it, so
	 * repeated values cause no adapter call.
	 */
	public int mIndex = 0;
	/**
	 * Starting page and whether onScroll has already relabelled the page-number texts for it; the
	 * relabelling happens at most once per initScroll.
	 */
	private int mInitPosition = 0;
	private boolean mHaveInitNumber = false;

	private Runnable scrollerTask;
	private ScaleGestureDetector mScaleGestureDetector;
	private Reader mActivity;
	private ScaleTimer mScaleTimer;
	public ScrollviewAdapter mAdapter;

	/**
	 * 10 ms is both the stop-polling delay and the settle timer length, so the page index is
	 * recomputed about 10 ms after the last offset change.
	 */
	private final long DELAY_TIME = 10;
	private final long DELAY_TIME_FOR_DONE = 500;
	/**
	 * Taps within 200 ms of the last accepted tap are rejected; also the tick interval of the
	 * single-tap timer.
	 */
	private final long DELAY_TIME_FOR_SINGLETAG = 200;

	private boolean isDoubleTag = false;
	private boolean isSingleTag = false;

	private final int CLICK_TOP = 0;
	private final int CLICK_MIDDLE = 1;
	private final int CLICK_BOTTOM = 2;

	private boolean mZoomedIn = true;
	/**
	 * True from an offset change until the settle timer finishes; double taps are ignored while it
	 * is set.
	 */
	private boolean mScrolling = false;
	
	/**
	 * Set by calculateCurrentIndex when the bottom is reached while mAllowIntent is still true,
	 * and used up by the settle timer.
	 */
	private boolean mAllowIntentToEpisodeList = false;

	public interface OnScrollStopListener {
		void onScrollStopped();
	}

	public interface OnPageChangedListener {
		void onLoadPageIndex(int pageIndex);
	}
	
	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Time of the last accepted single tap, checked in onSingleTapUp.
	 */
	long mCurTime = 0;

	/**
	 * Must run before touches reach the view, because onInterceptTouchEvent uses the detectors
	 * created here without a null check.
	 */
	public void initScroll(final int count, final int index, Controller controller,
			Reader activity) {
		mActivity = activity;

		mActivity.dismissDialogs();
		mIndex = index;
		mInitPosition = index;
		mGestureDetector = new GestureDetector(activity, 
				new MySimpleGesture(this));
		mScaleGestureDetector = new ScaleGestureDetector(activity,
				new MyScaleGestureListener(this));

		// Polls every DELAY_TIME: an unchanged offset means the scroll has stopped and the settle
		// timer is restarted; otherwise it resamples and posts itself again.
		scrollerTask = new Runnable() {
			@Override
			public void run() {

				int newPosition = getScrollY();
				if (mLastScrollY - newPosition == 0) {
					if (mOnScrollStopListener != null) {
						mOnScrollStopListener.onScrollStopped();
					}
				} else {
					postScrollerRunnable();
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
			}
		};

		// With duration equal to interval this works as a restartable debounce: each restart in
		// onScrollChanged pushes onFinish back, so it fires only once the offset stops changing.
		mScrollTimer = new CountDownTimer(DELAY_TIME, DELAY_TIME) {
			@Override
			public void onTick(long arg0) {
			}

			@Override
			public void onFinish() {
				mScrolling = false;
				int value = calculateCurrentIndex(getScrollY());
				
				if (mOnPagerChangedListener != null) {
					mOnPagerChangedListener.onLoadPageIndex(value);
				}
				// The listener above gets every computed value, while the adapter only hears about
				// changes.
				onPageIndexChanged(value);
				
				if(mAllowIntentToEpisodeList) {
					mActivity.intentToEpisodeList(); 
					mAllowIntentToEpisodeList = false;
					postDelayed(new Runnable() {
						@Override
						public void run() {
							mAllowIntentToEpisodeList = false;
						}
					}, 500);
				}
			}
		};

		mHaveInitNumber = false;
		mAdapter = null;
		mAdapter = new ScrollviewAdapter(this, count, activity, controller);
		mAdapter.initTextNumber(index);
		// Posted so the scroll runs after layout; before that, item heights are zero and
		// getDistanceToPage counts each as one screen height.
		post(new Runnable() {
			public void run() {
				int pos = getDistanceToPage(index);
				scrollTo(0, pos);
			}
		});
		mAdapter.setRelatedImageRes(index);
	}

	public void setChildLay(LinearLayout lay) {
		mLinearLayout = lay;
	}

	public void setChild(HorizontalScrollView child) {
		mHorizontalScrollView = child;
	}

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		mOnPagerChangedListener = listener;
	}

	@Override
	public void fling(int velocityY) {
		// Halves the fling velocity, so a fling travels a shorter distance.
		super.fling(velocityY / 2);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Every offset change, including programmatic scrolls, marks scrolling and restarts the
		// settle timer.
		mScrolling = true;
		if (mScrollTimer != null) {
			mScrollTimer.cancel();
			mScrollTimer.start();
		}
	}

	public void postScrollerRunnable() {
		mLastScrollY = getScrollY();
		postDelayed(scrollerTask, DELAY_TIME);
	}

	/**
	 * At or above the top gives 0; when the viewport bottom reaches the content bottom gives the
	 * last item; otherwise finds the item holding the screen's vertical midpoint. Example: screen
	 * 1000, scrollY 1800, items 1200 tall: probe 2300 falls in item 1 (1200–2400). If no item
	 * holds the probe, 0 is returned.
	 */
	private int calculateCurrentIndex(int initY) {
		int value = 0;
		if(initY <= 0) {
			value = 0;
		} else if(mActivity.getScreenHeight() + initY >= mLinearLayout.getHeight()) {
			if(mAdapter != null && mAdapter.mItemViewList != null) {
				value = mAdapter.mItemViewList.size() - 1;
				// mAllowIntent makes this one-shot: only the first arrival at the bottom arms the
				// episode-list jump.
				if(mAllowIntent) {
					mAllowIntentToEpisodeList = true;
					mAllowIntent = false;
				}
			} else {
				value = mIndex;
			}
		} else {
			if(mAdapter != null && mAdapter.mItemViewList != null) {
				ArrayList<FrameLayout> list = mAdapter.mItemViewList;
				int currHeight = 0;
				initY += mActivity.getScreenHeight()/2;
				for(int i = 0; i < list.size(); i++) {
					int height = list.get(i).getHeight();
					if(initY >= currHeight && initY <= currHeight + height) {
						value = i;
						return value;
					}
					currHeight += height;
				}
			} else {
				value = mIndex;
			}
		}
		return value;
	}
	
	/**
	 * Walks cumulative item bottoms and returns the index just before the first item ending below
	 * the viewport bottom. Example: items 1200 tall, screen 1000, scrollY 1800: viewport bottom
	 * 2800, cumulative 1200, 2400, 3600, so i is 2 and 1 is returned.
	 */
	public int getCurrIndexBottom() {
		int height = getScrollY();
		int value = 0;
		if(height <= 0) {
			value = 0;
		} else if(mActivity.getScreenHeight() + height >= mLinearLayout.getHeight()) {
			if(mAdapter != null && mAdapter.mItemViewList != null) {
				value = mAdapter.mItemViewList.size() - 1;
			} else {
				value = mIndex;
			}
		} else {
			if(mAdapter != null && mAdapter.mItemViewList != null) {
				ArrayList<FrameLayout> list = mAdapter.mItemViewList;
				int currHeight = 0;
				for(int i = 0; i < list.size(); i++) {
					int bottom = list.get(i).getHeight();
					currHeight += bottom;
					if(mActivity.getScreenHeight() + height < currHeight) {
						value = i - 1;
						return value;
					}
				}
			} else {
				value = mIndex;
			}
		}
		return value;
	}

	public void onPageIndexChanged(int pageIndex) {
		
		if (pageIndex != mIndex) {
			mIndex = pageIndex ;
			mAdapter.onChangeIndex(mIndex);
		}
	}

	/**
	 * Pinch handler that zooms the current page and its neighbours in fixed steps while shifting
	 * both scroll views to keep the view steady.
	 */
	private class MyScaleGestureListener implements
			ScaleGestureDetector.OnScaleGestureListener {

		private MyScrollView mScroll;
		private float oldDist;
		private float newDist;

		MyScaleGestureListener(MyScrollView s) {
			mScroll = s;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			
			if (mScaleTimer != null) {
				mScaleTimer.cancel();
			}

			newDist = detector.getCurrentSpan();
			float rate = newDist / oldDist;

			// Each step is a fixed 2% grow or shrink; a span within about 1% of oldDist is ignored
			// and oldDist is kept, so slow pinches build up until they pass the threshold.
			if(rate > 1.01) {
				rate = 1.02f;
			} else if(rate <= 0.99) {
				rate = 0.98f;
			} else {
				return true;
			}

			ArrayList<View> list = getRelatedViews();
			if(list == null || list.size() < 1) {
				return true;
			}
			int previousPageTop = 0;
			int ddy = 0;
			int x = 0;
			// A step is applied only if the first view's new width lies strictly between one and
			// two screen widths; otherwise nothing changes and oldDist stays put.
			int tmpWid = (int)(list.get(0).getWidth() * rate);
			if (tmpWid > mActivity.getScreenWidth() &&
					tmpWid < 2 * mActivity.getScreenWidth()) {
				Iterator<View> it = list.iterator();
				previousPageTop = getPreviousPageTop();
				x = mActivity.getScreenWidth() / 2;
				// Distance from the previous page's top to the scroll offset, since that page is
				// resized too. Example: ddy 600 at rate 1.02 scrolls down 12 px.
				ddy = getScrollY() - previousPageTop;

				while (it.hasNext()) {
					View iv = it.next();
					FrameLayout.LayoutParams para = new FrameLayout.LayoutParams(
							(int) (iv.getWidth() * rate),
							(int) (iv.getHeight() * rate));
					iv.setLayoutParams(para);
				}

				int distancY = (int) ((ddy) * (rate - 1));
				int distancX = (int) (x * (rate - 1));
				
				mScroll.smoothScrollBy(0, distancY);
				mScroll.mHorizontalScrollView.smoothScrollBy(distancX, 0);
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
			
			// Records zoom as current page width over screen width; setScale reads it to pick the
			// double-tap direction.
			mAdapter.scaleRate = (float) (mAdapter.mImageList.get(mAdapter
					.getCurrentIndex()).getWidth()) / (mActivity.getScreenWidth());
			
		}
	};

	/**
	 * Animates the double-tap zoom: each tick widens or narrows the views by cutPieceX toward
	 * tarWid, scrolls to keep the screen centre fixed and, from the third tick, adds one share of
	 * the pan toward the tap point. When the width reaches the target it stops and recomputes the
	 * page.
	 */
	private class ScaleTimer extends CountDownTimer {
		float mRate = 0.0f;
		ArrayList<View> mRelatedViews;
		int pieceNum = 10;
		int oriWid;
		int cutPieceX;
		int tarWid;
		int disPieceX;
		int disPieceY;
		int mTick;

		public ScaleTimer(long millisInFuture, long countDownInterval,
				float rate, int midX, int midY, int piece, ArrayList<View> arry) {
			super(millisInFuture, countDownInterval);
			pieceNum = piece;
			mRate = rate;
			mTick = 0;
			mRelatedViews = arry;
			oriWid = mRelatedViews.get(0).getWidth();
			tarWid = (int) (oriWid * mRate);
			// Integer per-tick width step. Example: width 1080, rate 2, two pieces: target 2160,
			// step 540.
			cutPieceX = (tarWid - oriWid) / pieceNum;
			disPieceX = midX / pieceNum;
			disPieceY = midY / pieceNum;
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long arg0) {
			float pRate = 1.0f;
			int currWidth = mRelatedViews.get(0).getWidth();
			int nextWid = 0;
			if(currWidth != tarWid) {

				if(mRate > 1.0) {
					// Clamping to tarWid makes the last step land exactly on the target, which is
					// the stop test in the else branch.
					nextWid = Math.min(cutPieceX + currWidth, tarWid);
					pRate = (float)nextWid / currWidth;
				} else {
					nextWid = Math.max(cutPieceX + currWidth, tarWid);
					pRate = (float)nextWid / currWidth;
				}

				int moveX = getMx();
				int moveY = getMy(mRelatedViews);
				Iterator<View> it = mRelatedViews.iterator();
				while (it.hasNext()) {
					View iv = it.next();
					FrameLayout.LayoutParams para = new FrameLayout.LayoutParams(
							nextWid,
							(int) (iv.getHeight() * pRate));
					iv.setLayoutParams(para);
				}

				int zx = (int) (moveX * (pRate - 1));
				int zy = (int) (moveY * (pRate - 1));
				// The first two ticks only resize; the pan shares are added from the third tick
				// on.
				if (mTick >= 2) {
					zx += disPieceX;
					zy += disPieceY;
				}

				mTick++;
				scrollBy(0, zy);
				mHorizontalScrollView.scrollBy(zx, 0);
			} else {
				Log.e(TAG, "currWidth=" +currWidth);
				// Cancelling from inside onTick stops further ticks; onFinish does nothing.
				mScaleTimer.cancel();
				mScrolling = false;
				onPageIndexChanged(calculateCurrentIndex(getScrollY()));
			}
			
		}

	}

	/**
	 * Sum of image heights plus BOTTOM_PADDING for all pages before index, i.e. that page's top.
	 */
	private int getScrollYByIndex(int index) {
		int y = 0;
		for (int i = 0; i < index; i++) {
			y += mAdapter.mImageList.get(i).getHeight() + ScrollviewAdapter.BOTTOM_PADDING;
		}
		return y;
	}

	/**
	 * Top of the page before the current one, or 0 on the first page.
	 */
	private int getPreviousPageTop() {
		int index = mAdapter.getCurrentIndex(), newIndex = index;
		int y = 0;

		if (index > 0) {
			newIndex--;
		}
		for (int i = 0; i < newIndex; i++) {
			y += mAdapter.mImageList.get(i).getHeight() + ScrollviewAdapter.BOTTOM_PADDING;
		}
		return y;
	}

	/**
	 * Current page image first, then the previous and next ones where they exist; null without an
	 * adapter or list, or when the index is past the end. The first view's width drives the zoom
	 * math and getMy expects the previous page at position 1.
	 */
	private ArrayList<View> getRelatedViews() {
		ArrayList<View> tmp = null;
		if(mAdapter == null || mAdapter.mImageList == null) {
			return tmp;
		}
		int index = mAdapter.getCurrentIndex();
		int count = mAdapter.mImageList.size();
		if (index < count) {
			tmp = new ArrayList<View>();
			tmp.add(mAdapter.mImageList.get(index));
			if (index> 0)
				tmp.add(mAdapter.mImageList.get(index - 1));
			if (index+ 1< count)
				tmp.add(mAdapter.mImageList.get(index+ 1));
		}
		return tmp;
	}

	/**
	 * Posted so the jump uses laid-out heights; the adapter is updated directly since the new
	 * index is known.
	 */
	public void jumpToIndex(final int index) {
		post(new Runnable() {
			@Override
			public void run() {
				int pos = getDistanceToPage(index);
				scrollTo(0, pos);
				onPageIndexChanged(index);
			}
		});
		
	}

	private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {
		
		MyScrollView mScroll;
		MySimpleGesture(MyScrollView customScrollView) {
			mScroll = customScrollView;
		}

		private int clickX = 0;
		private int clickY = 0;
		/**
		 * Recomputes the page after a tap scroll, posted with a delay so the smooth scroll has
		 * finished.
		 */
		private Runnable mPageCheck = new Runnable() {
			@Override
			public void run() {
				onPageIndexChanged(calculateCurrentIndex(getScrollY()));
			}
		};
		
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			boolean ret = true;
			System.out.println("onscroll========");
			// Mostly vertical drags mark scrolling and hold off the settle timer; horizontal ones
			// fall back to the default handling.
			if (Math.abs(distanceX) < Math.abs(distanceY)) {
					mScrolling = true;
					mScrollTimer.cancel();
					ret = true;
					// When opened at a later page, the first vertical drag relabels the
					// page-number texts once.
					if (mInitPosition > 0 && !mHaveInitNumber) {
						ArrayList<TextView> textArray = mAdapter.mTextList;
						if(textArray == null || textArray.size() < mIndex) {
							return true;
						}
						if(mIndex == mInitPosition) {
							textArray.get(mIndex - 1).setText(String.valueOf(mIndex));
						}
						int initCurrIndex = calculateCurrentIndex(getScrollY());
						if(initCurrIndex <= mIndex && initCurrIndex <= mInitPosition 
								&& textArray.size() > mInitPosition) {
							for(int i = 0; i < mInitPosition; i++) {
								textArray.get(i).setText(String.valueOf(i + 1));
							}
						}
						mHaveInitNumber = true;
					}

			} else {
				ret = super.onScroll(e1, e2, distanceX, distanceY);
			}
			return ret;
		}

		private CountDownTimer mTimer;
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			isDoubleTag = true;
			
			if(mTimer != null) {
				mTimer.cancel();
			}
			
			if (!mScrolling) {
				int mX = (int) e.getRawX();
				int mY = (int) e.getRawY();
				mScroll.setScale(mX, mY);
			}
			
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			boolean ret = true;
			clickX = (int) e.getRawX();
			clickY = (int) e.getRawY();
			
			// A tap within 200 ms of the last accepted tap returns false and starts no timer.
			if (System.currentTimeMillis() - mCurTime > DELAY_TIME_FOR_SINGLETAG) {
				isSingleTag = true;
				isDoubleTag = false;
				mCurTime = System.currentTimeMillis();
				startSingleTapTimer();
			} else {
				ret = false;
			}
			return ret;
		}
		
		/**
		 * A 500 ms window ticking every 200 ms: a double tap seen on a tick clears both flags,
		 * otherwise onFinish treats it as a single tap. The timer is created once and reused.
		 */
		private void startSingleTapTimer() {
			
			if(mTimer == null) {
				mTimer = new CountDownTimer(DELAY_TIME_FOR_DONE, DELAY_TIME_FOR_SINGLETAG) {
					
					@Override
					public void onTick(long millisUntilFinished) {
						if(isDoubleTag) {
							isSingleTag = false;
							isDoubleTag = false;
						}
					}
					
					@Override
					public void onFinish() {
						if(isSingleTag) {
							clickScreen();
						}
					}
				};
			}
			mTimer.start();
		}
		
		private void clickScreen() {
			// The page index is recomputed once smoothScrollBy has animated.
			int area = getClickArea(clickX, clickY);
			// Top taps scroll up half a screen, or only to 0 near the top. Example: screen 1000,
			// scrollY 300: up 300.
			int pieceHeight = mActivity.getScreenHeight() / 2;
			switch (area) {
			case CLICK_TOP:
				if(getScrollY() <= mActivity.getScreenHeight() / 2) {
					pieceHeight = getScrollY();
				}
				smoothScrollBy(0, -pieceHeight);
				postDelayed(mPageCheck, DELAY_TIME_FOR_DONE);
				break;
			case CLICK_MIDDLE:
				mActivity.onScrollSingleTap();
				break;
			case CLICK_BOTTOM:
				// Near the end, scrolls just to the content bottom. Example: content 5000, screen
				// 1000, scrollY 3700: 5200 ≥ 5000, so it scrolls 300.
				if (getScrollY() + 3 * pieceHeight >= mLinearLayout.getHeight()) {
					pieceHeight = mLinearLayout.getHeight() - getScrollY()
							- mActivity.getScreenHeight();
				}
				smoothScrollBy(0, pieceHeight);
				postDelayed(mPageCheck, DELAY_TIME_FOR_DONE);
				break;
			}
			
		}
		
		/**
		 * Top third, or the upper half in the left or right third, is TOP; from two thirds down is
		 * BOTTOM; everything else is MIDDLE.
		 */
		private int getClickArea(int clickX, int clickY) {
			int middleY = mActivity.getScreenHeight() / 2;
			int topY = mActivity.getScreenHeight() / 3;
			int bottomY = mActivity.getScreenHeight() / 3;
			int midX = mActivity.getScreenWidth() / 3;
			if (clickY <= topY || (clickY <= middleY && clickX <= midX)
					|| (clickY <= middleY && clickX >= midX * 2)) {
				return CLICK_TOP;
			} else if (clickY >= bottomY * 2 || (clickY >= middleY * 2 && clickX <= mActivity.getScreenWidth() / 3)
					|| (clickY >= middleY * 2 && clickX >= midX * 2)) {
				return CLICK_BOTTOM;
			}
			return CLICK_MIDDLE;
		}
	}

	/**
	 * Toggles between fit-width (scaleRate 1) and double width (scaleRate 2), using 1.5 as the
	 * threshold on the recorded rate. The tap's offset from screen centre, scaled by rate - 1, is
	 * the total extra pan that ScaleTimer splits into two shares over a 500 ms, 1 ms-interval run.
	 */
	private void setScale(int mX, int mY) {
		ArrayList<View> list = getRelatedViews();
		float rate = 1.0f;
		if(list == null || list.size() < 1) {
			return;
		}
		if(mAdapter.scaleRate > 1.5) {
			mZoomedIn = true;
		} else {
			mZoomedIn = false;
		}
		
		if(mZoomedIn) {
			rate = (float)(mActivity.getScreenWidth()) / list.get(0).getWidth();
			mAdapter.scaleRate = 1.0f;
		} else {
			rate = (float)(2 * mActivity.getScreenWidth()) / list.get(0).getWidth();
			mAdapter.scaleRate = 2.0f;
		}

		mX = mX - mActivity.getScreenWidth() / 2;
		mY = mY - mActivity.getScreenHeight() / 2;

		mX = (int) (mX * (rate - 1));
		mY = (int) (mY * (rate - 1));
		mScaleTimer = new ScaleTimer(500, 1, rate, mX, mY, 2, list);
		mScaleTimer.start();
	}

	/**
	 * Horizontal content coordinate of the screen centre, the fixed point for zoom steps.
	 */
	public int getMx() {
		int moveX = mHorizontalScrollView.getScrollX();
		moveX += mActivity.getScreenWidth() / 2;
		return moveX;
	}

	/**
	 * Distance from the previous page's top (or content top on page 0) to the screen centre; 0
	 * when the second related view is not the previous page.
	 */
	public int getMy(ArrayList<View> relatedViews) {

		int moveY = 0;
		int index = mAdapter.getCurrentIndex();

		if (index == 0) {
			moveY = getScrollY() + mActivity.getScreenHeight() / 2;
		} else {
			if (mAdapter.mImageList.get(index - 1).equals(
					relatedViews.get(1))) {
				int preY = getScrollYByIndex(index - 1);
				moveY = (getScrollY() - preY)
						+ mActivity.getScreenHeight() / 2;
			} 
		}

		return moveY;
	}
	
	/**
	 * Sums item heights before the page, counting zero heights (not yet laid out) as one screen;
	 * an index past the list uses pageIndex times the screen height. Example: screen 1000, heights
	 * 1200 and 0, page 2: 2200.
	 */
	private int getDistanceToPage(int pageIndex) {
		int distance = 0;
		if(pageIndex > mAdapter.mItemViewList.size() - 1 ) {
			distance = pageIndex * mActivity.getScreenHeight();
		} else {
			for(int i = 0; i < pageIndex; i++) {
				int itemHeight = mAdapter.mItemViewList.get(i).getHeight();
				if(itemHeight == 0) {
					itemHeight = mActivity.getScreenHeight();
				}
				distance += itemHeight;
			}
		}
		return distance;
	}
	
	/**
	 * Only watches events: lifting one finger starts stop polling, the event is also passed to the
	 * horizontal view, IllegalArgumentException from the detectors is printed and ignored, and
	 * ScrollView's own logic decides whether to intercept.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		try {
			int pointCount = ev.getPointerCount();
			if (pointCount == 1) {
				mGestureDetector.onTouchEvent(ev);
				if (ev.getAction() == MotionEvent.ACTION_UP) {
					postScrollerRunnable();
				}
			} else {
				mScaleGestureDetector.onTouchEvent(ev);
			}
			mHorizontalScrollView.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return super.onInterceptTouchEvent(ev);
	}
	
	/**
	 * One-shot permission for the episode-list jump, cleared by calculateCurrentIndex when the
	 * bottom is first reached.
	 */
	public boolean mAllowIntent = true;
}
