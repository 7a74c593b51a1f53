package net.nornevo.reader.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.nornevo.reader.utils.ComicDialog.ExtraFeeListener;

/**
 * Shared helpers. Timestamps are "yyyy-MM-dd HH:mm:ss" strings, so they sort as text in time order.
 */
public class ComicUtil {

	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public static String getCurrentTime() {
		return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(new Date());
	}

	/**
	 * Start (00:00:00) of the day that is dayOffset days from today: 0 is today, -1 yesterday.
	 */
	public static String getDayStartTime(int dayOffset) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, dayOffset);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(cal.getTime());
	}

	/**
	 * The saved download folder, or else root/nornevo on mounted external storage, then
	 * root/Android/data/net.nornevo.reader/nornevo; "" when none can be made.
	 */
	public static String getDownDir(Context context) {
		String downDir = ComicSettings.getInstance(context).getDownDir();
		if (!TextUtils.isEmpty(downDir)) {
			return downDir;
		}
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return "";
		}
		String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		File downFile = new File(rootDir + File.separator + "nornevo");
		if (!downFile.exists() && !downFile.mkdirs()) {
			downFile = new File(rootDir + "/Android/data/net.nornevo.reader" + File.separator + "nornevo");
			if (!downFile.exists() && !downFile.mkdirs()) {
				return "";
			}
		}
		return downFile.getAbsolutePath();
	}

	/**
	 * On wifi, or on mobile data when cellular download is allowed, continues at once. Otherwise
	 * asks first: with suspend offered (continue, suspend, cancel) or without (continue, cancel).
	 */
	public static void checkNetToDownload(Activity activity, ExtraFeeListener listener, boolean showSuspend) {
		if (NetworkManager.isMobile(activity) && !ComicSettings.getInstance(activity).getAllowCellNetDownload()) {
			if (showSuspend) {
				ComicDialog.showExtraFee1Dialog(activity, listener);
			} else {
				ComicDialog.showExtraFee2Dialog(activity, listener);
			}
		} else {
			listener.onContinueClick();
		}
	}

	public static boolean isPad(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}

	/**
	 * "http://www.a.com/b/c.html" gives "http://www.a.com/"; a URL without host is returned as is.
	 */
	public static String getRootSite(String url) {
		Uri uri = Uri.parse(url);
		if (uri.getScheme() == null || uri.getHost() == null) {
			return url;
		}
		return uri.getScheme() + "://" + uri.getHost() + "/";
	}
}
