/*
 * Builds and fills the landscape reading strip: a vertical LinearLayout holds one FrameLayout per
 * comic page, separated by colored divider views, plus an optional trailing ad frame. Each page
 * frame stacks an image view over a placeholder showing the page number and a circular progress
 * bar. The constructor picks colors from settings and builds the views. After that, onChangeIndex
 * keeps only the current page and its two neighbours loaded: it asks the Controller for their
 * bitmaps and turns every other image back into a placeholder. The lists are parallel and indexed
 * by page; the ad, when present, sits at index mComicsCount in mImageList and mLayoutList only.
 */
package net.nornevo.reader.comicviewer.landscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.ProcessListener;

import java.util.ArrayList;

import net.nornevo.reader.R;
import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.comicviewer.model.RecycleBean;
import net.nornevo.reader.ui.CircleProgressBar;
import net.nornevo.reader.utils.ComicSettings;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.Consts;

/*
 * 用于横屏下的图片加载及其显示配置. 
 */
public class LandScapeAdapter {
	/**
	 * Height in pixels of the divider view added under each comic page.
	 */
	public static final int BOTTOM_PADDING = 10;
	private Controller mController;
	/**
	 * Multiplies the screen width for page images and the ad's logical size in setImageRes.
	 */
	public float scaleRate = 1.0f;		//图片缩放的值
	/**
	 * Counts the ad page when mAdPath is set, while mComicsCount does not; for example, 11 pages
	 * with an ad give 10 comic pages and put the ad at index 10.
	 */
	private int mPageCount;
	private int mComicsCount;			//	漫天的页数
	private int mPageIndex = 0;			//	备份当前实时的页数
	private int mAdViewWidth,mAdViewHeight;
	private Reader mActivity;
	private LandScape mLandScape;
	public ArrayList<ShaderImageView> mImageList;
	public ArrayList<FrameLayout> mLayoutList;
	public ArrayList<TextView> mTextList;
	private ArrayList<CircleProgressBar> mProgressList;
	private ArrayList<LinearLayout> mLineList;
	public LinearLayout mLay; //漫画横屏显示，scroll view容器布局
	/**
	 * Cleared only when the strip container is missing, in which case the activity is finished.
	 */
	public boolean mIsconstruct = true;
	/**
	 * Last height applied to each comic page, starting at the screen height; setImageRes subtracts
	 * it from a new height to find how far to scroll.
	 */
	private ArrayList<Integer>mOldLayoutHeight;
	/**
	 * Bottom visible index taken from LandScape at each index change; it decides whether
	 * setImageRes must compensate the scroll position.
	 */
	private int mCurSplitLineIndex = 0;
	private int mViewBackgroud;
	private int mTextColor;
	private int mDivdeLineColor;

	public LandScapeAdapter(LandScape landscape,int pageCount,int pageIndex,Reader activity,Controller controller){
		mLandScape = landscape;
		mPageCount = pageCount;
		mPageIndex = pageIndex;
		mActivity = activity;
		mController = controller;

		mComicsCount = mPageCount;
		// With an ad, the last page index is reserved for it and is not a comic page.
		if(mActivity.mAdPath != null){
			mComicsCount = mPageCount - 1;
		}

		//监听shade color设置改变.
		mActivity.addShadeColorListener(new Reader.ShadeColorListener() {

			@Override
			public void onColorChanged(int color) {
				// The listener is registered before constructImageList runs, and the lists stay
				// null when there are no comic pages, so this guard covers both cases.
				if(mImageList!=null){
					for (ShaderImageView imageView : mImageList) {
						imageView.setShadeColor(color);
					}
				}
			}
		});
		// Must run before constructImageList, which reads these colors; an unmatched background
		// setting leaves all three colors at 0.
		initViewColor(mActivity);
		constructImageList();
	}

