/*
 * Adapts an ImageCache to Volley's ImageLoader.ImageCache. putBitmap wraps bitmaps in drawables,
 * and getBitmap unwraps them, returning null for an empty key, a cache miss or a recycled bitmap
 * so that Volley treats each as a miss. remove and putToDiskLrucache pass straight through to the
 * wrapped cache.
 */
package net.nornevo.reader.utils.cache;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.android.volley.toolbox.ImageLoader;

import net.nornevo.reader.utils.ComicUtil;

public class BitmapCacheForVolley implements ImageLoader.ImageCache {

	private ImageCache mImageCache;
	
	public BitmapCacheForVolley(){
		mImageCache = new ImageCache();
	}

	@Override
	public Bitmap getBitmap(String key) {
		Bitmap bitmap = null;
		if (TextUtils.isEmpty(key)) {
			return bitmap;
		}
		BitmapDrawable drawable = mImageCache.getBitmapFromCache(key);
		if (drawable == null) {
			return bitmap;
		}
		bitmap = drawable.getBitmap();
		// A recycled bitmap cannot be drawn, so it is reported as absent.
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = null;
		}
		return bitmap;
	}

	@Override
	public void putBitmap(String key, Bitmap bitmap) {
		// Null bitmaps and empty keys are ignored instead of being stored.
		if (bitmap == null || ComicUtil.isEmpty(key)) {
			return;
		}

		BitmapDrawable drawable = null;
        if (Utils.hasHoneycomb()) {
            drawable = new BitmapDrawable(null, bitmap);
        } else {
        	/*
             * 在Android 2.3 (Gingerbread)及其以下，Bitmap数据是存储在Native内存的，它和Bitmap本身不同，
             * 它是不能预测被回收的时机，所以这可能导致应用程序超出其内存限制和崩溃。
             */
            drawable = new RecyclingBitmapDrawable(null, bitmap);
        }
		mImageCache.put(key, drawable);
	}

	public void remove(String key) {
		if (!ComicUtil.isEmpty(key)) {
			mImageCache.remove(key);
		}
	}
	
	public void putToDiskLrucache(String key, Bitmap bitmap) {
		if (bitmap == null || ComicUtil.isEmpty(key)) {
			return;
		}
		// Passes the raw bitmap to the wrapped cache's disk store without wrapping it in a
		// drawable.
		mImageCache.putToDisk(key, bitmap);
	}

}
