/*
 * Runs as a background thread that walks a directory tree depth-first and wraps each file whose
 * lower-cased name ends with one of the caller's suffixes through IconifiedText. run posts a start
 * message to the Handler and scans. It then posts a finish message carrying the list in a
 * DirectoryContents, unless requestStop has set the volatile cancel flag, which is checked before
 * each directory and each entry. Static helpers count a folder's direct children, test names
 * against image or archive suffixes, and list a folder's images in numeric name order.
 */
package net.nornevo.reader.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.nornevo.reader.utils.Consts;
import net.nornevo.reader.utils.Log;

/**
 * 扫描指定目录下图片文件的线程
 * 
 */
@SuppressLint("DefaultLocale")
public class ScanDirectory extends Thread {
	private static final String TAG = ScanDirectory.class.getName();

	private File currentDirectory;
	private Context mContext;
	private Handler mHandler;
	/**
	 * Names are lower-cased with Locale.ROOT before matching, so only lower-case suffixes here can
	 * match.
	 */
	private ArrayList<String> mFileFilter;

	/**
	 * Volatile, so a stop requested from another thread is seen by the scanning loop.
	 */
	volatile boolean cancel = false;

	private List<IconifiedText> mDirList = new ArrayList<IconifiedText>();
	private List<IconifiedText> mFileList = new ArrayList<IconifiedText>();

	public ScanDirectory(File file, Context context, Handler handler,
			ArrayList<String> filters, boolean flag) {
		super("SearchDirectory");
		currentDirectory = file;
		mContext = context;
		mHandler = handler;
		mFileFilter = filters;
	}

	/**
	 * 停止扫描
	 */
	public synchronized void requestStop() {
		cancel = true;
	}

	/***
	 * 扫描结束后释放资源
	 */
	private void clearData() {
		mContext = null;
		mHandler = null;
	}

	@Override
	public void run() {
		// Only allow searches when the context and handler are initialized
		if (mContext == null || mHandler == null) {
			return;
		}
		// 2004: search started, 2005: search results
		mHandler.obtainMessage(Consts.MESSAGE_START_SCAN)
				.sendToTarget();
		scanDirectory(currentDirectory);
		// After a stop no result is posted, so the handler gets a start message with no finish.
		if (!cancel) {
			FileManagerActivity.DirectoryContents result = new FileManagerActivity.DirectoryContents();
			result.listDir = mDirList;
			result.listFile = mFileList;
			mHandler.obtainMessage(Consts.MESSAGE_SCAN_FINISH,
					result).sendToTarget();
		}
		// scanDirectory may already have cleared these after a stop; clearing twice is harmless.
		clearData();
	}

	/**
	 * 递归扫描指定目录，符合过滤条件的文件信息被保存在mFileList字段.<br>
	 * 
	 * @param f
	 *            指定目录{@link File}实例
	 */
	private void scanDirectory(File f) {
		if (cancel) {
			Log.i(TAG, "Scan aborted");
			clearData();
			return;
		}
		// listFiles gives null for an unreadable path, and that subtree is then skipped.
		File[] files = f.listFiles();
		if (files == null)
			return;
		// Newest first within each directory; because subdirectories recurse in place, a
		// subfolder's files land at the position where that folder sorts.
		Arrays.sort(files, new LastModifiedFileComparator());
		for (File currentFile : files) {
			if (cancel) {
				clearData();
				return;
			}
			if (currentFile.isDirectory()) { // A subdirectory was found
				scanDirectory(currentFile);
			} else if (isWantedFiles(currentFile.getName())) { // 规定的命令规则
				// A file was found, add it to the list.
				mFileList.add(IconifiedText.buildIconItem(mContext,
						currentFile));
			}
		}
	}

