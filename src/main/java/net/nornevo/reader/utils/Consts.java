/*
 * Holds app-wide constants and mutable static state. It defines storage names, handler message
 * codes, and the numeric codes for background, divide mode, shadow and slide direction that
 * ComicSettings uses as defaults. It also holds broadcast action strings, preference keys and the
 * lists of supported file extensions. Public static fields for screen size and reading flags are
 * read and written directly by any caller. The extension checks lower-case the name and test its
 * suffix against hard-coded lists. The archive checks require a leading dot; the picture checks do
 * not.
 */
package net.nornevo.reader.utils;

import java.util.Locale;

public class Consts {

	public final static String ROOT_DIR = "/";

	/**
	 * Public and mutable; both stay 0 until some caller assigns the measured values.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	
	/**
	 * Kept only in memory and reset to 0 when the process starts; it is separate from the
	 * SHOW_MODE value that ComicSettings saves.
	 */
	private static int showMode = 0;

	public static int getShowMode() {
		return showMode;
	}

	public static void setShowMode(int showMode) {
		Consts.showMode = showMode;
	}
	
	public final static String TMP_PATH = ".temp";
	
	public final static String USER_GUIDE_FILE_NAME = "userguide.zip";
	public final static String USER_GUIDE_COVER_FILE_NAME = "ugcover.png";
	public final static String FILE_NAME_SHARE_TMP = "share_tmp.png";

	public final static String DEFAULT_PATH = "nornevo";
	public final static String COVER_PATH = "cover";
	public final static String SETTINGS_PATH = "settings";
	
	public final static int COVER_SIZE_X = 180;
	public final static int COVER_SIZE_Y = 240;
	public final static int BUFFER_SIZE = 8192;
	/**
	 * Message codes from 2001 to 2016, counting MSG_START_TIMEUP below; they must stay distinct so
	 * a switch on the code can tell them apart.
	 */
	public final static int MESSAGE_SET_LOADING_PROGRESS = 2002;
	public final static int MESSAGE_SHOW_DIRECTORY_CONTENTS = 2003;
	public final static int MESSAGE_START_SCAN = 2004;
	public final static int MESSAGE_SCAN_FINISH = 2005;
	public final static int MESSAGE_SCAN_1_FINISH = 2006;
	public final static int MESSAGE_MENU_CLICK = 2007;
	public final static int MESSAGE_PAGE_INDEX_CHANGED = 2008;
	public final static int MESSAGE_PAGE_CLICKED = 2009;
	public final static int MESSAGE_NEXT_PAGE = 2010;
	public final static int MESSAGE_PREV_PAGE = 2011;
	public final static int MESSAGE_PARSE_FILE_INFO_FINISHED = 2012;
	public final static int MESSAGE_SHARE_BY_WEIBO_SUC = 2013;
	public final static int MESSAGE_SHARE_BY_WEIBO_FAIL = 2014;
	public final static int MESSAGE_RIGHT_AREA_CLICK = 2015;
	public final static int MESSAGE_LEFT_AREA_CLICK = 2016;
	
	/**
	 * Codes stored by ComicSettings.setBackground; the order is white 0, black 1, gray 2, and gray
	 * is the default.
	 */
	public static final int READER_BACKGROUND_BLACK = 1;
	public static final int READER_BACKGROUND_WHITE = 0;
	public static final int READER_BACKGROUND_GRAY = 2;
	
	public final static int MSG_START_TIMEUP = 2001;
	/**
	 * Codes stored by ComicSettings.setDivideMode; AUTO is its default.
	 */
	public final static int DIVIDE_MODE_NONE = 0;
	public final static int DIVIDE_MODE_AUTO = 1;
	public final static int DIVIDE_MODE_FORCE = 2;
	/**
	 * In-memory flags whose initial values are set here, not loaded from ComicSettings; some start
	 * differently from the stored defaults there, e.g. isLeftNail is true here but false there,
	 * and divMode is 2 here but 0 there.
	 */
	public static boolean isLandScreen = false;
	public static boolean isRightDirection = true;
	public static boolean isLeftNail = true;
	public static boolean isFirstTime = true;
	public static int divMode = 2;
	public static boolean isFirstInSetImageTaskEx = true;
	public static boolean isLeftMode = false; 
	
	/**
	 * Shadow styles 1 to 6, with 0 meaning none, which is the ComicSettings default.
	 */
	public static final int BITMAP_SHADOW_COLOR_ONE = 1;
	public static final int BITMAP_SHADOW_COLOR_TWO = 2;
	public static final int BITMAP_SHADOW_COLOR_THREE = 3;
	public static final int BITMAP_SHADOW_COLOR_FOUR = 4;
	public static final int BITMAP_SHADOW_COLOR_FIVE = 5;
	public static final int BITMAP_SHADOW_COLOR_SIX = 6;
	public static final int BITMAP_SHADOW_COLOR_NONE = 0;
	/**
	 * Slide direction codes; LEFT (1) is the ComicSettings default.
	 */
	public static final int SLIDE_DIRECTION_RIGHT_MODE = 0;
	public static final int SLIDE_DIRECTION_LEFT_MODE = 1;
	
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes.
	 */
	public static final int HTTP_CACHE_SIZE = 10 * 1024 * 1024; // 10MB
	public static final String IMAGE_CACHE_DIR = ".thumbs";
	public static final String HTTP_CACHE_DIR = "http";
	
	// 下载图片超时时间设置
	public static final long TIMEOUT_DOWNLOAD_PIC = 30000;

