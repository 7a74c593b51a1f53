/*
 * Downloads one page image of a download episode into a ".tmp" file and renames it to its final
 * name when it finishes, recording progress in the download task table. The constructor picks the
 * URL and sid for the page index from the SlideInfo. run skips pages with no URL or a zero sid. If
 * a temp file exists, it resumes with a Range request, otherwise it downloads from the start, and
 * then it broadcasts a change. Both download paths read the task's interrupt flag, pass
 * SocketException and UnknownHostException to the caller, and on other failures write a
 * placeholder error image. Those failures are counted in the static GetEpisodeList.mFaultNum,
 * which all instances share.
 */
package net.nornevo.reader.download;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;

import net.nornevo.reader.R;
import net.nornevo.reader.cache.ImageFetcher;
import net.nornevo.reader.cache.Utils;
import net.nornevo.reader.db.TableResBook;
import net.nornevo.reader.db.TableTaskDownload;
import net.nornevo.reader.model.DownloadEpisode;
import net.nornevo.reader.net.SlideInfo;
import net.nornevo.reader.utils.Consts;
import net.nornevo.reader.utils.Log;

public class DownloadImage {
	private static final String TAG = DownloadImage.class.getSimpleName();
	private Map<String, String> mHeader;
	private String mUrl;// 图片的下载url
	private String mDirPath;// 图片在本地的保存目录
	private int mIndex;
	private Context mContext;
	private DownloadEpisode mDownTaskItem;
	private static final String TMP_FILE_SUFFIX=".tmp";
	/**
	 * Zero means no sid was found for this index, and run then does nothing.
	 */
	private int mSid = 0;

	public DownloadImage(SlideInfo tempSlide, DownloadEpisode downTask,
			Context c, String saveDirPath, int index) {
		mHeader = tempSlide.mHeader;
		mDownTaskItem = downTask;
		mContext = c;
		mIndex = index;
		mDirPath = saveDirPath;
		try{
			// An index beyond either list leaves mUrl null or mSid 0, so run returns without
			// downloading.
			if (tempSlide.mUrls != null && index < tempSlide.mUrls.size()) {
				mUrl = tempSlide.mUrls.get(index);
			}
			if(tempSlide.mSids != null && index < tempSlide.mSids.size()) {
				mSid = tempSlide.mSids.get(index);
			}
		}
		catch(IndexOutOfBoundsException e){
			e.printStackTrace();
		}
	}

	/**
	 * 下载，保存
	 */
	public void run() throws SocketException, UnknownHostException {
		if (TextUtils.isEmpty(mUrl) || mSid == 0)
			return;
		
		String filePath = getFilePath();
		File tmpCacheFile = new File(filePath + TMP_FILE_SUFFIX);
		// length() is never negative, so any existing temp file, even an empty one, takes the
		// resume path.
		if (tmpCacheFile != null && tmpCacheFile.exists() && tmpCacheFile.length() >= 0) {
			//断点续传
			downFromBreakPoint(filePath, tmpCacheFile);
		} else {
			down(filePath, tmpCacheFile);
		}
		// Sent after both the success and the handled-failure paths; it is skipped only when a
		// network exception propagates.
		mContext.sendBroadcast(new Intent("net.nornevo.reader.ACTION_DOWNLOAD_CHANGED"));
	}
	
