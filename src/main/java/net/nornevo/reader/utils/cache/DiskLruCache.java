/*
 * open() checks the version file, then load() rebuilds mEntries from the folder. get() hands out a
 * Snapshot of open streams. edit() hands out an Editor, and its commit() or abort() ends in
 * completeEdit(), which renames or drops the temp files, recounts the entry's size and evicts.
 * mEntries, mSize and mEditing are shared by all of these and guarded by the cache's own monitor,
 * which the Editor reaches through its outer instance. Callers must close each Snapshot and end
 * each Editor, since an unfinished edit blocks further edits and the removal of its key.
 */
package net.nornevo.reader.utils.cache;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A size-bounded disk cache: each entry is valueCount files "key.0", "key.1"... in one folder,
 * evicted least recently used first once the total passes maxSize. Recency is kept in the files'
 * modification times (updated on every read), so the order survives restarts without a journal.
 * Values are written to "key.N.tmp" and only renamed into place on commit. Keys must be valid file
 * names (ImageCache passes hashes).
 */
public final class DiskLruCache {

	/**
	 * Written by open() and skipped by load(), so it never becomes an entry or counts toward
	 * mSize.
	 */
	private static final String VERSION_FILE = "cache.version";
	private static final String TMP_SUFFIX = ".tmp";

	private final File mDirectory;
	private final int mValueCount;
	private final long mMaxSize;
	/**
	 * Always the sum of the values in mEntries; every put and remove there adjusts it by the same
	 * amount.
	 */
	private long mSize = 0;
	/**
	 * Access order (third argument true) makes get and put move a key to the end, so iteration
	 * starts at the least recently used entry; each value is that entry's total size in bytes.
	 */
	private final LinkedHashMap<String, Long> mEntries = new LinkedHashMap<String, Long>(0, 0.75f, true);
	/**
	 * Keys with an open Editor: edit() refuses them, remove() leaves them and trimToSize() skips
	 * them.
	 */
	private final Set<String> mEditing = new HashSet<String>();

	private DiskLruCache(File directory, int valueCount, long maxSize) {
		mDirectory = directory;
		mValueCount = valueCount;
		mMaxSize = maxSize;
	}