	/**
	 * 初始化UI背景色.
	 */
	private void initViewColor(Context context){
		switch (ComicSettings.getInstance(context).getBackground()) {
		case Consts.READER_BACKGROUND_WHITE://白色背景, 黑色文字,黑色间隔栏
			mDivdeLineColor = Color.BLACK;
			mViewBackgroud = Color.WHITE;
			mTextColor = Color.BLACK;
			break;
		case Consts.READER_BACKGROUND_BLACK://黑色背景,白色字体,灰色间隔栏
			mDivdeLineColor = 0xff808080;
			mViewBackgroud = Color.BLACK;
			mTextColor = Color.WHITE;
			break;
		case Consts.READER_BACKGROUND_GRAY://灰色背景,白色字体,黑色间隔栏
			mDivdeLineColor = Color.BLACK;
			mViewBackgroud = 0xff808080;
			mTextColor = Color.WHITE;
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the container first, so calling it again rebuilds every view from scratch.
	 */
	public void constructImageList() {
		mLay = (LinearLayout) mLandScape.findViewById(R.id.scroll_view_layout);
		if (mLay == null) {
			mIsconstruct = false;
			mActivity.finish();
		} else {
			mLay.removeAllViews();
			mLay.setBackgroundColor(mViewBackgroud);
			// With no comic pages nothing is built and the lists stay null, which the other
			// methods check for.
			if(mComicsCount>0){//contains images
				mLayoutList = new ArrayList<FrameLayout>(mPageCount);
				mImageList = new ArrayList<ShaderImageView>(mComicsCount);
				mTextList = new ArrayList<TextView>(mComicsCount);
				mLineList = new ArrayList<LinearLayout>(mComicsCount);
				mProgressList = new ArrayList<CircleProgressBar>(mComicsCount);
				mOldLayoutHeight = new ArrayList<Integer>();
				LinearLayout.LayoutParams pageParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, // 初始化长
						LinearLayout.LayoutParams.WRAP_CONTENT);
				LinearLayout.LayoutParams dividerParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, // 长
						BOTTOM_PADDING);
				
				// Each image starts at full screen size, so an unloaded page takes one screen
				// height, matching the initial mOldLayoutHeight entry.
				FrameLayout.LayoutParams imageViewParam = new FrameLayout.LayoutParams(mActivity.getScreenWidth(), mActivity.getScreenHeight());
				
				LinearLayout.LayoutParams textViewParam = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, // 初始化长
						LinearLayout.LayoutParams.WRAP_CONTENT);
				FrameLayout.LayoutParams frameLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				frameLayoutParam.gravity = Gravity.CENTER;
				int progressBarWidth = ComicUtil.dip2px(mActivity, 40);
				LinearLayout.LayoutParams progressBarParam = new LinearLayout.LayoutParams(progressBarWidth, progressBarWidth);
				progressBarParam.gravity = Gravity.CENTER;
				progressBarParam.setMargins(0, 12, 0, 0);// 左上右下
				// Children are added as page frame, divider, page frame, divider, and so on, with
				// the ad frame last and no divider after it.
				for (int i = 0; i < mComicsCount; i++) {
					FrameLayout layout = new FrameLayout(mActivity);
					mLay.addView(layout, pageParam);
					mLayoutList.add(layout);
					// add dividerView
					View divider = new View(mActivity);
					divider.setBackgroundColor(mDivdeLineColor);
					mLay.addView(divider, dividerParam);

					// add ImageView
					ShaderImageView imageView = new ShaderImageView(mActivity);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					imageView.setBackgroundColor(mViewBackgroud);
					layout.addView(imageView, imageViewParam);
					mImageList.add(imageView);

					// add thin middle line.
					LinearLayout lineLayout = new LinearLayout(layout.getContext());
					lineLayout.setOrientation(LinearLayout.VERTICAL);
					lineLayout.setGravity(Gravity.CENTER);
					lineLayout.setBackgroundColor(mViewBackgroud);
					mLineList.add(lineLayout);
					
					// add loading text
					TextView textView = new TextView(lineLayout.getContext());
					// Page numbers are shown 1-based.
					textView.setText(String.valueOf(i + 1));
					textView.setTextColor(mTextColor);
					textView.setTextSize(50);
					textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));// set bold
					textView.getPaint().setFakeBoldText(true);
					mTextList.add(textView);

					//add progress bar
					CircleProgressBar progressBar = new CircleProgressBar(lineLayout.getContext(), 0xff4d4d4d, mTextColor, 8);
					mProgressList.add(progressBar);
					
					lineLayout.addView(textView, textViewParam);
					lineLayout.addView(progressBar, progressBarParam);

					layout.addView(lineLayout, frameLayoutParam);
					mOldLayoutHeight.add(mActivity.getScreenHeight());
					
					//在缓存中记录横屏显示的ImageView.
					RecycleBean bean = mActivity.mCachedData.get(i);
					if (bean == null) {
						bean = new RecycleBean();
						mActivity.mCachedData.put(i, bean);
					}
					bean.mLandscapeView = imageView;

				}
				// The ad gets no placeholder, text or progress bar, so mLineList and mProgressList
				// are one entry shorter than mImageList.
				if(mActivity.mAdPath!=null){
					AdDataParsser adDataParsser = new AdDataParsser(mActivity.mAdBody,mActivity.mAdPath,mActivity.mPolicy,mActivity.getScreenWidth(),mActivity.getScreenHeight());
					// The logical size is stored so that setImageRes can scale it and recycleImage
					// can restore it.
					mAdViewWidth = adDataParsser.getAdlogicSize()[0];
					mAdViewHeight = adDataParsser.getAdlogicSize()[1];
					FrameLayout adLayout = new FrameLayout(mActivity);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, // 长
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER_HORIZONTAL;
					mLay.addView(adLayout,params);

					ShaderImageView adImageView = new ShaderImageView(mActivity);
					adImageView.setAdParameter(true, adDataParsser);
					adImageView.setScaleType(adDataParsser.getScaleType());
					adImageView.setBackgroundColor(0xa3a3a3);
					adLayout.addView(adImageView);

					mImageList.add(adImageView);
					mLayoutList.add(adLayout);
				}
			}
		}
	}
	
	/*
	 * 初始化横屏时翻到具体第 i 页时的图片序号对应关系.
	 */
	private synchronized void setImageRes(final int index, final Bitmap bmp) {
		// Ignores results for indexes outside the built views, including callbacks that arrive
		// when no views were built.
		if(mImageList==null||mImageList.size()==0||index>=mImageList.size()){
			return;
		}
		final ShaderImageView imageView = mImageList.get(index);
		if (imageView == null) {
			return;
		}
		//广告页的设置
		if (index==mComicsCount) {
			// The ad has no placeholder to hide; it is only resized by scaleRate and given its
			// bitmap.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(mAdViewWidth*scaleRate),(int)(mAdViewHeight*scaleRate));
			imageView.setLayoutParams(params);
			imageView.setImageBitmap(bmp);
			return;
		}
		
		//漫画页图片设置.
		mLineList.get(index).setVisibility(View.GONE);
		// Width is the screen width times scaleRate, and height keeps the bitmap's aspect ratio;
		// for example, screen 1080, scale 1.0 and bitmap 800x1200 give 1080 by 1200*1080/800 =
		// 1620. A null bitmap keeps the view's current size.
		final int width = bmp==null?imageView.getWidth():(int)(mActivity.getScreenWidth()*scaleRate);
		final int height = bmp==null?imageView.getHeight():bmp.getHeight()*width/bmp.getWidth();
		// Resizing a page below the bottom visible index does not move what is shown, so such
		// pages, like the first two, are set at once.
		if (index>mCurSplitLineIndex||index==0||index==1) {//防止画面抖动,在上滑或刚匹解析读取.
			//不防止画面抖动,直接设置大小和图片.
			imageView.setLayoutParams(new FrameLayout.LayoutParams(width,height));
			imageView.setImageBitmap(bmp);
			imageView.setShadeColor(mActivity.getShadeColor());
			mOldLayoutHeight.set(index, height);
		}else{//上滑倒已读取推导回来
			// The page lies at or above the visible area, so its height change is paid back by
			// scrolling; for example, an old height of 1920 and a new one of 1620 give scrollBy(0,
			// -300).
			mLandScape.post(new Runnable() {

				@Override
				public void run() {
					imageView.setLayoutParams(new FrameLayout.LayoutParams(width,height));
					//防止画面抖动的规定.
					int delatY = height - mOldLayoutHeight.get(index);
					mLandScape.scrollBy(0, delatY);

					// HAVE DELAYED COMPLETE RESET.
					new CountDownTimer(100, 100) {

						@Override
						public void onTick(long millisUntilFinished) {
						}

						@Override
						public void onFinish() {
							imageView.setImageBitmap(bmp);
							imageView.setShadeColor(mActivity.getShadeColor());
							mOldLayoutHeight.set(index, height);
						}
					}.start();
				}
			});
		}
	}

	/**
	 * The split line is captured before loading, and images are recycled before new ones are
	 * requested, which frees bitmaps first.
	 */
	public synchronized void onChangeIndex(int index) {
		mPageIndex = index;
		mCurSplitLineIndex = mLandScape.getCurrIndexBottom();
		recycleRelatedImageRes(index);
		setRelatedImageRes(index);
	}


	/**
	 * recycle related images. recycle images that out of current
	 * index's range.
	 * 以防当前Index越界导致的异常情况.
	 */
	private synchronized void recycleRelatedImageRes(int index) {
		if (mImageList == null) {
			return;
		}

		// The count includes the ad entry, so the ad is recycled too; for index 5, only 4, 5 and 6
		// are kept.
		int count = mImageList.size();
		int preIndex = index - 1;
		int postIndex = index + 1;
		for (int i = 0; i < count; i++) {
			if (i < preIndex || i > postIndex) {
				recycleImage(i);
			}
		}
	}
	/**
	 * 判断资源加载状态图.
	 */
	public boolean isNoLoaded(int index) {
		// A page counts as not loaded when it has no bitmap or its bitmap was recycled, which is
		// what triggers a new request.
		if(mImageList==null){
			return true;
		}
		ShaderImageView shaderImageView = mImageList.get(index);
		if(shaderImageView==null){
			return true;
		}
		BitmapDrawable bitmapDrawable = (BitmapDrawable)mImageList.get(index).getDrawable();
		Bitmap bitmap = (bitmapDrawable==null?null:bitmapDrawable.getBitmap());
		return (bitmap==null||bitmap.isRecycled());
	}

	/**
	 * Requests the current page first, then the previous and next pages, each only if not loaded;
	 * the Controller passes the index back to setImageRes. mLayoutList's size includes the ad, so
	 * the ad index passes this bound.
	 */
	public void setRelatedImageRes(int index) {
		if (index<0||mImageList == null||index>mLayoutList.size()-1) {
			return;
		}
		int preIndex = index - 1;
		int postIndex = index + 1;
		//优先设置Index.
		if(index>=0&&index<mPageCount){
			if(isNoLoaded(index)){
				mController.getBitmap(new OnBitmapListener() {
					
					@Override
					public void setBitmapResource(int index, Bitmap bitmap) {
						setImageRes(index, bitmap);
					}
				}, index, new ProcessListener() {
					
					@Override
					public void update(final int percent) {
						// Progress bars exist only for comic pages, so the ad index gets no
						// updates; View.post moves the change onto the UI thread.
						if(mProgressList!=null&&mProgressList.size()>=index+1){
							mProgressList.get(index).post(new Runnable() {
								
								@Override
								public void run() {
									CircleProgressBar temp = mProgressList.get(index);
									if(temp!=null){
										temp.setProgress(percent);
									}
								}
							});
						}
					}
				});
			}
		}
		// The neighbour requests follow the same pattern as the current page.
		if (preIndex>=0&&preIndex<mPageCount&&isNoLoaded(preIndex)) {
			mController.getBitmap(new OnBitmapListener() {

				@Override
				public void setBitmapResource(int index, Bitmap bitmap) {
					setImageRes(index, bitmap);
				}
			},preIndex,new ProcessListener() {

				@Override
				public void update(final int percent) {
					if(mProgressList!=null&&mProgressList.size()>=preIndex+1){
						mProgressList.get(preIndex).post(new Runnable() {
							
							@Override
							public void run() {
								CircleProgressBar temp = mProgressList.get(preIndex);
								if(temp!=null){
									temp.setProgress(percent);
								}
							}
						});
					}
				}
			});
		}
		if (postIndex>=0&&postIndex<mPageCount&&isNoLoaded(postIndex)) {
			mController.getBitmap(new OnBitmapListener() {

				@Override
				public void setBitmapResource(int index, Bitmap bitmap) {
					setImageRes(index, bitmap);
				}
			},postIndex,new ProcessListener() {

				@Override
				public void update(final int percent) {
					if(mProgressList!=null&&mProgressList.size()>=postIndex+1){
						mProgressList.get(postIndex).post(new Runnable() {
							
							@Override
							public void run() {
								CircleProgressBar temp = mProgressList.get(postIndex);
								if(temp!=null){
									temp.setProgress(percent);
								}
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Keeps the page's current height so the strip does not shrink and the scroll position does
	 * not jump, and shows the page-number placeholder again at that size.
	 */
	private void recycleImage(int index) {
		int height = mImageList.get(index).getHeight();
		mImageList.get(index).setImageBitmap(null);
		
		if (index == mComicsCount) {//广告页
			// The ad returns to its unscaled logical size.
			FrameLayout.LayoutParams imageViewParam = new FrameLayout.LayoutParams(mAdViewWidth, mAdViewHeight);
			mImageList.get(index).setLayoutParams(imageViewParam);
		}else{
			FrameLayout.LayoutParams frameLayoutParam = new FrameLayout.LayoutParams(mActivity.getScreenWidth(), height);
			frameLayoutParam.gravity = Gravity.CENTER;
			mImageList.get(index).setLayoutParams(frameLayoutParam);

			// The placeholder is given the same size as the emptied image so that it covers the
			// page.
			LinearLayout lineLayout = mLineList.get(index);
			lineLayout.setLayoutParams(frameLayoutParam);
			lineLayout.setVisibility(View.VISIBLE);
		}
	}
	public int getCurrentIndex(){
		return mPageIndex;
	}
	public int getPageCount(){
		return mPageCount;
	}
}
