/*
 * Counts the caches that hold the drawable: each put adds one and each removal from the memory
 * cache takes one away. Once the count is back to zero after at least one put, the bitmap is
 * recycled.
 */
package net.nornevo.reader.utils.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable whose bitmap is recycled once the memory cache drops it (used where bitmap
 * pixels live in native memory, before Honeycomb).
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

	private int mCacheRefCount = 0;
	private boolean mHasBeenCached = false;

	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	public synchronized void setIsCached(boolean isCached) {
		if (isCached) {
			mCacheRefCount++;
			mHasBeenCached = true;
		} else {
			mCacheRefCount--;
		}
		Bitmap bitmap = getBitmap();
		// mHasBeenCached keeps a drawable that was never cached from being recycled by a stray
		// removal.
		if (mCacheRefCount <= 0 && mHasBeenCached && bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
