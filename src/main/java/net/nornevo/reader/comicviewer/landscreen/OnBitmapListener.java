/*
 * Callback interface handing over a Bitmap together with an integer index.
 */
package net.nornevo.reader.comicviewer.landscreen;

import android.graphics.Bitmap;

public interface OnBitmapListener {
	void setBitmapResource(int index, Bitmap bitmap);
}