	/**
	 * Intent action strings prefixed with the app's package name.
	 */
	public static final String ACTION_DOWNLOAD_CHANGED = "net.nornevo.reader.ACTION_DOWNLOAD_CHANGED";
	public static final String ACTION_HISTORY_CHANGED = "net.nornevo.reader.ACTION_HISTORY_CHANGED";
	public static final String ACTION_ALLOW_CELLNET_DOWNLOAD_CHANGED = "net.nornevo.reader.ACTION_ALLOW_CELLNET_DOWNLOAD_CHANGED";
	public static final String ACTION_ADD_DOWNLOAD = "net.nornevo.reader.ACTION_ADD_DOWNLOAD";
	
	public final static String PREF_KEY_STORE_HOT_DATA = "pref_key_store_hot_data";
	public final static String PREF_KEY_STORE_NEW_DATA = "pref_key_store_new_data";
	public final static String PREF_KEY_STORE_BANNER_DATA = "pref_key_store_banner_data";
	/**
	 * Key used by ComicSettings.getFirstPage and putFirstPage.
	 */
	public final static String PREF_KEY_FREE_COMICS_FIRST_PAGE_DATA = "free_comics_first_page_data";
	
	/**
	 * Entries have no leading dot; the check methods below hard-code their own suffixes instead of
	 * reading this array, so adding an entry here does not change what they accept.
	 */
	public static final String[] SUPPORT_IMAGE_FORMAT = new String [] {
		"jpg",
		"png",
		"bmp",
		"jpeg",
		"nornevo"
	};
	
	/**
	 * Holds the 4 suffixes of supportPackage plus the 19 of supportPackagePlus, 23 in all.
	 */
	public static final String[] SUPPORT_ZIP_FORMAT = new String [] {
		"zip",
		"rar",
		"tar",
		"tgz",
		"cbz",
		"cbr",
		"7z",
		"gz",
		"bz2",
		"xz",
		"jar",
		"cab",
		"tbz",
		"bz",
		"arj",
		"lzma",
		"xar",
		"iso",
		"bzip2",
		"zipx",
		"mtb",
		"deb",
		"rpm"
	};
	
	
	/**
	 * Returns false when ComicUtil.isEmpty reports the name empty; otherwise it lower-cases with
	 * Locale.ROOT, so "BOOK.ZIP" becomes "book.zip" and matches ".zip".
	 */
	public static boolean supportPackage(String packageName) {
		boolean result = false;
		if (!ComicUtil.isEmpty(packageName)) {
			final String lowPackageName = packageName.toLowerCase(Locale.ROOT);
			if (lowPackageName.endsWith(".zip") || lowPackageName.endsWith(".rar") || lowPackageName.endsWith(".tar")
					|| lowPackageName.endsWith(".tgz")) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Uses the same dot-suffix test on a different list; for example, "a.tar.gz" fails
	 * supportPackage because it ends with ".gz", not ".tar", but passes here.
	 */
	public static boolean supportPackagePlus(String packageName) {
		boolean result = false;
		if (!ComicUtil.isEmpty(packageName)) {
			final String lowPackageName = packageName.toLowerCase(Locale.ROOT);
			if (lowPackageName.endsWith(".cbz") || lowPackageName.endsWith(".cbr") || lowPackageName.endsWith(".7z") 
					|| lowPackageName.endsWith(".gz") || lowPackageName.endsWith(".bz2") 
					|| lowPackageName.endsWith(".xz") || lowPackageName.endsWith(".jar") 
					|| lowPackageName.endsWith(".cab") || lowPackageName.endsWith(".tbz") 
					|| lowPackageName.endsWith(".bz") || lowPackageName.endsWith(".arj") 
					|| lowPackageName.endsWith(".lzma") || lowPackageName.endsWith(".xar") 
					|| lowPackageName.endsWith(".iso") || lowPackageName.endsWith(".bzip2") 
					|| lowPackageName.endsWith(".zipx") || lowPackageName.endsWith(".mtb") 
					|| lowPackageName.endsWith(".deb") || lowPackageName.endsWith(".rpm")) {
				result = true;
			}
		}
		return result;
	}
	
	public static boolean supportPic(String picName) {
		boolean result = false;
		if (!ComicUtil.isEmpty(picName)) {
			// Lower-cases with the default locale, unlike the archive checks, and matches without
			// a dot, so both "p.JPG" and "pjpg" pass; "jpeg" needs its own test because it does
			// not end with "jpg".
			final String lowPicName = picName.toLowerCase(Locale.getDefault());
			if (lowPicName.endsWith("jpg") || lowPicName.endsWith("png") || lowPicName.endsWith("bmp") 
					|| lowPicName.endsWith("jpeg")) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Same as supportPic, but also accepts names ending in "nornevo".
	 */
	public static boolean supportPicWithNornevo(String picName) {
		boolean result = false;
		if (!ComicUtil.isEmpty(picName)) {
			final String lowPicName = picName.toLowerCase(Locale.getDefault());
			if (lowPicName.endsWith("jpg") || lowPicName.endsWith("png") || lowPicName.endsWith("bmp") 
					|| lowPicName.endsWith("jpeg") || lowPicName.endsWith("nornevo")) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Stays -1 until a caller records a timestamp.
	 */
	public static long mLatestRecomAppTimestamp = -1;
	/**
	 * Only holds the reference; the getter and setter neither start nor stop the thread.
	 */
	private static Thread mRecomAppThread = null;
	/**
	 * Nothing here ties this flag to mRecomAppThread, so callers must keep the two consistent.
	 */
	private static boolean mIsGettingRecomList = false;

	public static Thread getRecomAppThread() {
		return mRecomAppThread;
	}

	public static void setRecomAppThread(Thread recomAppThread) {
		Consts.mRecomAppThread = recomAppThread;
	}

	public static boolean isGettingRecomList() {
		return mIsGettingRecomList;
	}

	public static void setGettingRecomList(boolean isGettingRecomList) {
		Consts.mIsGettingRecomList = isGettingRecomList;
	}
	
}
