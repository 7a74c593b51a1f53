/*
 * Draws a bar strokeWidth tall: first the full width in bgColor, then a front-color rectangle from
 * the left edge, curProgress / maxProgress of the width long. Stroke width and both colors come
 * from the line_progress_bar XML attributes. setProgressNotInUiThread changes the progress and
 * color and then requests a redraw with postInvalidate, which schedules it on the UI thread from
 * any thread.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import net.nornevo.reader.R;

/**
 * 自定义进度条
 */
public class LineProgressBar extends View {
	/**
	 * 进度条宽度
	 */
	private float strokeWidth = 20;
	/**
	 * 前景进度条颜色
	 */
	private int frontColor = Color.BLACK;
	/**
	 * 进度条背景色
	 */
	private int bgColor = Color.WHITE;
	/**
	 * 进度的最大值
	 */
	private int maxProgress = 100;
	/**
	 * 当前进度值
	 */
	private int curProgress = 30;
	
	private Paint paint;
	private RectF rectF;
	
	public LineProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.line_progress_bar);
		strokeWidth = ta.getDimension(R.styleable.line_progress_bar_stroke_width, 20);
		frontColor = ta.getColor(R.styleable.line_progress_bar_front_color, Color.BLACK);
		bgColor = ta.getColor(R.styleable.line_progress_bar_bg_color, Color.WHITE);
		// The TypedArray is recycled only after all three values have been read from it.
		ta.recycle();
		
		paint = new Paint();
		paint.setAntiAlias(true);		//锯齿不显示
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		rectF = new RectF();
		rectF.left = 0;
		rectF.top = 0;
		// The top and bottom stay fixed; onDraw changes only the right edge.
		rectF.bottom = strokeWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int width = getWidth();
		
		rectF.right = width;
		paint.setColor(bgColor);
		canvas.drawRect(rectF, paint);
		
		// The multiplication comes first in integer math, so 30 × 300 / 100 gives 90 px; dividing
		// first would give 30 / 100 = 0.
		rectF.right = curProgress * width / maxProgress;
		paint.setColor(frontColor);
		canvas.drawRect(rectF, paint);
	}
	
	public void setProgressNotInUiThread(int progress) {
		// This overload keeps the current front color.
		setProgressNotInUiThread(progress, frontColor);
	}
	
	public void setProgressNotInUiThread(int progress, int color) {
		curProgress = progress;
		frontColor = color;
		postInvalidate();
	}
}
