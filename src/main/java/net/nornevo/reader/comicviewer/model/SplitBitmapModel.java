/*
 * Owns up to three bitmaps for one page and frees them together in recycle.
 */
package net.nornevo.reader.comicviewer.model;

import android.graphics.Bitmap;

/**
 * 一页漫画的位图：原图，以及分割模式下切出的左右两半。
 */
public class SplitBitmapModel {

	/**原图，切出两半后可能已被回收并置空**/
	public Bitmap mResBitmap;
	public Bitmap mLeftBitmap;
	public Bitmap mRightBitmap;

	/**半边宽高比在0.6-0.8之间，自动分割模式下需要分割**/
	public boolean mAutoSplit;

	public void recycle() {
		recycle(mResBitmap);
		recycle(mLeftBitmap);
		recycle(mRightBitmap);
		mResBitmap = null;
		mLeftBitmap = null;
		mRightBitmap = null;
	}

	private void recycle(Bitmap bitmap) {
		// Skipping nulls and already recycled bitmaps lets recycle run more than once; each run
		// clears all three fields.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
