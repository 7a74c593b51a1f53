/*
 * Builds a vertical strip of page items inside a scroll view for landscape reading and loads or
 * frees page bitmaps around the page being viewed. Each item is a framed image with a page-number
 * label and a circular progress bar laid over it. The constructor builds all items at once.
 * onChangeIndex then frees bitmaps two or more pages away and asks the controller for the current
 * page, requesting its two neighbours once that page arrives. Each delivered bitmap resizes its
 * image to the screen width times scaleRate, and recorded item heights let the scroll position be
 * corrected when an image above the view grows.
 */
package net.nornevo.reader.comicviewer.landscreen;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.ProcessListener;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.comicviewer.model.RecycleBean;
import net.nornevo.reader.ui.CircleProgressBar;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.Log;

public class ScrollviewAdapter {
	private static final String TAG = ScrollviewAdapter.class.getSimpleName();

	/**
	 * Container found in the scroll view; it receives one FrameLayout per page.
	 */
	public LinearLayout mLay;
	private MyScrollView mScrollView;

	/**
	 * All per-page lists are filled in the same loop, so index i in each refers to page i; they
	 * stay null until construction succeeds.
	 */
	public ArrayList<ShaderImageView> mImageList; // 图片List
	public ArrayList<FrameLayout> mItemViewList = new ArrayList<FrameLayout>(); // Item的list
	public ArrayList<TextView> mTextList; // 图片数字
	private List<LinearLayout> mIvFrameList; // 图片+文字List
	private List<CircleProgressBar> mPBarList; // 图片加载进度条
	/**
	 * Last known height of each item, seeded with the screen height and compared with the new
	 * height in setImageRes to keep the view steady.
	 */
	private List<Integer> mOldLayoutHeights = new ArrayList<Integer>();

	private int mPageCount;
	private Controller mController;
	private Reader mActivity;

	public static final int BOTTOM_PADDING = 4;
	/**
	 * Multiplier on the screen width when sizing a loaded image; 1.0 fills the width.
	 */
	public float scaleRate = 1.0f;

	private int mCurrentIndex = 0; //当前索引

	public ScrollviewAdapter(MyScrollView scrollView, int count, Reader context, Controller controller) {
		mScrollView = scrollView;
		mPageCount = count;
		mActivity = context;
		mController = controller;
		// A shade colour change reaches every image already built; the null check covers
		// construction that created no images.
		mActivity.addShadeColorListener(new Reader.ShadeColorListener() {
			@Override
			public void onColorChanged(int color) {
				if (mImageList != null) {
					for (ShaderImageView imageView : mImageList) {
						imageView.setShadeColor(color);
					}
				}
			}
		});
		constructScrollView();
	}

	public int getPageCount() {
		return mPageCount;
	}
	
	public int getCurrentIndex() {
		return mCurrentIndex;
	}