	/**
	 * Counts only direct children and adds to the counts already in info. Example: two images, one
	 * text file and one folder add 3 to fileNum, 2 to picNum and 1 to folderNum.
	 */
	public static void scanDirectoryToInfo(File parent, FileInfo info) {
		File[] files = parent.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory()) {
				info.folderNum++;
			} else {
				info.fileNum++;
				if (isImageFiles(file.getName())) {
					info.picNum++;
				}
			}
		}
	}

	/**
	 * 判断指定文件名是否为指定的图片格式
	 * 
	 * @param strFile
	 */
	public static boolean isImageFiles(String strFile) {
		for (String filter : Consts.SUPPORT_IMAGE_FORMAT) {
			if (strFile.toLowerCase().endsWith(filter)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isPackFiles(String strFile) {
		for (String filter : Consts.SUPPORT_ZIP_FORMAT) {
			if (strFile.toLowerCase(Locale.ROOT).endsWith(filter)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null for an empty, missing, non-directory or unreadable path; a folder without
	 * images gives an empty array. Subfolders are not searched.
	 */
	public static String[] getFilesInFolder(String path) {
		if (!TextUtils.isEmpty(path)) {
			File parent = new File(path);
			if (parent.exists() && parent.isDirectory()) {
				File[] files = parent.listFiles();
				if (files != null) {
					ArrayList<String> pics = new ArrayList<String>();
					for (File currentFile : files) {
						if (!currentFile.isDirectory()
								&& isWantedFiles(currentFile.getName(),
										Consts.SUPPORT_IMAGE_FORMAT)) {
							pics.add(currentFile.getAbsolutePath());
						}
					}
					// Order by the leading number in the file name, or for a downloaded page
					// ("[site][sid.ext].nornevo") by its sid
					Collections.sort(pics, new Comparator<String>() {
						@Override
						public int compare(String lhs, String rhs) {
							// "12a.jpg" vs "3b.jpg" compares 12 with 3 and gives 1; "[3][12.jpg]"
							// vs "[3][3.jpg]" likewise. Equal numbers compare as 0; names without a
							// number come after those with one.
							String regEx = "^\\d+|(?<=\\]\\[)\\d+";
							// Matches digits at the start of the name, or digits right after "][".
							Pattern pLhs = Pattern.compile(regEx);
							Pattern pRhs = Pattern.compile(regEx);
							String nameLhs = FileManagerActivity
									.getFileNameFromPath(lhs);
							String nameRhs = FileManagerActivity
									.getFileNameFromPath(rhs);
							Matcher mLhs = pLhs.matcher(nameLhs);
							Matcher mRhs = pRhs.matcher(nameRhs);
							if (mLhs.find() && mRhs.find()) {
								if (mLhs.group() != null
										&& mLhs.group().length() != 0) {
									if (mRhs.group() != null
											&& mRhs.group().length() != 0) {
										long vLhs = Long.parseLong(mLhs
												.group());
										long vRhs = Long.parseLong(mRhs
												.group());
										if (vLhs > vRhs) {
											return 1;
										} else if (vLhs < vRhs) {
											return -1;
										}
									}
								}
							}
							// The earlier find calls already advanced the matchers, or were
							// skipped by short-circuiting, so reset makes both rescan from the
							// start. Two numbered names give compare(true, true) = 0; when only
							// lhs has a number, compare(false, true) = -1 puts lhs first.
							return Boolean.compare(mRhs.reset().find(), mLhs.reset().find());
						}
					});
					return pics.toArray(new String[pics.size()]);
				}
			}
		}
		return null;
	}

	/**
	 * 根据指定支持的图片格式判断给定文件名是否为图片文件
	 * 
	 * @param filename
	 * @param filters
	 */
	private static boolean isWantedFiles(String filename, String[] filters) {
		for (String currentFilter : filters) {
			if (filename.toLowerCase().endsWith(currentFilter)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 根据扫描的过滤后缀判断给定文件名是否为需要的文件
	 * 
	 * @param strFile
	 */
	private boolean isWantedFiles(String strFile) {
		for (String filter : mFileFilter) {
			if (strFile.toLowerCase(Locale.ROOT).endsWith(filter)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Implemenation of the {@link java.util.Comparator} interface in order to
	 * sort the files by last modification time, newest first.
	 * 
	 */
	@SuppressWarnings("rawtypes")
	class LastModifiedFileComparator implements Comparator {
		public int compare(Object object1, Object object2) {
			// Example: times 100 and 200 give diff -100 and a result of 1, so the file modified at
			// 200 sorts first.
			long diff = ((File) object1).lastModified()
					- ((File) object2).lastModified();
			if (diff < 0) {
				return 1;
			} else if (diff > 0) {
				return -1;
			} else {
				return 0;
			}
		}
	}
}
