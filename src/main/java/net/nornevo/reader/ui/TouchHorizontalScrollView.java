package net.nornevo.reader.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * 横屏阅读时嵌在纵向LandScape中的横向滚动层。触屏事件照常分发给子视图，自身不消费分发来的事件，
 * 因此事件回到外层的LandScape，由它把每个事件直接交给onTouchEvent，横向与纵向滚动同时进行。
 */
public class TouchHorizontalScrollView extends HorizontalScrollView {

	private boolean mDispatching = false;

	public TouchHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mDispatching = true;
		try {
			return super.dispatchTouchEvent(ev);
		} finally {
			mDispatching = false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDispatching) {
			return false;
		}
		return super.onTouchEvent(ev);
	}
}
