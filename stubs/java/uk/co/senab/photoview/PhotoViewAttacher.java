/*
 * Stand-in for uk.co.senab.photoview.PhotoViewAttacher (PhotoView library, modified copy, not
 * served in this form): the listener types that PhotoView reports through.
 */
package uk.co.senab.photoview;

import android.graphics.RectF;
import android.view.View;

public final class PhotoViewAttacher {

	public interface OnViewTapListener {
		void onViewTap(View view, float x, float y);
	}

	/** The finger that touched the view has lifted. */
	public interface OnViewUpListener {
		void onViewUp(View v);
	}

	/** displayRect: where the image now shows, in view coordinates. */
	public interface OnMatrixChangedListener {
		void onMatrixChanged(RectF displayRect);
	}

	/** The user changed the zoom. */
	public interface ScaleChangedListener {
		void onScaleChanged(float scale);
	}

	private PhotoViewAttacher() {
	}
}
