package net.nornevo.reader.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.nornevo.reader.cache.Utils;

/**
 * Downloads one URL into a file (ad payloads). A file already there is kept; the data goes to
 * file.tmp first and is renamed only when complete, so a partial file never counts as present.
 */
public class DownloadTask implements Runnable {

	private static final String TAG = "DownloadTask";
	private String mUrl;
	private File mFile;

	public DownloadTask(String url, File file) {
		mUrl = url;
		mFile = file;
	}

	@Override
	public void run() {
		if (mFile.exists()) {
			return;
		}
		File tmpFile = new File(mFile.getAbsolutePath() + ".tmp");
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(mUrl).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "responseCode=" + connection.getResponseCode() + " " + mUrl);
				return;
			}
			in = connection.getInputStream();
			out = new FileOutputStream(tmpFile);
			byte[] buffer = new byte[Consts.BUFFER_SIZE];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			out = null;
			if (!tmpFile.renameTo(mFile)) {
				tmpFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			tmpFile.delete();
		} finally {
			Utils.close(in, out);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
