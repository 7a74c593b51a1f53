/*
 * getBitmapFromCache() tries the memory LRU first, then decodes the entry from disk, wraps it and
 * puts it back in memory. putToDisk() writes a JPEG only when the hashed key has no disk entry
 * yet, and remove() drops both levels. All disk access runs inside mDiskCacheLock, which also
 * guards the lazy open, so two threads never open the cache twice or interleave an edit.
 */
package net.nornevo.reader.utils.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.nornevo.reader.utils.DigestUtil;
import net.nornevo.reader.utils.FileUtil;

/**
 * Two-level bitmap cache: a memory LRU of an eighth of the heap, and a 50 MB DiskLruCache in
 * FileUtil.getCacheDir() (opened on first use) holding JPEG copies of reader pages. A memory miss
 * is looked up on disk, and a disk hit is kept in memory again.
 */
public class ImageCache {

	private static final long DISK_CACHE_SIZE = 50 * 1024 * 1024L;
	private static final int DISK_CACHE_INDEX = 0;

	private LruCache<String, BitmapDrawable> mMemoryCache;
	private DiskLruCache mDiskLruCache;
	private final Object mDiskCacheLock = new Object();

	public ImageCache() {
		// The budget is in kilobytes to match sizeOf(): a 256 MB heap gives 268435456 / 1024 / 8 =
		// 32768 KB.
		int memCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		mMemoryCache = new LruCache<String, BitmapDrawable>(memCacheSize) {
			@Override
			protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
				// Each removal or replacement tells a RecyclingBitmapDrawable that the memory
				// cache let go of it, which may recycle its bitmap.
				if (oldValue instanceof RecyclingBitmapDrawable) {
					((RecyclingBitmapDrawable) oldValue).setIsCached(false);
				}
			}

			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				Bitmap bitmap = value.getBitmap();
				// A recycled or missing bitmap still counts 1 KB, and so does anything under 1 KB,
				// so every entry takes part in the budget.
				return (bitmap == null || bitmap.isRecycled()) ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	private DiskLruCache getDiskCache() {
		if (mDiskLruCache == null) {
			try {
				mDiskLruCache = DiskLruCache.open(FileUtil.getCacheDir(), 1, 1, DISK_CACHE_SIZE);
			} catch (IOException e) {
				// mDiskLruCache stays null, the disk calls return early, and the next call tries
				// to open the cache again.
				e.printStackTrace();
			}
		}
		return mDiskLruCache;
	}

	private static String hashKeyForDisk(String key) {
		// Disk keys must be valid file names, so the key goes through DigestUtil.getSHA1 first.
		return DigestUtil.getSHA1(key);
	}

	public BitmapDrawable getBitmapFromCache(String key) {
		BitmapDrawable drawable = mMemoryCache.get(key);
		if (drawable != null) {
			return drawable;
		}
		Bitmap bitmap = getBitmapFromDiskCache(key);
		if (bitmap == null) {
			return null;
		}
		// Before Honeycomb the drawable is a RecyclingBitmapDrawable, so its removal from memory
		// can recycle it; from Honeycomb on, a plain BitmapDrawable is used.
		drawable = Utils.hasHoneycomb() ? new BitmapDrawable(null, bitmap) : new RecyclingBitmapDrawable(null, bitmap);
		put(key, drawable);
		return drawable;
	}

	private Bitmap getBitmapFromDiskCache(String key) {
		synchronized (mDiskCacheLock) {
			DiskLruCache cache = getDiskCache();
			if (cache == null) {
				return null;
			}
			DiskLruCache.Snapshot snapshot = cache.get(hashKeyForDisk(key));
			if (snapshot == null) {
				return null;
			}
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 takes two bytes per pixel instead of four and has no alpha, which JPEG
				// data lacks anyway.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				return BitmapFactory.decodeStream(snapshot.getInputStream(DISK_CACHE_INDEX), null, options);
			} finally {
				snapshot.close();
			}
		}
	}

	/** Memory cache only. */
	public void put(String key, BitmapDrawable drawable) {
		if (drawable instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable) drawable).setIsCached(true);
		}
		mMemoryCache.put(key, drawable);
	}

	/** Disk cache only; an entry already on disk is kept as it is. */
	public void putToDisk(String key, Bitmap bitmap) {
		synchronized (mDiskCacheLock) {
			DiskLruCache cache = getDiskCache();
			if (cache == null) {
				return;
			}
			String diskKey = hashKeyForDisk(key);
			// An existing entry is left as it is; the lookup only marks it recent, and its streams
			// are closed at once.
			DiskLruCache.Snapshot snapshot = cache.get(diskKey);
			if (snapshot != null) {
				snapshot.close();
				return;
			}
			DiskLruCache.Editor editor = cache.edit(diskKey);
			// This is null while another edit of this key is open; the bitmap is then not written.
			if (editor == null) {
				return;
			}
			OutputStream out = null;
			boolean ok = false;
			try {
				out = editor.newOutputStream(DISK_CACHE_INDEX);
				ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				// Cleared so that the finally block closes the stream only when compress() or
				// close() threw.
				out = null;
			} catch (Exception e) {
				// e.g. the bitmap was recycled meanwhile
				e.printStackTrace();
				ok = false;
			} finally {
				net.nornevo.reader.cache.Utils.close(out);
				// Commits only when compress() reported success; otherwise the temp file is
				// dropped and any earlier entry stays.
				if (ok) {
					editor.commit();
				} else {
					editor.abort();
				}
			}
		}
	}

	public void remove(String key) {
		// Removal from memory runs outside the lock, since LruCache does its own locking.
		mMemoryCache.remove(key);
		synchronized (mDiskCacheLock) {
			DiskLruCache cache = getDiskCache();
			if (cache != null) {
				cache.remove(hashKeyForDisk(key));
			}
		}
	}

	public static long getUsableSpace(File path) {
		// Bytes available to this app on the path's volume.
		return path.getUsableSpace();
	}
}
