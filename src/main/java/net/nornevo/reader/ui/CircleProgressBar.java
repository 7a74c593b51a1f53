package net.nornevo.reader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * 圆环进度条：底色圆环上按百分比画出填充色的圆弧。
 */
public class CircleProgressBar extends View {

	private Paint mBgPaint;
	private Paint mFillPaint;
	private RectF mOval = new RectF();
	private int mProgress;

	public CircleProgressBar(Context context, int bgColor, int fillColor, int fillWidth) {
		super(context);
		mBgPaint = newPaint(bgColor, fillWidth);
		mFillPaint = newPaint(fillColor, fillWidth);
	}

	private Paint newPaint(int color, int width) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		paint.setColor(color);
		return paint;
	}

	/**
	 * @param progress 百分比，0-100
	 */
	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float half = mBgPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth(), getHeight());
		mOval.set((getWidth() - size) / 2 + half, (getHeight() - size) / 2 + half,
				(getWidth() + size) / 2 - half, (getHeight() + size) / 2 - half);
		canvas.drawArc(mOval, 0, 360, false, mBgPaint);
		canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mFillPaint);
	}
}
