/*
 * Draws its own text in a fixed reddish color and does not call super.onDraw, so TextView's normal
 * text is not drawn. The text is split into lines that fit the width minus one line height, and
 * each line's characters are reversed. Only setText(String) updates txt, which onDraw reads. After
 * drawing, onDraw sets the view's height to the total height of the lines.
 */
package net.nornevo.reader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 按宽度自动换行并逐行反向绘制的TextView
 */
public class AutoSplitTextView extends TextView {
	private Paint mPaint;
	private String txt = "";

	public AutoSplitTextView(Context context) {
		super(context);
		init();
	}

	public AutoSplitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoSplitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPaint = new Paint();
		// The text size is copied once here, so later size changes on the TextView do not reach
		// mPaint.
		mPaint.setTextSize(this.getTextSize());
		mPaint.setColor(0xffe86951);
	}

	public void setText(String msg) {
		txt = msg;
		// The cast selects TextView's setText(CharSequence) rather than this method, which
		// prevents endless recursion.
		setText((CharSequence) msg);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		float x = 0;
		// y starts at one line height so that the first baseline sits below the top; the same
		// value is taken off the width given to autoSplit.
		float y = fm.descent - fm.ascent;

		String[] lines = autoSplit(txt, mPaint, getWidth() - y);
		for (String line : lines) {
			if (!TextUtils.isEmpty(line)) {
				try {
					// Each line is drawn reversed, so "abc" appears as "cba".
					canvas.drawText(new StringBuffer(line).reverse().toString(), x, y, mPaint);
					y += (fm.leading + (fm.descent - fm.ascent));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// For example, three lines of height 20 with 0 leading leave y = 20 + 3 × 20 = 80.
		this.setHeight((int) y);
	}

	// 按指定宽度对字符串分行
	private String[] autoSplit(String content, Paint p, float width) {
		int length = content.length();
		float textWidth = p.measureText(content);
		if (textWidth <= width) {
			return new String[] { content };
		}

		int start = 0, end = 1, i = 0;
		// The array size is the measured width over the line width, rounded up, so 250 / 100 gives
		// 3.
		int lines = (int) Math.ceil(textWidth / width);
		String[] lineTexts = new String[lines];

		// end grows by one character at a time; once [start, end) is wider than width, that span,
		// including the character that overflowed, becomes a line and start moves to end.
		while (start < length) {
			if (p.measureText(content, start, end) > width) {
				lineTexts[i++] = (String) content.subSequence(start, end);
				start = end;
			}
			// At the end of the content the rest becomes the last line, padded with spaces to at
			// least width; after reversal the padding is drawn on the left.
			if (end == length) {
				lineTexts[i] = (String) content.subSequence(start, end);
				// 最后一行用空格补齐到指定宽度
				while (p.measureText(lineTexts[i], 0, lineTexts[i].length()) < width) {
					lineTexts[i] = lineTexts[i] + " ";
				}
				break;
			}
			end += 1;
		}
		return lineTexts;

	}

}
