/*
 * Paints a solid color over a page image after drawing it, and in ad mode hands touch-down
 * positions to an AdDataParsser to decide whether an ad link was hit.
 */
package net.nornevo.reader.comicviewer.landscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 横屏阅读的页面图片：在图片上叠加遮罩色；作为广告页时处理广告区域的点击。
 */
public class ShaderImageView extends ImageView {

	/**
	 * Zero is fully transparent, so until setShadeColor is called the overlay changes nothing.
	 */
	private int mShadeColor = 0;
	private float mScaleRate = 1.0f;
	private boolean mIsAd = false;
	private AdDataParsser mAdDataParsser;

	public ShaderImageView(Context context) {
		super(context);
	}

	public void setShadeColor(int color) {
		mShadeColor = color;
		invalidate();
	}

	/**
	 * @param rate 横屏缩放后的图片宽度与屏幕宽度之比
	 */
	public void setScaleRate(float rate) {
		// No redraw is needed: the rate is only read when a touch is handled.
		mScaleRate = rate;
	}

	public void setAdParameter(boolean isAd, AdDataParsser parser) {
		mIsAd = isAd;
		mAdDataParsser = parser;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(mShadeColor);
	}

	/**
	 * 广告页按下时，若落在广告的跳转区域内则打开并消费该事件；否则不消费，滚动照常进行。
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mIsAd && mAdDataParsser != null && event.getAction() == MotionEvent.ACTION_DOWN) {
			// 视图坐标先换回广告设计尺寸下的坐标，再按横屏缩放比例比较
			float[] scales = mAdDataParsser.getWidthAndHeightScale();
			if (mAdDataParsser.handleAdClick((int) (event.getX() / scales[0]), (int) (event.getY() / scales[1]), getContext(), mScaleRate)) {
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
