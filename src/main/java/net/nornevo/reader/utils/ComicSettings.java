/*
 * Stores the reader's preferences behind one process-wide instance, using two backing stores. Some
 * accessors open the "settings" SharedPreferences file through the static mContext and commit each
 * write at once. The others delegate to typed get/put helpers on ComicKongApp.getApp(). Each
 * getter passes its own default for a key that was never written. getInstance creates the instance
 * and sets mContext, so it must run before any accessor that reads mContext. getFirstPage falls
 * back to a bundled raw resource when nothing has been stored.
 */
package net.nornevo.reader.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.Serializable;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;

public final class ComicSettings implements Serializable {
	
	private static final long serialVersionUID = 6194149177665981540L;
	/**
	 * Created by the first getInstance call and then kept for the life of the process.
	 */
	private static ComicSettings instance = null;
	/**
	 * Name of the preferences file that the mContext-based accessors open; accessors that go
	 * through ComicKongApp do not pass this name.
	 */
	private static final String XML_NAME = "settings";
	/**
	 * The accessor for each key decides which store holds it, so moving a key from one store to
	 * the other makes its saved value unreachable.
	 */
	private static final String SHOW_MODE = "showMode";
	private static final String DIV_MODE = "divMode";
	private static final String IS_LAND_SCREEN = "isLandScreen";
	private static final String IS_RIGHT_DIRECTION = "isRightDirection";
	private static final String IS_LEFT_NAIL = "isLeftNail";
	private static final String IS_LEFT_MODE = "isLeftMode";
	private static final String IS_FIRST_TIME = "isFirstTime";
	private static final String IS_AUTO_DIV = "isAutoDiv";
	private static final String IS_FORCE_DIV = "isForceDiv";
	private static final String LAST_TIME_STAMP_ADVER_MAIN = "mainTimeStamp";
	private static final String LAST_TIME_STAMP_ADVER_TAIL = "tailTimeStamp";
	private static final String SHADOW_COLOR_STYLE = "shadowColorStyle";
	private static final String SLIDE_DIRECTION_MODE = "slideDirectionMode";
	private static final String BITMAP_DIVIDE_MODE = "bitmap_divide_mode";
	private static final String READER_BACKGROUND = "readerBackground";
	private static final String SCREEN_LAND_OR_PORT = "screen_orientation";
	private static final String SCREEN_ORIENTATION_LOCK = "screen_orientation_lock";
	private static final String NAVIGATION_CHART = "navigationchart";
	private static final String PROMT_WHILE_READING = "PromtWhileReading";
	/**
	 * Public, like HISTORY_DEADLINE, so code outside this class can use the same key string.
	 */
	public static final String ALLOW_CELLNET_DOWNLOAD = "AllowCellnetDownload";
	private static final String DOWN_DIR = "down_dir";
	private static final String LOCK_PWD = "lock_pwd";
	public static final String HISTORY_DEADLINE = "historyDeadline";
	
	/**
	 * Static, so the instance shares it and every getInstance call can replace it; all
	 * mContext-based accessors and getFirstPage read it.
	 */
	private static Context mContext = null;
	
	private ComicSettings(Context context) {
		mContext = context;
	}
	
	/**
	 * Later calls keep the same instance but swap the shared context to the argument, so
	 * subsequent reads use whichever context was passed last.
	 */
	public static ComicSettings getInstance(Context context) {
		if (instance == null) {
			instance = new ComicSettings(context);
		} else {
			mContext = context;
		}
		return instance;
	}
	
	public int getDivMode() {
		SharedPreferences pf = mContext.getSharedPreferences(XML_NAME, Context.MODE_PRIVATE);
		// Returns 0 when the key was never written.
		return pf.getInt(DIV_MODE, 0);
	}
	
	public boolean getIsFirstTime() {
		SharedPreferences pf = mContext.getSharedPreferences(XML_NAME, Context.MODE_PRIVATE);
		// Defaults to true, so it reports a first run until setIsFirstTime(false) has been
		// committed.
		return pf.getBoolean(IS_FIRST_TIME, true);
	}
	
	public int getShowMode() {
		SharedPreferences pf = mContext.getSharedPreferences(XML_NAME, Context.MODE_PRIVATE);
		return pf.getInt(SHOW_MODE, 1);
	}
	