	public void constructScrollView() {
		if (mPageCount > 0) {
			mLay = (LinearLayout) mScrollView.findViewById(R.id.scroll_view_layout);
			if (mLay == null) {
				// 初始化失败
				mActivity.showLongToast("横屏初始化失败");
				mActivity.finish();
			}
			else {
				// 删除所有的ItemView
				mLay.removeAllViews();
				
				FrameLayout frameLayout;
				int count = mPageCount;
				mImageList = new ArrayList<ShaderImageView>(count);
				mIvFrameList = new ArrayList<LinearLayout>(count);
				mPBarList = new ArrayList<CircleProgressBar>(count);
				mTextList = new ArrayList<TextView>(count);
				mItemViewList.clear();
				mOldLayoutHeights.clear();

				LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				itemParam.gravity = Gravity.LEFT;

				// Image and overlay start at full screen size, so each unloaded page takes one
				// screen until its real height is known.
				FrameLayout.LayoutParams imageParam = new FrameLayout.LayoutParams(mActivity.getScreenWidth(),
						mActivity.getScreenHeight());

				FrameLayout.LayoutParams tvLayoutParam = new FrameLayout.LayoutParams(mActivity.getScreenWidth(),
						mActivity.getScreenHeight());
				tvLayoutParam.gravity = Gravity.LEFT;

				LinearLayout.LayoutParams tvParamer = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				tvParamer.gravity = Gravity.LEFT;

				int nDPProgressW = 40;
				int nPSProgressW = ComicUtil.dip2px(mActivity, nDPProgressW);
				LinearLayout.LayoutParams pBarParamer = new LinearLayout.LayoutParams(nPSProgressW, nPSProgressW);
				pBarParamer.gravity = Gravity.LEFT;
				pBarParamer.setMargins(0, 12, 0, 0);

				for (int i = 0; i < count; i++) {
					// item布局
					frameLayout = new FrameLayout(mActivity);
					frameLayout.setPadding(0, 0, 0, BOTTOM_PADDING);
					mLay.addView(frameLayout, itemParam);

					// 图片imageview
					ShaderImageView image = new ShaderImageView(mActivity);
					image.setShadeColor(mActivity.getShadeColor());
					image.setScaleType(ImageView.ScaleType.FIT_XY);
					image.setBackgroundColor(Color.GRAY);
					frameLayout.addView(image, imageParam);
					mImageList.add(image);
					
					//预览图及页号的布局
					LinearLayout lineFrame = new LinearLayout(frameLayout.getContext());
					lineFrame.setOrientation(LinearLayout.VERTICAL);
					lineFrame.setGravity(Gravity.LEFT);
					mIvFrameList.add(lineFrame);
					// 页号
					TextView tvPageIndex = new TextView(lineFrame.getContext());
					tvPageIndex.setTextColor(Color.WHITE);
					// Labels are one-based: page index 0 shows "1".
					tvPageIndex.setText(String.valueOf(i + 1));
					tvPageIndex.setTextSize(40);
					tvPageIndex.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					tvPageIndex.getPaint().setFakeBoldText(true);
					mTextList.add(tvPageIndex);
					// 进度条
					CircleProgressBar bar = new CircleProgressBar(lineFrame.getContext(), 0xff4d4d4d, 0xffffffff, 8);
					mPBarList.add(bar);
					// 添加到p布局
					lineFrame.addView(tvPageIndex, tvParamer);
					lineFrame.addView(bar, pBarParamer);
					// 添加到item布局
					frameLayout.addView(lineFrame, tvLayoutParam);
					
					//缓存
					RecycleBean recyleBean = mActivity.mCachedData.get(i);
					if (recyleBean == null) {
						recyleBean = new RecycleBean();
						mActivity.mCachedData.put(i, recyleBean);
					}
					recyleBean.mLandscapeView = image;
					mItemViewList.add(frameLayout);
					// Seeded to match imageParam's height, the item's starting size.
					mOldLayoutHeights.add(mActivity.getScreenHeight());
				}
			}
		}
	}
	
	public void initTextNumber(int i){
		if(mTextList != null && mTextList.size() > i){
			for(int j = 0 ;j < i;j++){
				if(mTextList.get(j) != null){
					mTextList.get(j).setText(String.valueOf(i+1));
				}
			}
		}
	}

	/**
	 * 设置图片资源
	 * 
	 * @param index
	 *            页码
	 * @param bmp
	 *            图片资源
	 */
	private synchronized void setImageRes(final int index, final Bitmap bmp) {
		if (mIvFrameList != null) {
			int bottomIndex = mScrollView.getCurrIndexBottom();
			// The number and progress overlay is hidden once the page has a bitmap.
			mIvFrameList.get(index).setVisibility(View.GONE);
			int newWidth = (int) (mActivity.getScreenWidth() * scaleRate);
			// Keeps the bitmap's aspect ratio: with a 1080 px screen, scaleRate 1 and a 600x900
			// bitmap, newHeight = 1080 * 900 / 600 = 1620.
			int newHeight = newWidth * bmp.getHeight() / bmp.getWidth();
			final ShaderImageView imageView = mImageList.get(index);
			imageView.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// Pages at or above the bottom visible index, except the first two, would push visible
			// content down as they grow, so the bitmap is set in a posted runnable that also
			// scrolls by the height change.
			if(index <= bottomIndex && index != 0 && index != 1) {
				mScrollView.post(new Runnable() {
					@Override
					public void run() {
						// For example, a recorded 1080 and a new height of 1620 scroll the view
						// down by 540.
						int changedHeight = mItemViewList.get(index).getHeight() - mOldLayoutHeights.get(index);
						mScrollView.scrollBy(0, changedHeight);
						imageView.setImageBitmap(bmp);
						imageView.setShadeColor(mActivity.getShadeColor());
						mOldLayoutHeights.set(index, mItemViewList.get(index).getHeight());
					}
				});
			}
			else {
				imageView.setImageBitmap(bmp);
				imageView.setShadeColor(mActivity.getShadeColor());
				// Recorded right away here, with no scroll correction.
				mOldLayoutHeights.set(index, mItemViewList.get(index).getHeight());
			}
		}
	}

	/**
	 * 改变当前查看的索引
	 */
	public void onChangeIndex(int index) {
		// Distant bitmaps are freed before the current page and its neighbours are requested.
		mCurrentIndex = index;
		recycleRelatedImageRes(index); // 释放内存
		setRelatedImageRes(index); // 加载内存
	}

