package net.nornevo.reader.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.ImageAgent;
import net.nornevo.reader.cache.Utils;

/**
 * File helpers. The app's folders live under its external cache and files folders, or the internal
 * ones when there is no external storage.
 */
public class FileUtil {

	private static File getCacheBase() {
		Context ctx = ComicKongApp.getApp();
		File dir = ctx.getExternalCacheDir();
		return dir != null ? dir : ctx.getCacheDir();
	}

	private static File getFilesBase() {
		Context ctx = ComicKongApp.getApp();
		File dir = ctx.getExternalFilesDir(null);
		return dir != null ? dir : ctx.getFilesDir();
	}

	private static File makeDir(File dir) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** Disk cache of images (ImageCache). */
	public static File getCacheDir() {
		return makeDir(new File(getCacheBase(), "image"));
	}

	/** Where archives are unpacked for reading. */
	public static File getTempDir() {
		return makeDir(new File(getCacheBase(), "temp"));
	}

	/** Downloaded ad payload files. */
	public static File getDownloadDir() {
		return makeDir(new File(getFilesBase(), "download"));
	}

	public static File getDefaultCoverFile() {
		return new File(makeDir(new File(getFilesBase(), "cover")), "cover_default.png");
	}

	/** Empties the image cache and the unpack folder; the folders themselves stay. */
	public static void clearCache() {
		deleteContents(getCacheDir());
		deleteContents(getTempDir());
	}

	/** Empties Volley's response cache. */
	public static void clearDiskBasedCache() {
		ComicKongApp.getApp().getRequestQueue().getCache().clear();
	}

	/** Size of the image cache, the unpack folder and Volley's cache in MB, e.g. "12.35". */
	public static String getCacheSize() {
		long size = getSize(getCacheDir()) + getSize(getTempDir())
				+ getSize(new File(ComicKongApp.getApp().getCacheDir(), "volley"));
		return String.format(java.util.Locale.US, "%.2f", size / (1024f * 1024f));
	}

	private static long getSize(File file) {
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getSize(f);
			}
		}
		return size;
	}

	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
	}

	/** Deletes a file, or a folder with everything in it. */
	public static void delete(File file) {
		if (file.isDirectory()) {
			deleteContents(file);
		}
		file.delete();
	}

	public static String getStringFromRawResource(Context context, int resId) {
		InputStream in = null;
		try {
			in = context.getResources().openRawResource(resId);
			return new String(readAll(in), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			Utils.close(in);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[Consts.BUFFER_SIZE];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

	public static void copyFile(String srcPath, String dstPath) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(srcPath);
			out = new FileOutputStream(dstPath);
			copy(in, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Utils.close(in, out);
		}
	}

	/** Copies everything in srcPath, sub-folders included, into dstPath. */
	public static void copyFolder(String srcPath, String dstPath) {
		File dst = makeDir(new File(dstPath));
		File[] files = new File(srcPath).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			File target = new File(dst, f.getName());
			if (f.isDirectory()) {
				copyFolder(f.getAbsolutePath(), target.getAbsolutePath());
			} else {
				copyFile(f.getAbsolutePath(), target.getAbsolutePath());
			}
		}
	}

	public static void saveStringToFile(String content, String filePath) {
		File file = new File(filePath);
		if (file.getParentFile() != null) {
			makeDir(file.getParentFile());
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Utils.close(out);
		}
	}

	/** Writes the bitmap as PNG, making the parent folder if needed. */
	public static void saveBitmap2File(Bitmap bitmap, File file) {
		if (file.getParentFile() != null) {
			makeDir(file.getParentFile());
		}
		try {
			ImageAgent.saveMyBitmap(bitmap, file.getPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Bitmap decodeFileToBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Decodes with the largest power-of-two subsampling that still leaves the image at least
	 * minWidth x minHeight (or at full size when it is smaller than that).
	 */
	public static Bitmap decodeFileToBitmap(String path, int minWidth, int minHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= minWidth
				&& options.outHeight / (sampleSize * 2) >= minHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap getBitmapFromZip(File zipFile, String entryName) {
		byte[] data = readZipEntry(zipFile, entryName);
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static String getTextFileFromZip(File zipFile, String entryName) {
		byte[] data = readZipEntry(zipFile, entryName);
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	/** The entry's bytes, or null when the zip cannot be read or has no such entry. */
	private static byte[] readZipEntry(File zipFile, String entryName) {
		ZipFile zip = null;
		InputStream in = null;
		try {
			zip = new ZipFile(zipFile);
			ZipEntry entry = zip.getEntry(entryName);
			if (entry == null) {
				return null;
			}
			in = zip.getInputStream(entry);
			return readAll(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			Utils.close(in, zip);
		}
	}
}
