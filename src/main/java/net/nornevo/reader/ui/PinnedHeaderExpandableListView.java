package net.nornevo.reader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that keeps the header of the first visible group pinned at the top. The
 * next group's header pushes it up as it arrives; tapping it clicks that group.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

	public interface OnHeaderUpdateListener {
		View getPinnedHeader();

		void updatePinnedHeader(View headerView, int firstVisibleGroupPos);
	}

	private View mHeaderView;
	private int mHeaderWidth;
	private int mHeaderHeight;
	private boolean mHeaderTouched;
	private OnScrollListener mScrollListener;
	private OnHeaderUpdateListener mHeaderUpdateListener;

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
	}

	/**
	 * The list listens to its own scrolling; l is called after it.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	public void setOnHeaderUpdateListener(OnHeaderUpdateListener listener) {
		mHeaderUpdateListener = listener;
		mHeaderView = listener == null ? null : listener.getPinnedHeader();
		requestLayout();
		postInvalidate();
	}

	private int getFirstVisibleGroup() {
		return getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderWidth = mHeaderView.getMeasuredWidth();
			mHeaderHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		refreshHeader();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderView != null && getFirstVisibleGroup() >= 0) {
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mHeaderView != null) {
			int group = getFirstVisibleGroup();
			boolean inHeader = group >= 0 && ev.getY() >= mHeaderView.getTop() && ev.getY() <= mHeaderView.getBottom();
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				mHeaderTouched = inHeader;
			}
			if (mHeaderTouched) {
				if (ev.getAction() == MotionEvent.ACTION_UP && inHeader) {
					performItemClick(mHeaderView, getFlatListPosition(getPackedPositionForGroup(group)),
							getExpandableListAdapter().getGroupId(group));
				}
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Lays the header out at the top, pushed up by the next group's row when that row reaches it,
	 * and lets the listener fill it for the first visible group.
	 */
	protected void refreshHeader() {
		if (mHeaderView == null) {
			return;
		}
		int firstGroup = getFirstVisibleGroup();
		if (firstGroup < 0) {
			return;
		}
		if (mHeaderUpdateListener != null) {
			mHeaderUpdateListener.updatePinnedHeader(mHeaderView, firstGroup);
		}
		int offset = 0;
		View second = getChildAt(1);
		if (second != null && getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition() + 1)) == firstGroup + 1
				&& second.getTop() < mHeaderHeight) {
			offset = second.getTop() - mHeaderHeight;
		}
		mHeaderView.layout(0, offset, mHeaderWidth, mHeaderHeight + offset);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (totalItemCount > 0) {
			refreshHeader();
			invalidate();
		}
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