	/**
	 * Opens the cache in directory, creating it if needed. A folder written with another appVersion
	 * or valueCount is emptied first.
	 */
	public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
		if (maxSize <= 0 || valueCount <= 0) {
			throw new IllegalArgumentException("maxSize and valueCount must be > 0");
		}
		directory.mkdirs();
		if (!directory.isDirectory()) {
			throw new IOException("cannot create " + directory);
		}
		// With appVersion 1 and valueCount 1 this is "1,1"; a missing file, or any other text in
		// it, clears the whole folder below.
		String version = appVersion + "," + valueCount;
		File versionFile = new File(directory, VERSION_FILE);
		if (!version.equals(readVersion(versionFile))) {
			File[] files = directory.listFiles();
			if (files != null) {
				for (File f : files) {
					f.delete();
				}
			}
			// Written only after the clearing, so the next open() with the same arguments finds a
			// match and keeps the files.
			OutputStream out = new FileOutputStream(versionFile);
			try {
				out.write(version.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		}
		DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
		cache.load();
		return cache;
	}

	private static String readVersion(File file) {
		if (!file.isFile()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				// Reads until the buffer is full or the stream ends; off is used below, so a short
				// read yields only the bytes actually read.
				byte[] data = new byte[(int) file.length()];
				int off = 0, len;
				while (off < data.length && (len = in.read(data, off, data.length - off)) != -1) {
					off += len;
				}
				return new String(data, 0, off, "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** Rebuilds the entry list from the folder, oldest first, dropping temp and incomplete entries. */
	private synchronized void load() {
		final Map<String, long[]> found = new HashMap<String, long[]>(); // count, size, newest time
		File[] files = mDirectory.listFiles();
		if (files != null) {
			for (File f : files) {
				String name = f.getName();
				if (name.equals(VERSION_FILE)) {
					continue;
				}
				// Splits at the last dot, so "abc.0" gives key "abc"; a name without a dot, or
				// starting with one (dot <= 0), is not an entry file and is deleted.
				int dot = name.lastIndexOf('.');
				if (name.endsWith(TMP_SUFFIX) || dot <= 0) {
					f.delete();
					continue;
				}
				String key = name.substring(0, dot);
				long[] info = found.get(key);
				if (info == null) {
					info = new long[3];
					found.put(key, info);
				}
				info[0]++;
				info[1] += f.length();
				info[2] = Math.max(info[2], f.lastModified());
			}
		}
		List<String> keys = new ArrayList<String>(found.keySet());
		// Ascending by newest modification time, so inserting in this order leaves mEntries oldest
		// first, the same order that access tracking keeps later.
		Collections.sort(keys, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				long ta = found.get(a)[2], tb = found.get(b)[2];
				return ta < tb ? -1 : (ta == tb ? 0 : 1);
			}
		});
		for (String key : keys) {
			long[] info = found.get(key);
			// An entry is kept only with exactly mValueCount files, all named by index; with
			// valueCount 1, a lone "k.3" has count 1 but no "k.0", so getCleanFiles() is null and
			// the files are deleted.
			if (info[0] == mValueCount && getCleanFiles(key) != null) {
				mEntries.put(key, info[1]);
				mSize += info[1];
			} else {
				deleteFiles(key);
			}
		}
		// A folder over maxSize, for instance after maxSize was lowered, is trimmed right away,
		// oldest first.
		trimToSize();
	}

	private File getCleanFile(String key, int index) {
		return new File(mDirectory, key + "." + index);
	}

	private File getDirtyFile(String key, int index) {
		return new File(mDirectory, key + "." + index + TMP_SUFFIX);
	}

	private File[] getCleanFiles(String key) {
		File[] files = new File[mValueCount];
		for (int i = 0; i < mValueCount; i++) {
			files[i] = getCleanFile(key, i);
			if (!files[i].isFile()) {
				return null;
			}
		}
		return files;
	}

	private void deleteFiles(String key) {
		for (int i = 0; i < mValueCount; i++) {
			getCleanFile(key, i).delete();
			getDirtyFile(key, i).delete();
		}
	}

	/** The entry's values, or null when there is none; marks the entry as most recently used. */
	public synchronized Snapshot get(String key) {
		// Besides the lookup, get() on the access-ordered map moves the key to the most recent
		// end.
		Long entrySize = mEntries.get(key);
		if (entrySize == null) {
			return null;
		}
		InputStream[] ins = new InputStream[mValueCount];
		long now = System.currentTimeMillis();
		try {
			for (int i = 0; i < mValueCount; i++) {
				File file = getCleanFile(key, i);
				ins[i] = new FileInputStream(file);
				// The new modification time carries this use over to the ordering that load()
				// rebuilds.
				file.setLastModified(now);
			}
		} catch (FileNotFoundException e) {
			// The files were removed behind the cache's back: forget the entry.
			for (InputStream in : ins) {
				closeQuietly(in);
			}
			mEntries.remove(key);
			mSize -= entrySize;
			return null;
		}
		// The caller owns the streams and must close the Snapshot.
		return new Snapshot(ins);
	}

	/** An editor for the entry, or null while another edit of it is in progress. */
	public synchronized Editor edit(String key) {
		// Set.add returns false when the key is already there, and that is what limits each key to
		// one Editor at a time.
		if (!mEditing.add(key)) {
			return null;
		}
		return new Editor(key);
	}

	public synchronized boolean remove(String key) {
		// An entry under edit can't be removed; false is returned and its files stay.
		if (mEditing.contains(key)) {
			return false;
		}
		Long entrySize = mEntries.remove(key);
		if (entrySize == null) {
			return false;
		}
		deleteFiles(key);
		mSize -= entrySize;
		return true;
	}

	private synchronized void completeEdit(String key, boolean success) {
		mEditing.remove(key);
		if (success) {
			for (int i = 0; i < mValueCount; i++) {
				File dirty = getDirtyFile(key, i);
				// Only indexes that were written are renamed, so an existing entry keeps its other
				// clean files unchanged.
				if (dirty.exists()) {
					File clean = getCleanFile(key, i);
					// Removing the old file first keeps renameTo() from meeting an existing
					// target.
					clean.delete();
					dirty.renameTo(clean);
				}
			}
		} else {
			for (int i = 0; i < mValueCount; i++) {
				getDirtyFile(key, i).delete();
			}
			// Abort leaves mEntries, mSize and the old clean files as they were.
			return;
		}
		// The old size is taken out and the size is recounted from the files, since a committed
		// value may have changed length.
		Long oldSize = mEntries.remove(key);
		if (oldSize != null) {
			mSize -= oldSize;
		}
		File[] files = getCleanFiles(key);
		// An existing entry left with a missing index is dropped as well; its old size was already
		// subtracted above.
		if (files == null) {
			// A new entry must get every value.
			deleteFiles(key);
			return;
		}
		long newSize = 0;
		for (File f : files) {
			newSize += f.length();
		}
		mEntries.put(key, newSize);
		mSize += newSize;
		// The new entry is now last in order and no longer in mEditing, so it is evicted only
		// after every older one.
		trimToSize();
	}

	/**
	 * Runs only with the monitor held, from load() and completeEdit(); it stops once mSize fits or
	 * the entries run out, so entries being edited can leave it above mMaxSize.
	 */
	private void trimToSize() {
		Iterator<Map.Entry<String, Long>> it = mEntries.entrySet().iterator();
		while (mSize > mMaxSize && it.hasNext()) {
			Map.Entry<String, Long> eldest = it.next();
			if (mEditing.contains(eldest.getKey())) {
				continue;
			}
			deleteFiles(eldest.getKey());
			mSize -= eldest.getValue();
			// Removing through the iterator keeps the loop valid while the map shrinks.
			it.remove();
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}

	/** Open streams on an entry's values, taken when it was read. */
	public static final class Snapshot implements Closeable {
		private final InputStream[] mIns;

		private Snapshot(InputStream[] ins) {
			mIns = ins;
		}

		/**
		 * index runs from 0 to valueCount-1; the stream is the one opened in get().
		 */
		public InputStream getInputStream(int index) {
			return mIns[index];
		}

		@Override
		public void close() {
			for (InputStream in : mIns) {
				closeQuietly(in);
			}
		}
	}

	/** Writes an entry's values; finish with commit() or abort(). */
	public final class Editor {
		private final String mKey;

		private Editor(String key) {
			mKey = key;
		}

		public OutputStream newOutputStream(int index) throws IOException {
			// Each call opens a new stream on "key.index.tmp", replacing an earlier write to that
			// index; the caller closes it before commit().
			return new FileOutputStream(getDirtyFile(mKey, index));
		}

		public void commit() {
			completeEdit(mKey, true);
		}

		public void abort() {
			completeEdit(mKey, false);
		}
	}
}
