/*
 * Fetches the slide list of one queued episode from the server, then downloads its pages one by
 * one into local storage. execute passes the result of doInBackground straight into onPostExecute
 * on the calling thread, so the whole episode is handled synchronously. doInBackground fills
 * mSlideInfo, and onPostExecute hands it to each DownloadImage while re-reading the task's state
 * from TableTaskDownload before every page.
 */
package net.nornevo.reader.download;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.nornevo.reader.db.TableMetaComic;
import net.nornevo.reader.db.TableResEpisode;
import net.nornevo.reader.db.TableTaskDownload;
import net.nornevo.reader.model.DownloadEpisode;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.net.HttpUtils;
import net.nornevo.reader.net.SlideInfo;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetEpisodeList {
	private static final String TAG = GetEpisodeList.class.getName();
	/**
	 * Shared by every instance. It is reset to 0 whenever a page loop stops early or an episode
	 * has no pages.
	 */
	public static int mFaultNum = 0;
	
	private static final int SO_TIME_OUT = 15000;
	
	private Context mContext;
	private DownloadEpisode mDownloadEpisode;
	
	private SlideInfo mSlideInfo = null;

	public GetEpisodeList(Context context , DownloadEpisode downTaskItem) {
		this.mContext = context;
		this.mDownloadEpisode = downTaskItem;
		
	}
	protected Boolean doInBackground(Void... params) throws UnknownHostException, IllegalArgumentException {
		if (mDownloadEpisode == null) {
			return false;
		}

		StringBuffer strUrl = new StringBuffer("https://")
				.append(HttpUtils.getHostName()).append("/")
				.append(HttpUtils.getVersionID()).append("/resources/");
		strUrl.append(mDownloadEpisode.resId);
		strUrl.append("/episodes/")
				.append(String.valueOf(mDownloadEpisode.id))
				.append("/slides/?format=json");

		HttpGet httpRequest = new HttpGet(strUrl.toString());
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, SO_TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParameters, SO_TIME_OUT);
		HttpClient httpClient = HttpUtils.getNewHttpClient(mContext);

		try {
			// 发送GET请求
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			// 判断请求是否成功，如果返回值为200表示成功
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 获取返回的数据
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				Log.i(TAG, strResult);
				JSONObject obj = new JSONObject(strResult);

				if (mSlideInfo == null)
					mSlideInfo = new SlideInfo();

				// A zero page_count or an empty prefix fails without marking the task for refresh,
				// unlike a bad status or an exception.
				mSlideInfo.mEndFlag = obj.optInt("end");
				mSlideInfo.mPageCount = obj.optInt("page_count");

				// page_count为0时返回失败
				if (mSlideInfo.mPageCount == 0) {
					return false;
				}
				mSlideInfo.mPrefix = obj.optString("prefix");
				if (TextUtils.isEmpty(mSlideInfo.mPrefix)) {
					return false;
				}

				JSONObject headObject = obj.optJSONObject("headers");
				JSONArray slideArray;

				if (mSlideInfo.mHeader == null) {
					mSlideInfo.mHeader = new HashMap<String, String>();
				}

				// Header pairs are added to the existing map, so a reused mSlideInfo keeps older
				// keys and same-named keys are overwritten.
				Iterator<String> headIt = headObject.keys();
				while (headIt.hasNext()) {// 遍历JSONObject
					String key = headIt.next();
					String value = headObject.getString(key);
					mSlideInfo.mHeader.put(key, value);
				}
				slideArray = obj.optJSONArray("slides");
				JSONObject slideObject;
				mSlideInfo.mUrls = new ArrayList<String>();

				for (int i = 0; i < slideArray.length(); i++) {
					slideObject = slideArray.optJSONObject(i);

					// Each page URL is the prefix joined directly to slide_url, with no separator
					// inserted.
					mSlideInfo.mUrls.add(new StringBuilder(mSlideInfo.mPrefix).append(slideObject.optString("slide_url")).toString());

					mSlideInfo.mSids.add(Integer.valueOf(slideObject.optInt("sid")));
				}
				
				return true;

			} else {
				TableTaskDownload.setTaskRefresh(mContext, mDownloadEpisode.id);
				return false;
			}

		} catch(UnknownHostException e) {
			// An unknown host is passed to the caller instead of marking the task for refresh.
			// Every other failure marks it and returns false.
			throw e;
		}catch (Exception e) {
			e.printStackTrace();
			TableTaskDownload.setTaskRefresh(mContext, mDownloadEpisode.id);
			return false;
		}
	}

	protected void onPostExecute(Boolean result) throws SocketException, UnknownHostException {
		if (result == true) {
			String dir = ComicUtil.getDownDir(mContext)  + "/download/" + mDownloadEpisode.comicId + File.separator;
			createDirPath(dir);
			// Pages go under download/{comicId}/{episodeId}/ in the download directory. Both
			// levels are created before the database is pointed at them.
			String dirPath = dir+ mDownloadEpisode.id + File.separator;
			createDirPath(dirPath);
			TableMetaComic.updateSourceAndTypeFromComic(mContext, mDownloadEpisode.comicId, dir, SourceType.DOWN.getValue());
			TableResEpisode.updateEpisodeSourcePath(mContext, dirPath, mDownloadEpisode.id);
			// Resumes after the pages already saved. With pageCount 20 and donePage 7 the loop
			// fetches pages 7 to 19; with donePage 20 the task is marked done and the loop never
			// runs.
			int nStart = 0;
			if (mDownloadEpisode.donePage > 0) {
				nStart = mDownloadEpisode.donePage;
			}

			if (nStart == mDownloadEpisode.pageCount) {
				TableTaskDownload.setTaskDone(mContext, mDownloadEpisode.id);
			}
			for (int i = nStart; i < mDownloadEpisode.pageCount; i++) {

				// Status and interrupt flag are re-read from the database before each page, so a
				// pause or interrupt takes effect at the next page boundary.
				if (DownloadEpisode.DownloadStatus.DOWNING.getValue() != TableTaskDownload
						.getDownStatus(mContext, mDownloadEpisode.id)) {
					mFaultNum = 0;
					return;
				}
				if(DownloadEpisode.DownloadInterrupt.INTERRUPT.getValue() == TableTaskDownload
						.getInterruptFlag(mContext, mDownloadEpisode.id)){
					mFaultNum = 0;
					return;
				}
				// run is called in place, so each page finishes before the next check.
				new DownloadImage(mSlideInfo, mDownloadEpisode,
						mContext, dirPath, i).run();

			}
			// An episode whose stored page count is zero or negative is marked for refresh
			// instead.
			if (mDownloadEpisode.pageCount <= 0) {
				TableTaskDownload.setTaskRefresh(mContext,
						mDownloadEpisode.id);
				mFaultNum = 0;
			}
		}
	}
	private void createDirPath(String path) {
		File file = new File(path);
		// An existing directory is left as it is; anything else goes to mkdirs.
		if (file != null && file.exists()) {
			if (file.isDirectory()) {
				return;
			}
		}
		// 创建文件夹
		file.mkdirs();
	}
	
	
	public void execute()  throws UnknownHostException, SocketException , IllegalArgumentException {
		onPostExecute(doInBackground());
	}

}