	/**
	 * 释放图片 只保留相邻两页的预览图
	 * 
	 * @param curIndex
	 *            当前页码
	 */
	private void recycleRelatedImageRes(int curIndex) {
		for (int i = 0, count = mImageList.size(); i < count; i++) {
			// Keeps only curIndex-1 to curIndex+1; for curIndex 5 it clears pages 0 to 3 and 7
			// onward.
			if (i <= curIndex - 2 || i >= curIndex + 2) {
				// Size is read before clearing so the overlay can be centred over the space the
				// image still occupies.
				int width = mImageList.get(i).getWidth();
				int height = mImageList.get(i).getHeight();
				mImageList.get(i).setImageBitmap(null);
				LinearLayout lineFrame = mIvFrameList.get(i);
				
				FrameLayout.LayoutParams tvLayoutParam = new FrameLayout.LayoutParams(width, height);
				Log.e(TAG, "recycleRelatedImageRes index=" + curIndex + ";width:" + width + ";height:" + height);
				tvLayoutParam.gravity = Gravity.CENTER;
				lineFrame.setLayoutParams(tvLayoutParam);
				// Shows the page number and progress bar again over the emptied page.
				lineFrame.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * True when the list is not built, the image is null, it has no drawable, or its
	 * BitmapDrawable holds no bitmap; any other drawable type fails the cast with
	 * ClassCastException.
	 */
	private boolean isNoLoaded(int input) {
		boolean isNoLoaded;
		if (mImageList == null) {
			isNoLoaded = true;
		}
		else {
			ShaderImageView shaderImageView = mImageList.get(input);
			if (shaderImageView == null) {
				isNoLoaded = true;
			}
			else {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) (mImageList.get(input).getDrawable());
				if (bitmapDrawable == null) {
					isNoLoaded = true;
				}
				else {
					isNoLoaded = (bitmapDrawable.getBitmap() == null);
				}
			}
		}
		return isNoLoaded;
	}

	/**
	 * 加载当前页的前后各一页
	 * 
	 * @param input
	 *            当前页码
	 */
	public void setRelatedImageRes(final int input) {
		final int curIndex = input;
		final int nextIndex = input + 1;
		final int prevIndex = input - 1;
		// The current page is requested first; its neighbours are requested only inside its
		// callback, so they start after it arrives.
		mController.getBitmap(new OnBitmapListener() {
			@Override
			public void setBitmapResource(final int index, final Bitmap bitmap) {
				// set image resource
				if (index >= 0 && index < getPageCount()) {
					if (isNoLoaded(index)) {
						setImageRes(index, bitmap);
					}
				}
				if (nextIndex >= 0 && nextIndex < getPageCount()) {
					if (isNoLoaded(nextIndex)) {
						mController.getBitmap(new OnBitmapListener() {
							@Override
							public void setBitmapResource(final int index, final Bitmap bitmap) {
								// Neighbour results are applied without rechecking isNoLoaded.
								setImageRes(index, bitmap);
							}
						}, nextIndex, new ProcessListener() {
							@Override
							public void update(final int percent) {
								// The update is posted through the current page's bar but changes
								// the next page's bar.
								if (mPBarList != null && nextIndex <= mPBarList.size() - 1 && curIndex >= 0 && curIndex < mPBarList.size()) {
									mPBarList.get(curIndex).post(new Runnable() {
										@Override
										public void run() {
											CircleProgressBar curPBar = mPBarList.get(nextIndex);
											if (curPBar != null) {
												curPBar.setVisibility(View.VISIBLE);
												curPBar.setProgress(percent);
											}
										}
									});
								}
							}
						});
					}
				}
				if (prevIndex >= 0 && prevIndex < getPageCount()) {
					if (isNoLoaded(prevIndex)) {
						mController.getBitmap(new OnBitmapListener() {
							@Override
							public void setBitmapResource(final int index, final Bitmap bitmap) {
								setImageRes(index, bitmap);
							}
						}, prevIndex, new ProcessListener() {
							@Override
							public void update(final int percent) {
								// The previous page's bar is updated through a runnable posted on
								// the current page's bar.
								if (mPBarList != null && curIndex >= 0 && curIndex < mPBarList.size()) {
									mPBarList.get(curIndex).post(new Runnable() {
										@Override
										public void run() {
											mPBarList.get(prevIndex).setVisibility(View.VISIBLE);
											mPBarList.get(prevIndex).setProgress(percent);
										}
									});
								}
							}
						});
					}
				}
			}
		}, curIndex, new ProcessListener() {
			@Override
			public void update(final int percent) {
				// Progress for the current page is applied on the bar's thread through post,
				// making the bar visible before setting the percent.
				if (mPBarList != null && curIndex >= 0 && curIndex < mPBarList.size()) {
					mPBarList.get(curIndex).post(new Runnable() {
						@Override
						public void run() {
							mPBarList.get(curIndex).setVisibility(View.VISIBLE);
							mPBarList.get(curIndex).setProgress(percent);
						}
					});
				}
			}
		});
	}
}