	public void setShowMode(int mode) {
		SharedPreferences pf = mContext.getSharedPreferences(XML_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pf.edit();
		ed.putInt(SHOW_MODE, mode);
		// commit() writes to disk synchronously and returns whether it succeeded; that result is
		// not checked here or in the other setters of this kind.
		ed.commit();
	}
	
	public void setDivMode(int mode) {
		SharedPreferences pf = mContext.getSharedPreferences(XML_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pf.edit();
		ed.putInt(DIV_MODE, mode);
		ed.commit();
	}
	
	public boolean isLandScreen() {
		SharedPreferences pf = mContext.getSharedPreferences(XML_NAME, Context.MODE_PRIVATE);
		return pf.getBoolean(IS_LAND_SCREEN, false);
	}
	
	public void setIsLandScreen(boolean isLandScreen) {
		SharedPreferences pf = mContext.getSharedPreferences(XML_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pf.edit();
		ed.putBoolean(IS_LAND_SCREEN, isLandScreen);
		ed.commit();
	}
	
	public boolean isRightDirection() {
		SharedPreferences pf = mContext.getSharedPreferences(XML_NAME, Context.MODE_PRIVATE);
		return pf.getBoolean(IS_RIGHT_DIRECTION, true);
	}
	
	public void setIsRightDirection(boolean isRightDirection) {
		SharedPreferences pf = mContext.getSharedPreferences(XML_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pf.edit();
		ed.putBoolean(IS_RIGHT_DIRECTION, isRightDirection);
		ed.commit();
	}
	
	public boolean isLeftNail() {
		// Goes through ComicKongApp rather than the settings file, unlike the screen and direction
		// flags around it; the default is false.
		return ComicKongApp.getApp().getBoolean(IS_LEFT_NAIL, false);
	}
	
	public void setIsLeftNail(boolean isLeftNail) {
		ComicKongApp.getApp().putBoolean(IS_LEFT_NAIL, isLeftNail);
	}
	
	public void setIsLeftMode(boolean isLeftMode) {
		SharedPreferences pf = mContext.getSharedPreferences(XML_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pf.edit();
		ed.putBoolean(IS_LEFT_MODE, isLeftMode);
		ed.commit();
	}
	
	public void setIsFirstTime(boolean isFirstTime) {
		SharedPreferences pf = mContext.getSharedPreferences(XML_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pf.edit();
		ed.putBoolean(IS_FIRST_TIME, isFirstTime);
		ed.commit();
	}

	public boolean getIsAutoDiv() {
		SharedPreferences pf = mContext.getSharedPreferences(XML_NAME, Context.MODE_PRIVATE);
		return pf.getBoolean(IS_AUTO_DIV, true);
	}
	
	public void setIsAutoDiv(boolean isAutoDiv) {
		SharedPreferences pf = mContext.getSharedPreferences(XML_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pf.edit();
		ed.putBoolean(IS_AUTO_DIV, isAutoDiv);
		ed.commit();
	}
	
	public boolean getIsForceDiv() {
		SharedPreferences pf = mContext.getSharedPreferences(XML_NAME, Context.MODE_PRIVATE);
		return pf.getBoolean(IS_FORCE_DIV, false);
	}
	
	public void setIsForceDiv(boolean isForceDiv) {
		SharedPreferences pf = mContext.getSharedPreferences(XML_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pf.edit();
		ed.putBoolean(IS_FORCE_DIV, isForceDiv);
		ed.commit();
	}
	
	public long getMainAdverTimeStamp() {
		SharedPreferences pf = mContext.getSharedPreferences(XML_NAME, Context.MODE_PRIVATE);
		// Returns 0 when no timestamp has been stored.
		return pf.getLong(LAST_TIME_STAMP_ADVER_MAIN, 0L);
	}
	
	public void setMainAdverTimeStamp(long timestamp) {
		SharedPreferences pf = mContext.getSharedPreferences(XML_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pf.edit();
		ed.putLong(LAST_TIME_STAMP_ADVER_MAIN, timestamp);
		ed.commit();
	}
	
	public long getTailAdverTimeStamp() {
		SharedPreferences pf = mContext.getSharedPreferences(XML_NAME, Context.MODE_PRIVATE);
		return pf.getLong(LAST_TIME_STAMP_ADVER_TAIL, 0L);
	}
	
	public void setTailAdverTimeStamp(long timestamp) {
		SharedPreferences pf = mContext.getSharedPreferences(XML_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pf.edit();
		ed.putLong(LAST_TIME_STAMP_ADVER_TAIL, timestamp);
		ed.commit();
	}
	
	public void setShadowColor(int style) {
		ComicKongApp.getApp().putInt(SHADOW_COLOR_STYLE, style);
	}

	public int getShadowColorStyle() {
		// Falls back to Consts.BITMAP_SHADOW_COLOR_NONE, which is 0.
		return ComicKongApp.getApp().getInt(SHADOW_COLOR_STYLE, Consts.BITMAP_SHADOW_COLOR_NONE);
	}
	
	public void setSlideDirectionMode(int direction) {
		ComicKongApp.getApp().putInt(SLIDE_DIRECTION_MODE, direction);
	}
	
	public int getSlideDirectionMode() {
		// Falls back to Consts.SLIDE_DIRECTION_LEFT_MODE, which is 1.
		return ComicKongApp.getApp().getInt(SLIDE_DIRECTION_MODE, Consts.SLIDE_DIRECTION_LEFT_MODE);
	}
	
	public void setDivideMode(int divide) {
		ComicKongApp.getApp().putInt(BITMAP_DIVIDE_MODE, divide);
	}
	
	public int getDivideMode() {
		// Uses key BITMAP_DIVIDE_MODE, separate from DIV_MODE behind getDivMode, and falls back to
		// Consts.DIVIDE_MODE_AUTO, which is 1.
		return ComicKongApp.getApp().getInt(BITMAP_DIVIDE_MODE, Consts.DIVIDE_MODE_AUTO);
	}
	
	public void setBackground(int color) {
		ComicKongApp.getApp().putInt(READER_BACKGROUND, color);
	}
	
	public int getBackground() {
		// Falls back to Consts.READER_BACKGROUND_GRAY, which is 2.
		return ComicKongApp.getApp().getInt(READER_BACKGROUND, Consts.READER_BACKGROUND_GRAY);
	}
	
	public void setScreenMode(int screenMode) {
		ComicKongApp.getApp().putInt(SCREEN_LAND_OR_PORT, screenMode);
	}
	
	public int getScreenMode() {
		// Returns 1 when no screen mode has been stored.
		return ComicKongApp.getApp().getInt(SCREEN_LAND_OR_PORT, 1);
	}
	
	public void setScreenOrientationLock(Boolean isPort) {
		ComicKongApp.getApp().putBoolean(SCREEN_ORIENTATION_LOCK, isPort);
	}
	
	public Boolean getScreenOrientationLock() {
		// Defaults to true when unset.
		return ComicKongApp.getApp().getBoolean(SCREEN_ORIENTATION_LOCK, true);
	}
	
	public void setNavigationChart(Boolean isVisible) {
		ComicKongApp.getApp().putBoolean(NAVIGATION_CHART, isVisible);
	}
	
	public Boolean getNavigationChart() {
		return ComicKongApp.getApp().getBoolean(NAVIGATION_CHART, true);
	}
	
	public void setPromtWhileReading(boolean enable) {
		ComicKongApp.getApp().putBoolean(PROMT_WHILE_READING, enable);
	}
	
	public Boolean getPromtWhileReading() {
		return ComicKongApp.getApp().getBoolean(PROMT_WHILE_READING, true);
	}
	
	public void setAllowCellNetDownload(boolean enable) {
		ComicKongApp.getApp().putBoolean(ALLOW_CELLNET_DOWNLOAD, enable);
	}
	
	public boolean getAllowCellNetDownload() {
		return ComicKongApp.getApp().getBoolean(ALLOW_CELLNET_DOWNLOAD, false);
	}
	
	public String getDownDir() {
		// Falls back to an empty string when no directory has been stored.
		return ComicKongApp.getApp().getString(DOWN_DIR, "");
	}

	public void putDownDir(String downDir) {
		ComicKongApp.getApp().putString(DOWN_DIR, downDir);
	}
	
	public String getLockPwd() {
		return ComicKongApp.getApp().getString(LOCK_PWD, "");
	}

	public void putLockPwd(String lock_pwd) {
		ComicKongApp.getApp().putString(LOCK_PWD, lock_pwd);
	}
	
	public int getHistoryDeadline() {
		// Returns 30 when the key was never written.
		return ComicKongApp.getApp().getInt(HISTORY_DEADLINE, 30);
	}

	public void putHistoryDeadline(int deadline) {
		ComicKongApp.getApp().putInt(HISTORY_DEADLINE, deadline);
	}
	
	public String getFirstPage() {
		String firstPage = ComicKongApp.getApp().getString(Consts.PREF_KEY_FREE_COMICS_FIRST_PAGE_DATA, null);
		// TextUtils.isEmpty treats both null and "" as missing, so a stored empty string also
		// takes the fallback.
		if (TextUtils.isEmpty(firstPage)) {
			// The bundled default is returned but not written back, so the resource is read again
			// on each call until putFirstPage stores a value.
			firstPage = FileUtil.getStringFromRawResource(mContext, R.raw.default_firstpage);
		}
		return firstPage;
	}
	
	public void putFirstPage(String firstPage) {
		ComicKongApp.getApp().putString(Consts.PREF_KEY_FREE_COMICS_FIRST_PAGE_DATA, firstPage);
	}
	
}
