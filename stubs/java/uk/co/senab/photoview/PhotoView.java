/*
 * Stand-in for uk.co.senab.photoview.PhotoView (PhotoView library, modified copy, not served in this
 * form): an ImageView fitting its image to the view, zoomed by pinch or double tap, the zoomed image
 * dragged, with tap, lift, matrix and scale callbacks and a shade colour drawn over it.
 */
package uk.co.senab.photoview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final RectF mRect = new RectF();
	private final float[] mValues = new float[9];
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	private float mMinScale = 1f, mMidScale = 1.75f, mMaxScale = 3f;
	private int mShadeColor;
	private float mLastX, mLastY;
	private int mLastPointers;
	private PhotoViewAttacher.OnViewTapListener mOnViewTapListener;
	private PhotoViewAttacher.OnViewUpListener mOnViewUpListener;
	private PhotoViewAttacher.OnMatrixChangedListener mOnMatrixChangedListener;
	private PhotoViewAttacher.ScaleChangedListener mScaleChangedListener;

	public PhotoView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				// A pinch is clamped to the minimum–maximum range as it happens; the library's
				// PhotoViewAttacher lets a pinch go below the minimum and animates the image back
				// to it after the gesture.
				float target = Math.max(mMinScale, Math.min(mMaxScale, scale * detector.getScaleFactor()));
				zoom(target / scale, detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mOnViewTapListener != null) {
					mOnViewTapListener.onViewTap(PhotoView.this, e.getX(), e.getY());
				}
				return true;
			}

			// Cycles minimum -> medium -> maximum -> minimum.
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float scale = getScale();
				float target = scale < mMidScale - 0.01f ? mMidScale : scale < mMaxScale - 0.01f ? mMaxScale : mMinScale;
				// The new scale is applied at once; the library animates a double-tap zoom from
				// the current scale to the target.
				zoom(target / scale, e.getX(), e.getY());
				return true;
			}
		});
	}

	public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
		mOnViewTapListener = listener;
	}

	public void setmOnViewUpListener(PhotoViewAttacher.OnViewUpListener listener) {
		mOnViewUpListener = listener;
	}

	public void setOnMatrixChangeListener(PhotoViewAttacher.OnMatrixChangedListener listener) {
		mOnMatrixChangedListener = listener;
	}

	public void setOnScaleChangedListener(PhotoViewAttacher.ScaleChangedListener listener) {
		mScaleChangedListener = listener;
	}

	public void setShadeColor(int color) {
		mShadeColor = color;
		invalidate();
	}

	public void setMediumScale(float scale) {
		mMidScale = scale;
	}

	public void setMaximumScale(float scale) {
		mMaxScale = scale;
	}

	/** Zoom relative to the image fitted in the view (1 = fitted). */
	public float getScale() {
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	/** Zooms about the view's centre. */
	public void setScale(float scale) {
		float f = scale / getScale();
		mSuppMatrix.postScale(f, f, getWidth() / 2f, getHeight() / 2f);
		applyMatrix();
	}

	public void moveToTopLeft() {
		RectF r = displayRect();
		if (r != null) {
			mSuppMatrix.postTranslate(-r.left, -r.top);
			applyMatrix();
		}
	}

	/** Aligns the image's right edge with the right of the activity's screen. */
	public void moveToTopRight(Activity activity) {
		RectF r = displayRect();
		if (r != null) {
			mSuppMatrix.postTranslate(activity.getWindowManager().getDefaultDisplay().getWidth() - r.right, -r.top);
			applyMatrix();
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetMatrix();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		resetMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateBaseMatrix();
		applyMatrix();
	}

	private void resetMatrix() {
		mSuppMatrix.reset();
		updateBaseMatrix();
		applyMatrix();
	}

	private void updateBaseMatrix() {
		mBaseMatrix.reset();
		Drawable d = getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0) {
			mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
	}

	/** Where the image shows in view coordinates; null without an image of known size. */
	private RectF displayRect() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return null;
		}
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mDrawMatrix.mapRect(mRect);
		return mRect;
	}

	private void zoom(float factor, float x, float y) {
		mSuppMatrix.postScale(factor, factor, x, y);
		// Reported before the matrix listener runs, so that one sees the scale the listeners settled.
		if (mScaleChangedListener != null) {
			mScaleChangedListener.onScaleChanged(getScale());
		}
		applyMatrix();
	}

	// Keeps the image inside the view: centred on an axis where it is smaller, else edge to edge.
	private void applyMatrix() {
		RectF r = displayRect();
		if (r != null) {
			float w = getWidth(), h = getHeight();
			float dx = r.width() <= w ? (w - r.width()) / 2 - r.left : r.left > 0 ? -r.left : r.right < w ? w - r.right : 0;
			float dy = r.height() <= h ? (h - r.height()) / 2 - r.top : r.top > 0 ? -r.top : r.bottom < h ? h - r.bottom : 0;
			mSuppMatrix.postTranslate(dx, dy);
			r = displayRect();
		}
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		setImageMatrix(mDrawMatrix);
		if (r != null && mOnMatrixChangedListener != null) {
			mOnMatrixChangedListener.onMatrixChanged(new RectF(r));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mScaleDetector.onTouchEvent(ev);
		mGestureDetector.onTouchEvent(ev);
		int n = ev.getPointerCount();
		float x = 0, y = 0;
		for (int i = 0; i < n; i++) {
			x += ev.getX(i);
			y += ev.getY(i);
		}
		x /= n;
		y /= n;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (n == mLastPointers && !mScaleDetector.isInProgress()) {
				float dx = x - mLastX, dy = y - mLastY;
				RectF r = displayRect();
				float left = r == null ? 0 : r.left;
				mSuppMatrix.postTranslate(dx, dy);
				applyMatrix();
				r = displayRect();
				// At a side edge a sideways drag goes to the parent (the pager turns the page).
				if ((r == null || Math.abs(r.left - left) + 0.5f < Math.abs(dx)) && Math.abs(dx) >= Math.abs(dy)) {
					getParent().requestDisallowInterceptTouchEvent(false);
				}
			}
			break;
		// Lifting the finger after a drag stops the image where it is; the library flings a zoomed
		// image on with the drag's velocity.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mOnViewUpListener != null) {
				mOnViewUpListener.onViewUp(this);
			}
			break;
		}
		mLastX = x;
		mLastY = y;
		mLastPointers = n;
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mShadeColor != 0) {
			canvas.drawColor(mShadeColor);
		}
	}
}
