package net.nornevo.reader.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Finds the removable SD card.
 */
public class StorageUtil {

	/**
	 * Root of the first mounted secondary (removable) storage volume, or null when there is none.
	 */
	public static String getSDcardPath(Context context) {
		File[] dirs = context.getExternalFilesDirs(null);
		for (int i = 1; i < dirs.length; i++) {
			if (dirs[i] == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[i]))) {
				continue;
			}
			String path = dirs[i].getAbsolutePath();
			int index = path.indexOf("/Android/data/");
			return index > 0 ? path.substring(0, index) : path;
		}
		return null;
	}
}
