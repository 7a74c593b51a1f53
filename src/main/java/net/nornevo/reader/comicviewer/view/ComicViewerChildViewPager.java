/*
 * Shows the pieces of one parent comic page as zoomable PhotoView pages, each with a small
 * thumbnail overlaid in the top-right corner. initViewPager must be called first: it builds the
 * adapter, loads the bitmaps and picks the first page from the sliding direction. Zoom is shared
 * with the Reader in both directions: a user zoom updates the Reader's photo scale, and a Reader
 * scale change reaches every page through a registered listener. Views, thumbnails and the
 * adapter's bitmap list are recorded in the Reader's cached RecycleBean for the parent position,
 * so they can later be released together.
 */
package net.nornevo.reader.comicviewer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.comicviewer.model.RecycleBean;
import net.nornevo.reader.ui.ViewPager;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.Consts;
import net.nornevo.reader.utils.Log;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ComicViewerChildViewPager extends ViewPager {

	private static final String TAG = ComicViewerChildViewPager.class.getName();
	public ComicViewerAdapter mAdapter;
	
	/**
	 * Picks the first page shown, and together with mSlidingDirectionMode decides whether
	 * moveToTop aligns to the left or the right edge.
	 */
	private boolean mSlidingLeftToRight = true;
	//滑动方向模式，默认情况下为从左往右(1)
	private int mSlidingDirectionMode = Consts.SLIDE_DIRECTION_LEFT_MODE;
	/**父Viewpager当前指向的位置**/
	private int mParentCorrectPosition;
	
	private Context mContext;
	
	public Reader mActivity;

	public ComicViewerChildViewPager(Reader context) {
		super(context);
		mContext = context;
		init(context);
	}

	private void init(Reader context) {
		mActivity = context;
		// Converts a 10 dp gap between pages to pixels.
		int margin = ComicUtil.dip2px(mContext, 10);
		setPageMargin(margin);
		//切换页面时同步缩放倍数并移动到顶部
		setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				Log.i(TAG, "onPageSelected position=" + position);
				
				ComicViewerAdapter adapter = (ComicViewerAdapter) getAdapter();
				// getItem is null for a page whose view has not been created yet, so only created
				// PhotoViews get their scale synced.
				View view = adapter.getItem(position);
				if (view != null && view instanceof PhotoView) {
					PhotoView photoView = (PhotoView) view;
					// The floats are compared exactly, so even a tiny difference triggers a
					// setScale.
					if (photoView.getScale() != mActivity.getPhotoScale()) {
						photoView.setScale(mActivity.getPhotoScale());
					}
					
					Log.e(TAG, "onPageSelected position=" + position);
					moveToTop(photoView);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

		});
	}

	/**
	 * <strong>初始化ViewPager</strong>
	 * 
	 * <p>初始化ViewPager Adapter，并设置第一个显示的视图页</p>
	 * 
	 */
	public void initViewPager(List<Bitmap> bitmaps, boolean slidingLeftToRight, int slidingDirectionMode,
					   int parentCorrectPosition) {
		// This is the key later used to find the RecycleBean in mActivity.mCachedData.
		mParentCorrectPosition = parentCorrectPosition;
		mAdapter = new ComicViewerAdapter();
		setAdapter(mAdapter);
		mAdapter.setData(bitmaps);
		mSlidingLeftToRight = slidingLeftToRight;
		mSlidingDirectionMode = slidingDirectionMode;
		
		//设置第一个显示的视图页
		int index = 0;
		if(slidingLeftToRight){
			index = 0;
		}else{
			// Right-to-left reading starts on the last page, e.g. with 3 bitmaps the index is 2.
			index = getAdapter().getCount() - 1;
		}
		setCurrentItem(index);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean result = false;
		try {
			// An IllegalArgumentException from the base pager is swallowed, and the event is
			// reported as not intercepted.
			result = super.onInterceptTouchEvent(event);
		} catch (IllegalArgumentException e) {

		}
		return result;
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		try {
			// As with interception, the exception is swallowed and the event is reported as not
			// handled.
			result = super.onTouchEvent(event);
		} catch (IllegalArgumentException e) {
		}
		return result;
	}

	public class ComicViewerAdapter extends PagerAdapter {
		/**
		 * Holds one slot per bitmap, each null until instantiateItem fills it in.
		 */
		private List<View> mViews = new ArrayList<View>();
		private List<Bitmap> mBitmaps = new ArrayList<Bitmap>();

		/**
		 * Copies the bitmap references into the adapter's own list and resets every view slot to
		 * null before notifying the pager.
		 */
		private void setData(List<Bitmap> bitmaps) {
			mBitmaps.clear();
			mViews.clear();
			if (bitmaps != null) {
				mBitmaps.addAll(bitmaps);
				for(int i = 0; i < bitmaps.size(); i++){
					mViews.add(null);
				}
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mBitmaps == null ? 0 : mBitmaps.size();
		}

		public View getItem(int index) {
			return mViews.get(index);
		}

		@Override
		public View instantiateItem(final ViewGroup container,final int position) {
			// Each page is a FrameLayout: a full-size PhotoView with the thumbnail view laid over
			// it at the top right.
			final FrameLayout frameLayout = new FrameLayout(container.getContext());
			final ThumbImageView thumpView = new ThumbImageView(frameLayout.getContext());
			//设置屏幕大小
			thumpView.initScreenSize(mActivity);
			final PhotoView photoView = new PhotoView(container.getContext());
			
			frameLayout.addView(photoView, new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, Gravity.CENTER));
			// A transparent placeholder is shown until the posted runnable below sets the real
			// bitmap.
			photoView.setImageResource(R.drawable.reader_transparent);
			
			// 设置点击事件
			photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				
				@Override
				public void onViewTap(View view, float x, float y) {
					mActivity.onViewTap(new PointF(x, y));
				}
			});

			//设置遮罩
			photoView.setShadeColor(mActivity.getShadeColor());
			
			//设置onViewUp事件
			photoView.setmOnViewUpListener(new PhotoViewAttacher.OnViewUpListener() {
						@Override
						public void onViewUp(View v) {
							// After the finger lifts, the thumbnail is hidden 500 ms later.
							container.postDelayed(new Runnable() {

								@Override
								public void run() {
									thumpView.setVisibility(View.INVISIBLE);
								}
							}, 500);
						}
					});
			
			//监听图片的矩阵变化
			photoView.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
						@Override
						public void onMatrixChanged(RectF rect) {
							thumpView.onMatrixChanged(rect);
							
							// When the image matrix comes back at scale 1.0 but the shared scale
							// differs, the shared scale is applied again.
							if(1.0f == photoView.getScale() && 
									1.0f != mActivity.getPhotoScale()){
								photoView.setScale(mActivity.getPhotoScale());
							}
						}
					});
			
			//监听图片缩放
			photoView.setOnScaleChangedListener(new PhotoViewAttacher.ScaleChangedListener() {
				@Override
				public void onScaleChanged(float scale) {
					// A zoom made on this page becomes the Reader's shared scale, which then
					// reaches the other pages through their scale listeners.
					if (scale != mActivity.getPhotoScale()) {
						mActivity.setPhotoScale(scale);
					}
				}
			});
			
			
			//设置外部改变缩放时的监听
			final PhotoViewAttacher.ScaleChangedListener scaleListener = new PhotoViewAttacher.ScaleChangedListener() {
				
				@Override
				public void onScaleChanged(float scale) {
					// The check stops a scale that already matches from being set again on this
					// view.
					if(scale != photoView.getScale()){
						photoView.setScale(scale);
					}
				}
			};
			mActivity.addScaleChangedListener(scaleListener);
			
			//设置遮罩改变时的颜色变化
			final Reader.ShadeColorListener shadeListener = new Reader.ShadeColorListener() {
				
				@Override
				public void onColorChanged(int color) {
					photoView.setShadeColor(color);
				}
			};
			mActivity.addShadeColorListener(shadeListener);
			mActivity.removeListenersOnDetach(photoView, scaleListener, shadeListener);
			
			//延后设置图片、计算缩放并生成缩略图
			mViews.set(position, photoView);
			// Posted so that it runs on a later turn of the message loop, after this method has
			// added the frame to the container.
			container.post(new Runnable() {

				@Override
				public void run() {
					try {
						// If the adapter's list was emptied by RecycleBean.recycle, get throws;
						// the catch below only prints the stack trace.
						photoView.setImageBitmap(mBitmaps.get(position));
						mActivity.mControler.calculateScale(photoView);
						//生成缩略图
						Bitmap bitmap = getScaleBitmap(mBitmaps.get(position));
						// The thumbnail is null when the source bitmap is missing or recycled, and
						// in that case the scaling, moving and thumbnail steps are all skipped.
						if(bitmap != null){
							//缩放显示区域
							photoView.setScale(mActivity.getPhotoScale());
							//将显示区域移动到顶部
							moveToTop(photoView);
							//设置缩略图
							thumpView.setImageBitmap(bitmap);
						}
						
						RecycleBean bean = mActivity.mCachedData.get(mParentCorrectPosition);
						if(bean != null){
							bean.mPortraitViews.add(photoView);
							bean.mPortraitViews.add(thumpView);
							// A null thumbnail is still added, and recycle skips null entries.
							bean.mThumbBitmaps.add(bitmap);
							//将当前PhotoAdapter适配数据的视图邦定，防止以后回收的时候找不到释放需要释放的。
							bean.mChildAdapterList = mBitmaps;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			// 设置缩略图
			FrameLayout.LayoutParams thumpParams = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.TOP | Gravity.RIGHT);
			Resources res = mActivity.getResources();
			// 上边距和右边距
			int topMargin = (int) res.getDimension(R.dimen.thumbnail_image_top_margin);
			// The thumbnail is pinned to the top-right corner using dimension resources, with no
			// left margin.
			int rightMargin = (int) res.getDimension(R.dimen.thumbnail_image_right_margin), 
					leftMatgin = 0;
			thumpParams.setMargins(leftMatgin, topMargin, rightMargin,
					0);
			frameLayout.addView(thumpView, thumpParams);
			
			container.addView(frameLayout, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			return frameLayout;
		}

		/**
		 * <strong>获取缩放比例对象的Bitmap</strong>
		 * 
		 * <p>获取缩放比例对象</p>
		 * 
		 * @param bitmap 原始的Bitmap
		 * @return 返回Bitmap对象
		 */
		private Bitmap getScaleBitmap(Bitmap bitmap) {
			Bitmap scaleBitmap = null;
			
			if(bitmap != null && !bitmap.isRecycled()){
				// The scale maps the source width onto the thumbnail width, and height keeps the
				// aspect ratio; e.g. a 100 px target and an 800×1200 bitmap give a scale of 0.125
				// and a 100×150 thumbnail.
				float expectDim = getResources().getDimension(R.dimen.thumbnail_image_width);
				float scale = expectDim / bitmap.getWidth();
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale); 
				// 得到新的图片
				scaleBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
			}
			
			return scaleBitmap;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only removes the view from the container; its mViews slot and its bitmaps are left
			// untouched and are released through the RecycleBean.
			View view = (View) object;
			if (view != null) {
				container.removeView(view);
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
	
	/**
	 * <strong>移动到顶部</strong>
	 * 
	 * <p>根据滑动方向来判定显示图片是从左边开始还是从右边开始</p>
	 * 
	 */
	public synchronized void moveToTop(PhotoView photoView) {
		Log.e(TAG, "moveToTop");
		// Top-left alignment needs both left-to-right sliding and the left direction mode; every
		// other combination aligns top-right.
		if(mSlidingLeftToRight && mSlidingDirectionMode == Consts.SLIDE_DIRECTION_LEFT_MODE) {
			//从左边开始
			photoView.moveToTopLeft();
		} else {
			//从右边开始
			photoView.moveToTopRight(mActivity);
		}
	}
}
