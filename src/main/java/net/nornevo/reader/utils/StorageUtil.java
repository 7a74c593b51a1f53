/*
 * Walks the StorageManager's volumes in the order it lists them and returns the absolute path of
 * the first one that is removable, mounted and has a directory; built-in or unmounted volumes are
 * passed over.
 */
package net.nornevo.reader.utils;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

/**
 * Finds the removable SD card.
 */
public class StorageUtil {

	/**
	 * Root of the first mounted removable storage volume, or null when there is none.
	 */
	public static String getSDcardPath(Context context) {
		StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		for (StorageVolume volume : manager.getStorageVolumes()) {
			// Checking getDirectory() for null here lets the next line call getAbsolutePath() on
			// it.
			if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState()) && volume.getDirectory() != null) {
				return volume.getDirectory().getAbsolutePath();
			}
		}
		return null;
	}
}
