package net.nornevo.reader.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.nornevo.reader.cache.Utils;

/**
 * Records an uncaught exception in files/crash.log (replacing the earlier record), then hands it on
 * to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";
	private static final String CRASH_FILE = "crash.log";
	private static CrashHandler sInstance;

	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (sInstance == null) {
			sInstance = new CrashHandler();
		}
		return sInstance;
	}

	public void init(Context context) {
		mContext = context.getApplicationContext();
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		String report = getCrashReport(ex);
		Log.e(TAG, report);
		FileUtil.saveStringToFile(report, new File(mContext.getFilesDir(), CRASH_FILE).getAbsolutePath());
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * App and device details followed by the stack trace of ex; with a null ex, by the last
	 * recorded crash instead (if any).
	 */
	public String getCrashReport(Throwable ex) {
		StringBuilder sb = new StringBuilder();
		sb.append("time:").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date())).append(";");
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			sb.append("versionName:").append(pi.versionName).append(";versionCode:").append(pi.versionCode).append(";");
		} catch (Exception e) {
			e.printStackTrace();
		}
		sb.append("model:").append(Build.MODEL).append(";manufacturer:").append(Build.MANUFACTURER)
				.append(";sdk:").append(Build.VERSION.SDK_INT).append(";release:").append(Build.VERSION.RELEASE).append(";\n");
		if (ex != null) {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			sb.append(sw.toString());
		} else {
			File file = new File(mContext.getFilesDir(), CRASH_FILE);
			if (file.exists()) {
				InputStream in = null;
				try {
					in = new FileInputStream(file);
					byte[] data = new byte[(int) file.length()];
					int off = 0, len;
					while (off < data.length && (len = in.read(data, off, data.length - off)) != -1) {
						off += len;
					}
					sb.append("last crash:\n").append(new String(data, 0, off, "UTF-8")).append("\n");
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					Utils.close(in);
				}
			}
		}
		return sb.toString();
	}
}
