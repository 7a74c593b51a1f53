/*
 * Draws a red two-pixel outline over a page thumbnail, marking which fraction of the page is on
 * screen. onMatrixChanged turns the page's on-screen rectangle into that fraction and shows or
 * hides the view; onDraw scales the fraction to the view's size.
 */
package net.nornevo.reader.comicviewer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

import net.nornevo.reader.comicviewer.activities.Reader;

/**
 * 页面缩略图：放大或拖动页面时显示在右上角，用方框标出屏幕上当前可见的区域。
 */
public class ThumbImageView extends ImageView {

	private int mScreenWidth;
	private int mScreenHeight;
	/**可见区域占整张图片的比例(0-1)**/
	private RectF mVisible = new RectF(0, 0, 1, 1);
	private RectF mFrame = new RectF();
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ThumbImageView(Context context) {
		super(context);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2);
		mPaint.setColor(Color.RED);
		setVisibility(INVISIBLE);
	}

	/**
	 * Must run before onMatrixChanged, which measures the visible part against these sizes.
	 */
	public void initScreenSize(Reader activity) {
		mScreenWidth = activity.getScreenWidth();
		mScreenHeight = activity.getScreenHeight();
	}

	/**
	 * @param rect 页面图片在屏幕上的显示区域
	 */
	public void onMatrixChanged(RectF rect) {
		if (rect == null || rect.width() <= 0 || rect.height() <= 0) {
			return;
		}
		// Each edge is clamped to 0-1: on a 1080 px wide screen, a 2160 px wide page at left -540
		// gives 0.25 to 0.75.
		mVisible.set(Math.max(0, -rect.left / rect.width()), Math.max(0, -rect.top / rect.height()),
				Math.min(1, (mScreenWidth - rect.left) / rect.width()), Math.min(1, (mScreenHeight - rect.top) / rect.height()));
		// 整张图片都在屏幕内时不需要缩略图
		if (rect.width() > mScreenWidth || rect.height() > mScreenHeight) {
			setVisibility(VISIBLE);
		} else {
			setVisibility(INVISIBLE);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getDrawable() == null) {
			return;
		}
		float w = getWidth(), h = getHeight();
		// Fractions times the view size: at 200 px wide, 0.25 to 0.75 frames x 50 to 150.
		mFrame.set(mVisible.left * w, mVisible.top * h, mVisible.right * w, mVisible.bottom * h);
		canvas.drawRect(mFrame, mPaint);
	}
}
