// Stand-in for net.kervala.comicsreader.RarFile: decodes an image entry of a rar archive through the served junrar 0.7.
package net.kervala.comicsreader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class RarFile {
	private final File mFile;

	public RarFile(String path) throws IOException {
		mFile = new File(path);
		if (!mFile.isFile()) {
			throw new FileNotFoundException(path);
		}
	}

	/** Decodes the entry named as RarFileParser lists it, sampled down while it stays at least reqWidth x reqHeight. */
	public Bitmap getBitmap(String name, int reqWidth, int reqHeight) {
		Archive archive = null;
		try {
			archive = new Archive(mFile);
			for (FileHeader h : archive.getFileHeaders()) {
				if (!h.isDirectory() && name.equals(h.isUnicode() ? h.getFileNameW() : h.getFileNameString())) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					archive.extractFile(h, out);
					byte[] data = out.toByteArray();
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(data, 0, data.length, o);
					o.inJustDecodeBounds = false;
					o.inSampleSize = 1;
					while (o.outWidth / (o.inSampleSize * 2) >= reqWidth && o.outHeight / (o.inSampleSize * 2) >= reqHeight) {
						o.inSampleSize *= 2;
					}
					return BitmapFactory.decodeByteArray(data, 0, data.length, o);
				}
			}
		} catch (RarException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (archive != null) {
				try {
					archive.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
