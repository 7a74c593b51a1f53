/*
 * Shows a comic episode one page at a time. Each adapter page is one of three things: a zoomable
 * PhotoView with a thumbnail overlay, a nested ComicViewerChildViewPager holding the page or its
 * two split halves, or an AdView when the page maps to the last index and the Reader has an ad
 * path. initViewPager resets the Reader's per-page connect results and installs a
 * ComicViewerAdapter with one empty slot per page. instantiateItem then asks the Reader's
 * controller for each bitmap and fills the page inside container.post once the bitmap arrives.
 * checkRight, checkLeft and the touch handlers track the paging direction in mSlidingLeftToRight,
 * which moveToTop reads to pick the corner a freshly loaded page starts at.
 */
package net.nornevo.reader.comicviewer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.ProcessListener;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.comicviewer.interfaces.OnBitmapLoadedListener;
import net.nornevo.reader.comicviewer.model.RecycleBean;
import net.nornevo.reader.comicviewer.model.SplitBitmapModel;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.ui.CircleProgressBar;
import net.nornevo.reader.ui.ProgressBarItem;
import net.nornevo.reader.ui.ViewPager;
import net.nornevo.reader.utils.AdView;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.Consts;
import net.nornevo.reader.utils.Log;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ComicViewerViewPager extends ViewPager {

	private static final String TAG = ComicViewerViewPager.class.getName();
	
	/**
	 * Direction of the last accepted MOVE step; onTouchEvent compares each new step against it.
	 */
	private class SlidingMode{
		/**往右滑*/public static final int MODE_RIGHT=1;
		/**左右不滑动*/public static final int MODE_DEFAULT=0;
		/**往左滑*/public static final int MODE_LEFT=-1;		
	}
	
	/**
	 * init casts the context to Reader, so this view can only be built with a Reader context; any
	 * other context throws ClassCastException.
	 */
	public ComicViewerViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(context);
	}
	
	private Context mContext;
	private ComicViewerAdapter mAdapter;
	private Reader mActivity;
	/**是否拦截所有触屏事件*/
	public boolean mInterceptAll = false;
	// 分割方式：不分割、分割、同时分割
	private int mDivideMode;
	/**
	 * When true, split halves are queued right half first.
	 */
	private boolean mSwitchSplitPagers = false;
	// 视图切换方向。
	private boolean mSlidingLeftToRight = true;
	private int mSlidingDirectionMode = Consts.SLIDE_DIRECTION_LEFT_MODE;
	/**
	 * instantiateItem uses this for the label of position 0 instead of the position itself.
	 */
	private int mInitializPosition = 0;
	private int mPagerIndexColor;
	/**
	 * X of the last DOWN, or of the last MOVE that onTouchEvent accepted.
	 */
	private float mPreTouchX;
	/**
	 * Reset to MODE_DEFAULT in onInterceptTouchEvent on every event, so a reversal check only
	 * applies within the touch handling that follows.
	 */
	private int mPreSlidingMode = SlidingMode.MODE_DEFAULT;

	private void init(Context context){
		mActivity = (Reader)context;
		setPageMargin(ComicUtil.dip2px(mContext, 10));
	}

	/**
	 * Every page is marked as connected (true) before the adapter is built, so that failed loads
	 * can later flip single entries to false. Any slidingDirectionMode other than
	 * SLIDE_DIRECTION_LEFT_MODE makes mSlidingLeftToRight false.
	 */
	public void initViewPager(int pageCount, int position, int divideMode, boolean switchSplitPagers, int slidingDirectionMode){

		mActivity.mPortraitConnectResult.clear();
		for (int i=0;i<pageCount;i++) {
			mActivity.mPortraitConnectResult.put(i, true);
		}
		mActivity.dismissDialogs();

		mInitializPosition = position;
		mDivideMode = divideMode;
		mSwitchSplitPagers  = switchSplitPagers;
		mSlidingDirectionMode = slidingDirectionMode;
		if(slidingDirectionMode == Consts.SLIDE_DIRECTION_LEFT_MODE)
			mSlidingLeftToRight = true;
		else
			mSlidingLeftToRight = false;
		// A new adapter on each call drops all slots from the previous one; setAdapter has to run
		// before setCurrentItem so the position is valid.
		mAdapter = new ComicViewerAdapter(pageCount);
		setAdapter(mAdapter);
		setCurrentItem(position,false);
		mActivity.setScreenOrientation();
	}

	/**
	 * Advances one step and steps through split halves before outer pages. Example: the outer page
	 * holds a loaded child at half 0 of 2, so the child moves to half 1. On the next call the
	 * child is on its last half, so the outer pager moves on. Returns false only on the last outer
	 * page. When the child adapter is still null, this branch returns true even on the last page.
	 */
	public boolean checkRight(){
		mSlidingLeftToRight = true;
		View view = ((ComicViewerAdapter)getAdapter()).getItem(getCurrentItem());
		if( view != null && view instanceof ComicViewerChildViewPager){
			PagerAdapter adapter = ((ComicViewerChildViewPager)view).getAdapter();
			if(adapter != null){
				if(((ComicViewerChildViewPager)view).getCurrentItem() == adapter.getCount() - 1){
					if(getCurrentItem() == getAdapter().getCount() - 1)
						return false;
					setCurrentItem(getCurrentItem() + 1, false);
				}
				else
					((ComicViewerChildViewPager)view).setCurrentItem(((ComicViewerChildViewPager)view).getCurrentItem() + 1,false);
			}
			else if(getCurrentItem() != getAdapter().getCount() - 1){
				setCurrentItem(getCurrentItem() + 1, false);
			}
		}
		else{
			if(getCurrentItem() == getAdapter().getCount() - 1)
				return false;
			setCurrentItem(getCurrentItem() + 1,false);
		}
		return true;
	}

	/**
	 * Mirror of checkRight. It reads only the child's current index and does not check the child's
	 * adapter; at index 0 control passes to the previous outer page.
	 */
	public boolean checkLeft(){
		mSlidingLeftToRight = false;
		View view = ((ComicViewerAdapter)getAdapter()).getItem(getCurrentItem());
		if( view != null && view instanceof ComicViewerChildViewPager){
			if(((ComicViewerChildViewPager)view).getCurrentItem() == 0){
				if(getCurrentItem() == 0)
					return false;
				setCurrentItem(getCurrentItem() - 1, false);
			}
			else
				((ComicViewerChildViewPager)view).setCurrentItem(((ComicViewerChildViewPager)view).getCurrentItem() - 1,false);
		}
		else{
			if(getCurrentItem() == 0)
				return false;
			setCurrentItem(getCurrentItem() - 1,false);
		}
		return true;
	}

	/**
	 * Records where a touch starts so onTouchEvent can measure direction. An
	 * IllegalArgumentException from super is swallowed, and the event is then not intercepted.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercept = false;
		try {
			mPreSlidingMode = SlidingMode.MODE_DEFAULT;
			if(ev.getAction()==MotionEvent.ACTION_DOWN){
				mPreTouchX = ev.getX();
			}
			intercept = super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
		}
		return intercept;
	}

	/**
	 * On MOVE, compares x with the last accepted x. A step that reverses the previous step's
	 * direction is dropped: it returns false without reaching super or updating mPreTouchX.
	 * Example: the mode is MODE_LEFT and x goes from 200 to 210, so currSlidingRight is true and
	 * the event is dropped. A zero-delta step leaves currSlidingRight false, so after MODE_RIGHT
	 * it also counts as a reversal. A finger moving right sets mSlidingLeftToRight to false.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		boolean have_event = false;
		try {
			float currTouchX = evt.getX();
			//判断如果和上一次手势不同，则不执行view 的onTouch事件。
			boolean currSlidingRight=false;
			if(evt.getAction()==MotionEvent.ACTION_MOVE){
				if (currTouchX-mPreTouchX>0) {
					currSlidingRight = true;
					mSlidingLeftToRight = false;
				}else if (currTouchX-mPreTouchX<0) {
					currSlidingRight = false;
					mSlidingLeftToRight = true;
				}
				if ((mPreSlidingMode==SlidingMode.MODE_LEFT && currSlidingRight)
						||(mPreSlidingMode==SlidingMode.MODE_RIGHT && !currSlidingRight)) {
					return have_event;
				}else {
					if (currTouchX-mPreTouchX>0) {
						mPreSlidingMode = SlidingMode.MODE_RIGHT;
					}else if (currTouchX-mPreTouchX<0) {
						mPreSlidingMode = SlidingMode.MODE_LEFT;
					}else {
						mPreSlidingMode = SlidingMode.MODE_DEFAULT;
					}
				}
				// Updated only for accepted steps, so the next comparison measures from the last
				// accepted point.
				mPreTouchX = evt.getX();
			}
			have_event = super.onTouchEvent(evt);
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
		}
		return have_event;
	}

	/**
	 * Tells the base pager that the child can take the drag only while the current page's nested
	 * pager has exactly 2 halves and dx points toward the other half: half 0 with dx <= 0, or half
	 * 1 with dx >= 0. A dx of 0 qualifies in both cases. super.canScroll is never called, so inner
	 * views that are not split pagers never block outer paging.
	 */
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		View view = mAdapter.getItem(getCurrentItem());
		if( view != null && view instanceof ComicViewerChildViewPager
				&& ((ComicViewerChildViewPager)view).getAdapter() != null
				&& (((ComicViewerChildViewPager) view).getAdapter().getCount() == 2)){

			int childCurrItem = ((ComicViewerChildViewPager)view).getCurrentItem();
			if(childCurrItem == 0 && dx <= 0){				
				return true;
			}
			else if(childCurrItem == 1  && dx >= 0 ){			
				return true;
			}
		}
		return false;
	}


	/**
	 * Scales both axes by one factor so the width equals the thumbnail_image_width dimension.
	 * Example: a 100px dimension and an 800x1200 bitmap give a factor of 0.125 and a 100x150
	 * thumbnail. Returns null for a null or recycled input.
	 */
	private Bitmap getScaleBitmap(Bitmap bitmap){
		Bitmap scaleBitmap = null;
		if(bitmap != null && !bitmap.isRecycled()){
			float scaleFactor = getResources().getDimension(R.dimen.thumbnail_image_width) / bitmap.getWidth();
			Matrix matrix = new Matrix();
			matrix.postScale(scaleFactor, scaleFactor);
			scaleBitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
		}
		return scaleBitmap;
	}

	public void setPagerIndexColor(int color){
		mPagerIndexColor = color;
	}

	private int mProgressBarBgColor;

	private int mProgressBarFillColor;

	private int mProgressBarFillWidth;

	/**
	 * Read when instantiateItem builds each CircleProgressBar, so only pages created after this
	 * call get the new style.
	 */
	public void setProgressBarStyle(int bgColor,int fillColor,int fillWidth){
		mProgressBarBgColor = bgColor;
		mProgressBarFillColor = fillColor;
		mProgressBarFillWidth = fillWidth;
	}

	/**
	 * Top-left only when the last move was left to right in SLIDE_DIRECTION_LEFT_MODE. Every other
	 * combination, including right mode, starts at the top right.
	 */
	public synchronized void moveToTop(PhotoView photoView){
		Log.e(TAG, "moveToTop");
		if (mSlidingLeftToRight && mSlidingDirectionMode==Consts.SLIDE_DIRECTION_LEFT_MODE) {
			photoView.moveToTopLeft();	
		}else {
			photoView.moveToTopRight(mActivity);	
		}
	}

	/**
	 * mViews has one slot per page. A slot is null until its page is instantiated, then holds the
	 * PhotoView or the child pager; ad pages keep null. checkRight, checkLeft and canScroll read
	 * these slots through getItem.
	 */
	public class ComicViewerAdapter extends PagerAdapter {

		private List<View> mViews;
		private int mPageCount;

		private FrameLayout.LayoutParams mCircleProgressBarParams = null;
		private FrameLayout.LayoutParams mChildViewParams = null;
		private FrameLayout.LayoutParams mThumpViewParams = null;
		private FrameLayout.LayoutParams mWaitViewParams = null;
		/**
		 * The four LayoutParams objects are created once and shared by every page this adapter
		 * builds.
		 */
		public ComicViewerAdapter(int pageCount) {
			mViews = new ArrayList<View>();
			mPageCount = 0;

			// The progress ring is a 40dp square centred in its frame.
			int nDPProgressW = 40;
			int nPSProgressW = ComicUtil.dip2px(getContext(), nDPProgressW);					
			mCircleProgressBarParams = new FrameLayout.LayoutParams(nPSProgressW, nPSProgressW);
			mCircleProgressBarParams.gravity = Gravity.CENTER;

			mChildViewParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);

			mThumpViewParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);

			mWaitViewParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);

			mPageCount = pageCount;
			mViews.clear();
			for(int index = 0; index < pageCount; index++){
				mViews.add(null);
			}
			notifyDataSetChanged();
		}

		/**
		 * Positions at or beyond the list size give null rather than an exception.
		 */
		public View getItem(int position){
			return position < mViews.size() ? mViews.get(position) : null;
		}

		@Override
		public int getCount() {
			return mPageCount;
		}

		/**
		 * Builds the page synchronously with a wait overlay, then fills it in when the
		 * controller's bitmap callback runs.
		 */
		@Override
		public View instantiateItem(final ViewGroup container, final int position) {
			View view = null;
			//如果是最后一页,并且该漫画有广告的话就显示广告
			if(( mActivity.mControler.getCorrectIndex(position)== getCount()-1)&& mActivity.mAdPath!=null){
				final CustomLinearLayout ll = new CustomLinearLayout(container.getContext());
				view = ll;
				container.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

				// mini and maxi are the short and long display sides whatever the orientation.
				// Example: 1920x1080 gives mini 1080 and maxi 1920.
				int w = mActivity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
				int h = mActivity.getWindow().getWindowManager().getDefaultDisplay( ).getHeight();
				int mini, maxi;
				if (w < h) {
					mini = w;
				} else {
					mini = h;
				}
				if (h > w) {
					maxi = h;
				} else {
					maxi = w;
				}
				final AdView adView = new AdView(ll.getContext());
				adView.init(mActivity.mAdBody, mActivity.mAdPath, mActivity.mPolicy, mini, maxi, false, false);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER;
				ll.addView(adView, lp);
				ll.setGravity(Gravity.CENTER);
			}else {
				final FrameLayout fl = new FrameLayout(container.getContext());
				view=fl;
				// The wait overlay shows the page number, site label and progress, and is hidden
				// once loading ends.
				final View waitView = LayoutInflater.from(getContext()).inflate(R.layout.view_wait, container, false);
				//单独加载圆形progressBar
				final ProgressBarItem defaultProgressBar = (ProgressBarItem) waitView.findViewById(R.id.activity_reader_default_progressbar);
				final TextView textView = (TextView)waitView.findViewById(R.id.viewpager_current_number);
				final TextView lblSiteInfo = (TextView)waitView.findViewById(R.id.lbl_site_info);
				FrameLayout circleProgressBarFrame = (FrameLayout)waitView.findViewById(R.id.viewpager_wait_progressbar_framelayout);
				final CircleProgressBar circleProcessBar = new CircleProgressBar(mActivity,mProgressBarBgColor,mProgressBarFillColor,mProgressBarFillWidth);
				circleProcessBar.setProgress(0);
				circleProgressBarFrame.addView(circleProcessBar,mCircleProgressBarParams);
				circleProcessBar.setVisibility(View.GONE);

				// Labels count up in left mode and down in right mode. Example: with 10 pages in
				// right mode, position 3 shows "7". Position 0 is labelled from mInitializPosition
				// instead.
				if (mSlidingDirectionMode == Consts.SLIDE_DIRECTION_LEFT_MODE) {
					if(position==0){
						textView.setText(""+(mInitializPosition+1));
					}else {
						textView.setText(""+(position+1));
					}
				}else if (mSlidingDirectionMode == Consts.SLIDE_DIRECTION_RIGHT_MODE) {
					if(position==0){
						textView.setText(""+ (mPageCount - mInitializPosition));
					}else {
						textView.setText(""+(mPageCount - position));
					}
				}

				// When the episode has no site URL, one is taken from the Referer header. It is
				// written back into the episode, so later pages skip this step.
				if(TextUtils.isEmpty(mActivity.mEpisode.siteUrl) && mActivity.mSlideInfo != null && mActivity.mSlideInfo.mHeader != null && mActivity.mSlideInfo.mHeader.size() > 0){
					String referer = mActivity.mSlideInfo.mHeader.get("Referer");
					if(!TextUtils.isEmpty(referer)){
						mActivity.mEpisode.siteUrl = ComicUtil.getRootSite(referer);
					}
				}
				if(!TextUtils.isEmpty(mActivity.mEpisode.siteUrl)){
					lblSiteInfo.setTextColor(mPagerIndexColor);
					lblSiteInfo.setText(String.format(mActivity.getString(R.string.provided_by), mActivity.mEpisode.siteUrl));
				}
				textView.setTextColor(mPagerIndexColor);
				waitView.setVisibility(View.VISIBLE);

				// Progress may be reported off the UI thread, so view changes are posted. The
				// first update swaps the default bar for the ring.
				ProcessListener pListener = new ProcessListener(){
					@Override
					public void update(final int percent) {
						container.post(new Runnable() {
							@Override
							public void run() {
								defaultProgressBar.setVisibility(View.GONE);
								circleProcessBar.setVisibility(View.VISIBLE);
								circleProcessBar.setProgress(percent);
							}
						});
					}
				};
				final PhotoView photoView=new PhotoView(fl.getContext());
				fl.addView(photoView,mChildViewParams);
				photoView.setImageResource(R.drawable.reader_transparent);
				photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
					@Override
					public void onViewTap(View view, float x, float y) {
						mActivity.onViewTap(new PointF(x, y));
					}
				});
				// Without splitting, the PhotoView itself is the page and a thumbnail tracks the
				// visible area.
				if(mDivideMode == Consts.DIVIDE_MODE_NONE){
					final ThumbImageView thumpView = new ThumbImageView(fl.getContext());
					thumpView.initScreenSize(mActivity);
					// 当设置了散瞳模式时，相关联的Photoview的背景也同时改变。

					photoView.setShadeColor(mActivity.getShadeColor());

					// After the finger lifts, the thumbnail hides 500ms later.
					photoView.setmOnViewUpListener(new PhotoViewAttacher.OnViewUpListener(){
						@Override
						public void onViewUp(View v) {
							container.postDelayed(new Runnable() {
								@Override
								public void run() {
									thumpView.setVisibility(View.INVISIBLE);
								}
							}, 500);
						}
					});
					// If the view is still at scale 1 while the Reader holds a different scale,
					// that scale is applied again, so pages keep a common zoom.
					photoView.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
						@Override
						public void onMatrixChanged(RectF rect) {		

							thumpView.onMatrixChanged(rect);
							
							if(1.0f==photoView.getScale() && 1.0f!=mActivity.getPhotoScale()){
								photoView.setScale(mActivity.getPhotoScale());
							}
						} 
					});
					// The Reader's scale and this page's scale are synced both ways. The
					// inequality checks stop an equal value from being set again and bouncing back
					// and forth.
					photoView.setOnScaleChangedListener(new PhotoViewAttacher.ScaleChangedListener() {
						@Override
						public void onScaleChanged(float scale) {	
							if(scale!=mActivity.getPhotoScale()){					
								mActivity.setPhotoScale(scale);		
							}
						}					
					});	
					
					final PhotoViewAttacher.ScaleChangedListener scaleListener = new PhotoViewAttacher.ScaleChangedListener() {

						@Override
						public void onScaleChanged(float scale) {
							if(scale!=photoView.getScale()){
								photoView.setScale(scale);
							}
						}
					};
					mActivity.addScaleChangedListener(scaleListener);
					
					final Reader.ShadeColorListener shadeListener = new Reader.ShadeColorListener() {
						
						@Override
						public void onColorChanged(int color) {
							photoView.setShadeColor(color);
						}
					};
					mActivity.addShadeColorListener(shadeListener);
					mActivity.removeListenersOnDetach(photoView, scaleListener, shadeListener);

					// The slot is filled before loading starts, so navigation sees the PhotoView
					// even while its bitmap is pending.
					mViews.set(position,photoView);
					// On success the bitmap, scale and thumbnail are applied on the UI thread. For
					// online sources a failure marks this position false, and the dialog is shown
					// only if this is the current page.
					mActivity.mControler.getBitmap(new OnBitmapLoadedListener(){
						public void onLoaded(final SplitBitmapModel splitBitmapModel){
							container.post(new Runnable() {
								public void run() {
									try {
										waitView.setVisibility(View.GONE);
										if(splitBitmapModel != null&& splitBitmapModel.mResBitmap != null && !splitBitmapModel.mResBitmap.isRecycled()){
											photoView.setImageBitmap(splitBitmapModel.mResBitmap);	
											mActivity.mControler.calculateScale(photoView);
											Bitmap thumpBitmap=getScaleBitmap(splitBitmapModel.mResBitmap);
											thumpView.setImageBitmap(thumpBitmap);
											photoView.setScale(mActivity.getPhotoScale());

											Log.e(TAG, " onLoaded moveToTop position="+position);
											moveToTop(photoView);

											// The cache is keyed by the controller's corrected
											// index, not by adapter position. The view and
											// thumbnail lists grow each time the page is
											// instantiated again.
											RecycleBean recycleBean = mActivity.mCachedData.get(mActivity.mControler.getCorrectIndex(position));
											if(recycleBean==null){
												recycleBean = new RecycleBean();
												mActivity.mCachedData.put(mActivity.mControler.getCorrectIndex(position), recycleBean);
											}	
											recycleBean.mDataModel = splitBitmapModel;		
											recycleBean.mPortraitViews.add(photoView);
											recycleBean.mPortraitViews.add(thumpView);
											recycleBean.mThumbBitmaps.add(thumpBitmap);

										}else{
											if(mActivity.mEpisode.getSourceType() == SourceType.ONLINE){
												mActivity.mPortraitConnectResult.put(position, false);
												if ( getCurrentItem()==position ) {
													mActivity.showConnectFailDialog(position);
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}


								}
							});
						}
					}, position,pListener);
					mThumpViewParams.setMargins(0, (int)(mActivity.getResources().getDimension(R.dimen.thumbnail_image_top_margin)), (int)(mActivity.getResources().getDimension(R.dimen.thumbnail_image_right_margin)), 0);

					fl.addView(thumpView,mThumpViewParams);
				}else{
					// In split modes the page is a nested pager that receives one or two bitmaps.
					final ComicViewerChildViewPager childViewPager = new ComicViewerChildViewPager(mActivity);
					mViews.set(position, childViewPager);

					OnBitmapLoadedListener loadListener = new OnBitmapLoadedListener() {

						@Override
						public void onLoaded(final SplitBitmapModel splitBitmapModel) {
							container.post(new Runnable() {
								public void run() {
									try {
										waitView.setVisibility(View.GONE);
										if(splitBitmapModel != null && splitBitmapModel.mResBitmap != null && !splitBitmapModel.mResBitmap.isRecycled()){
											ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
											// Splits under DIVIDE_MODE_AUTO when the model says
											// mAutoSplit, or always under DIVIDE_MODE_FORCE, when
											// the width is at least 2 and a half is missing.
											// Example: width 1001 gives halves of 500 starting at
											// x 0 and 500, so the last column is left out. The
											// source bitmap is then recycled and nulled on the
											// model.
											if((mDivideMode == Consts.DIVIDE_MODE_AUTO && splitBitmapModel.mAutoSplit || mDivideMode == Consts.DIVIDE_MODE_FORCE)
													&& splitBitmapModel.mResBitmap.getWidth() >= 2 && (splitBitmapModel.mLeftBitmap == null || splitBitmapModel.mRightBitmap == null)){

												int width = splitBitmapModel.mResBitmap.getWidth();
												int height = splitBitmapModel.mResBitmap.getHeight();
												int splitWidth = width / 2;
												splitBitmapModel.mLeftBitmap = Bitmap.createBitmap(splitBitmapModel.mResBitmap, 0, 0, splitWidth, height);
												splitBitmapModel.mRightBitmap = Bitmap.createBitmap(splitBitmapModel.mResBitmap, splitWidth, 0, splitWidth, height);

												// The order sets which half the child pager shows
												// first.
												if(mSwitchSplitPagers){
													bitmaps.add(splitBitmapModel.mRightBitmap);
													bitmaps.add(splitBitmapModel.mLeftBitmap);
												}else{
													bitmaps.add(splitBitmapModel.mLeftBitmap);
													bitmaps.add(splitBitmapModel.mRightBitmap);
												}
												splitBitmapModel.mResBitmap.recycle();
												splitBitmapModel.mResBitmap = null;
											}else{
												// Pages that are not split go to the child pager as
												// one bitmap.
												bitmaps.add(splitBitmapModel.mResBitmap);
											}
											RecycleBean recycleBean = mActivity.mCachedData.get(mActivity.mControler.getCorrectIndex(position));
											if(recycleBean==null){
												recycleBean = new RecycleBean();
												mActivity.mCachedData.put(mActivity.mControler.getCorrectIndex(position), recycleBean);
											}	
											recycleBean.mDataModel = splitBitmapModel;
											recycleBean.mChildViewList = bitmaps;
											// The child starts with the current paging direction,
											// so it can open on the half that matches it.
											childViewPager.initViewPager(bitmaps,mSlidingLeftToRight,mSlidingDirectionMode,mActivity.mControler.getCorrectIndex(position));										
										}else{
											if(mActivity.mEpisode.getSourceType() == SourceType.ONLINE){
												mActivity.mPortraitConnectResult.put(position, false);

												if ( getCurrentItem()==position ) {
													mActivity.showConnectFailDialog(position);
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					};
					mActivity.mControler.getBitmap(loadListener, position,pListener);
					
					fl.addView(childViewPager,mChildViewParams);
					
				}
				// waitView is added last so it draws above the page content until the load
				// callback hides it.
				defaultProgressBar.setVisibility(View.VISIBLE);
				fl.addView(waitView,mWaitViewParams);
				container.addView(fl, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			return view;
		}

		/**
		 * Ad pages release their AdView before the page is removed from the container.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if(object instanceof CustomLinearLayout && ((CustomLinearLayout) object).getChildAt(0) instanceof AdView){
				((AdView) ((CustomLinearLayout) object).getChildAt(0)).recycle();
			}
			View comicPagerItemView = (View) object;
			if (comicPagerItemView != null) {
				container.removeView(comicPagerItemView);
			}
			return;
		}

		/**
		 * Pages are keyed by their own root view, which instantiateItem returns.
		 */
		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
	}
}