	/**
	 * 断点续传
	 * @param filePath
	 * @param tmpCacheFile
	 * @throws SocketException
	 * @throws UnknownHostException
	 */
	private void downFromBreakPoint(String filePath, File tmpCacheFile)
			throws SocketException, UnknownHostException {
		File cacheFile = null;
		HttpURLConnection connection = null;
		InputStream in = null;
		BufferedInputStream bfin = null;
		BufferedOutputStream bfout = null;
		RandomAccessFile tmpRandomAccessFile = null;
		try {
			cacheFile = new File(filePath);
			Utils.disableConnectionReuseIfNecessary();
			tmpRandomAccessFile =  new RandomAccessFile(tmpCacheFile, "rw");
			// The URL is encoded as UTF-8, and each '+' in the result is sent as %20.
			String myUrlString = ImageFetcher.encode(mUrl,"utf-8");
			myUrlString = myUrlString.replace("+", "%20");
			URL myUrl = new URL(myUrlString);
			connection = (HttpURLConnection) myUrl.openConnection();
			Iterator<String> iter = mHeader.keySet().iterator();
			String key;
			while (iter.hasNext()) {
				key = iter.next();
				connection.setRequestProperty(key, mHeader.get(key));
			}

			// 设置范围，格式为Range：bytes x-y;
			String currRangeStr = "bytes=" + tmpCacheFile.length() + "-";
			// The range starts after the bytes already saved. For example, a 4096-byte temp file
			// gives "bytes=4096-".
			connection.setRequestProperty("RANGE", currRangeStr);
			// 如果初次下载得到的文件大小为0，那么重试
			if (connection.getContentLength() <= 0) {
				// getContentLength sends the request. A length of 0, or -1 when the length is
				// unknown, restarts the page through down, which truncates the temp file.
				down(filePath, tmpCacheFile);
				return;
			}
			byte[] buffer = new byte[10240];
			int len;
			// 通过将光标指向文件结尾处来更新缓存的文件长度
			tmpRandomAccessFile.seek(tmpCacheFile.length());
			int downloadFlag = DownloadEpisode.DownloadInterrupt.UN_INTERRUPT.getValue();
			in = connection.getInputStream();
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED
					|| responseCode == HttpURLConnection.HTTP_PARTIAL) {
				// A server that ignores the range sends the whole image: it replaces the partial bytes.
				if (responseCode != HttpURLConnection.HTTP_PARTIAL) tmpRandomAccessFile.setLength(0);
				bfin = new BufferedInputStream(in, Consts.BUFFER_SIZE);
				// The flag is read once before the copy loop, so an interrupt set during the copy
				// is caught by the check in saveSuccess.
				downloadFlag = TableTaskDownload
						.getInterruptFlag(mContext, mDownTaskItem.id);
				while ((len = bfin.read(buffer)) != -1
						&& downloadFlag == DownloadEpisode.DownloadInterrupt.UN_INTERRUPT
								.getValue()) {
					tmpRandomAccessFile.write(buffer, 0, len);
				}
				// saveSuccess reads the flag again and renames the file only if the task is still
				// uninterrupted.
				saveSuccess(tmpCacheFile, cacheFile, mIndex);
			} else {
				// Any other status becomes an exception for the generic catch below, which writes
				// the error placeholder.
				throw new NetworkErrorException("Error responseCode="
						+ responseCode);
			}
		} catch (SocketException e) {
			e.printStackTrace();
			// Network-level errors are rethrown and the temp file is kept, so a later run can
			// resume from its length.
			throw e;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			saveErrorMsg( tmpCacheFile, filePath, mIndex );
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			Utils.close(in, bfin, bfout, tmpRandomAccessFile);
		}
	}

	/**
	 * 下载，保存
	 * @param filePath
	 * @param tmpCacheFile
	 * @throws UnknownHostException
	 * @throws SocketException
	 */
	private void down(String filePath, File tmpCacheFile)
			throws UnknownHostException, SocketException {
		File cacheFile = null;
		HttpURLConnection connection = null;
		InputStream in = null;
		BufferedInputStream bfin = null;
		FileOutputStream out = null;
		BufferedOutputStream bfout = null;		
		try {
			cacheFile = new File(filePath);
			Utils.disableConnectionReuseIfNecessary();
			String myUrlString = ImageFetcher.encode(mUrl,"utf-8");
			myUrlString = myUrlString.replace("+", "%20");
			URL myUrl = new URL(myUrlString);
			connection = (HttpURLConnection) myUrl.openConnection();
			Iterator<String> iter = mHeader.keySet().iterator();
			String key;
			while (iter.hasNext()) {
				key = iter.next();
				connection.setRequestProperty(key, mHeader.get(key));
			}
			in = connection.getInputStream();
			int responseCode = connection.getResponseCode();
			// No Range header is sent here, so 206 is not an accepted status.
			if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
				bfin = new BufferedInputStream(in, Consts.BUFFER_SIZE);
				// Opening the stream truncates any temp file left from an earlier attempt.
				out = new FileOutputStream(tmpCacheFile);
				bfout = new BufferedOutputStream(out, Consts.BUFFER_SIZE);
				int b;
				// Read once, so the loop runs to the end of the stream unless the flag was already
				// set before it started.
				int downloadFlag = TableTaskDownload.getInterruptFlag(mContext,
						mDownTaskItem.id);
				while ((b = bfin.read()) != -1 && downloadFlag == DownloadEpisode.DownloadInterrupt.UN_INTERRUPT.getValue()) {
					bfout.write(b);
				}
				saveSuccess(tmpCacheFile, cacheFile, mIndex);
			} else {
				throw new NetworkErrorException("Error responseCode="
						+ responseCode);
			}
		} catch (SocketException e) {
			e.printStackTrace();
			throw e;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			saveErrorMsg( tmpCacheFile, filePath, mIndex);
			e.printStackTrace();			
		} finally {
			// 关闭连接
			if (connection != null) {
				connection.disconnect();
			}
			Utils.close(in, bfin, bfout);
		}
	}

	/**
	 * @return 图片在本地的保存路径
	 */
	private String getFilePath() {
		// Runs a database lookup of the comic's site id each time a path is built.
		int sid = TableResBook.querySiteIdByComicId( mContext, mDownTaskItem.comicId );
		// The name has the form "[site][sid + extension].nornevo". For example, site 3, mSid 17
		// and a ".jpg" URL give "[3][17.jpg].nornevo". mDirPath must end with a separator. A URL
		// with no '.' makes substring throw.
		String sPicName = "[" + sid + "]" + "[" + mSid + mUrl.substring(mUrl.lastIndexOf("."), mUrl.length()) + "].nornevo";
		Log.i(TAG, "sPicName=" + sPicName + ";EpisodeId:" + mDownTaskItem.id);
		return mDirPath + sPicName;
	}

	/**
	 * While fewer than 3 faults have been counted, the temp file is replaced by the error
	 * placeholder at the final path. The count is then reset on the last page and raised on any
	 * other page, and the new count is stored with the task. At 3 or more, the task is only marked
	 * for refresh. For example, a failure on page 5 of 10 with a count of 2 raises it to 3, and
	 * the next failure sends the task to refresh.
	 */
	private void saveErrorMsg( File file, String filePath, int index ) {
		if (GetEpisodeList.mFaultNum < 3) {
			if (file != null && file.exists()) {
				file.delete();
			}
			
			copyErrorImageFile(filePath);
			
			if (index == mDownTaskItem.pageCount - 1) {
				TableTaskDownload.setTaskDone(mContext, mDownTaskItem.id);
				GetEpisodeList.mFaultNum = 0;
			} else {
				GetEpisodeList.mFaultNum++;
			}
			TableTaskDownload.updateFaultNum(mContext, mDownTaskItem.id, GetEpisodeList.mFaultNum);
		} else {
			TableTaskDownload.setTaskRefresh( mContext, mDownTaskItem.id );
		}
	}

	/**
	 * 拷贝加载失败的错误图片文件
	 * 
	 * @param filePath
	 */
	public boolean copyErrorImageFile(String filePath) {
		// Copies the bundled error image only when no file exists at the path. It returns true
		// when a file is already there, and false if reading or writing throws.
		boolean ret = true;
		InputStream in = null;
		FileOutputStream fileOutputStream = null;
		try {
			File file = new File(filePath);
			if (!file.exists()) {
				in = mContext.getResources().openRawResource(
						R.raw.errorpage);
				fileOutputStream = new FileOutputStream(filePath);
				byte[] buffer = new byte[Consts.BUFFER_SIZE];
				int byteread = 0; // 读取的字节数
				while ((byteread = in.read(buffer)) > 0) {
					fileOutputStream.write(buffer, 0, byteread);
				}
			}
		} catch (Exception e) {
			ret = false;
		} finally {
			Utils.close( in, fileOutputStream );
		}
		return ret;
	}
	
	/**
	 * Runs only if the task is still uninterrupted. A successful rename stores the page count done
	 * as mIndex + 1; for example, index 4 records 5.
	 */
	private void saveSuccess(File tmpCacheFile, File cacheFile, int index) {
		// 图片下载完成，并没有被中断，否则对更新表不操作
		if (TableTaskDownload.getInterruptFlag(mContext,
				mDownTaskItem.id) == DownloadEpisode.DownloadInterrupt.UN_INTERRUPT
				.getValue()) {
			if (tmpCacheFile.renameTo(cacheFile)) {
				TableTaskDownload.updateCurrLength(mContext, mDownTaskItem.id,
						mIndex + 1);
			} else {
				Log.e(TAG, "tmpCacheFile.renameTo(cacheFile)=false");
			}
			// The task is marked done on the last page even if the rename failed, and the shared
			// fault count goes back to 0.
			if (index == mDownTaskItem.pageCount - 1) {
				// 下载最后一页，更新下载标记和章节状态标记
				TableTaskDownload.setTaskDone(mContext, mDownTaskItem.id);
				GetEpisodeList.mFaultNum = 0;
			}
		}
	}
	
}
