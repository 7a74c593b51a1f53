/*
 * Builds request URLs for the comic server's store, search, category, recommendation and ad
 * endpoints and sends them through the app's shared Volley request queue. Each request hands the
 * caller's listener either the raw response string or an error message. Most catalogue URLs
 * combine the host name and version id from HttpUtils with URL-encoded path parts. Ad data follows
 * a two-step path: cached JSON from app storage is parsed and reported to the caller, then a fresh
 * request rewrites that cache and queues downloads of payload files on a background thread. Device
 * registration instead posts a form with Apache HttpClient on its own thread.
 */
package net.nornevo.reader.api;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.model.ad.AdItem2;
import net.nornevo.reader.model.ad.AdParser2;
import net.nornevo.reader.model.ad.Control2;
import net.nornevo.reader.model.ad.PayloadItem2;
import net.nornevo.reader.net.HttpUtils;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.DownloadTask;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class VolleyApi {

	/**
	 * The uuid is placed in the path without encoding, so it must already be URL-safe.
	 */
	public static void getRecommendOfDetail(final String uuid, final OnResponseListener listener) {
		String reqURL = "https://" + HttpUtils.getHostName() + "/" + HttpUtils.getVersionID() + "/recommend/comic/" + uuid + "/?format=json";
		Log.e("TTT", "URL = " + reqURL);
		getStringRequest(reqURL, listener);
	}

	public static void getStoreBanner(final OnResponseListener listener) {
		String reqURL = "http://" + HttpUtils.getHostName() + "/banner/?format=json&platform=ios";
		getStringRequest(reqURL, listener);
	}

	public static void getStoreHot(final OnResponseListener listener) {
		String reqURL = null;
		try {
			// Encodes the fixed category name as UTF-8 percent-escapes so it can sit in the URL
			// path; page 0 with ten items is the same request shape getStoreNew uses.
			reqURL = URLEncoder.encode("最近更新", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		reqURL = "https://" + HttpUtils.getHostName() + "/" + HttpUtils.getVersionID() + "/index/cat/" + reqURL + "/page/0" + HttpUtils.getReqTail() + "&page_size=10";
		getStringRequest(reqURL, listener);
	}

	public static void getStoreNew(final OnResponseListener listener) {
		String reqURL = null;
		try {
			reqURL = URLEncoder.encode("本周排行", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		reqURL = "https://" + HttpUtils.getHostName() + "/" + HttpUtils.getVersionID() + "/index/cat/" + reqURL + "/page/0" + HttpUtils.getReqTail() + "&page_size=10";
		getStringRequest(reqURL, listener);
	}

	/**
	 * The caller's listener is driven only by the cached copy: onSuccess for a non-empty parsed
	 * list, onFail otherwise. The network response below never reaches the listener; it only
	 * replaces or clears the cache, so fresh ads appear on a later call.
	 */
	public static void getAdData(final String adPosition, int screenWidth, int screenHeight, double avgInches, final OnAdDataResponseListener listener){
		// One storage key per position, e.g. position "home" gives "ad_home".
		final String adCacheKey = "ad_"+adPosition;
		// Serve the cached ads first, then refresh the cache from the server
		final String adCacheJson = ComicKongApp.getApp().getString(adCacheKey, null);
		AdParser2.ADParseListener2 adParseListener = new AdParser2.ADParseListener2() {
			@Override
			public void onSuccess(final List<AdItem2> adList) {
				if (adList == null || adList.size() == 0) {
					listener.onFail();
				} else {
					listener.onSuccess(adList);
				}
			}

			@Override
			public void onFail(final String error) {
				listener.onFail();
			}
		};
		AdParser2.parseAD(adCacheJson, adParseListener);

		// The pixel parameter sends both orientations as a percent-encoded JSON string array, so
		// 1080 by 1920 decodes to ["1080x1920","1920x1080"]. The version segment is fixed here
		// rather than taken from HttpUtils.
		final String reqURL
				= "https://" + HttpUtils.getHostName() + "/v8.3/ad_position/" + adPosition + "/ads/"
				+ "?platform=android"
				+ "&language=zh-Hans"
				+ "&inch=" + avgInches
				+ "&pixel=[%22" + screenWidth + "x" + screenHeight + "%22,%22" + screenHeight + "x" + screenWidth + "%22]"
				+ "&format=json" ;
		Log.e("TTT","URL "+reqURL);
		getStringRequest(reqURL, new OnResponseListener() {
			@Override
			public void onResponse(final String response) {
				Log.w("TTT","resp "+adPosition+ " || "+response);
				AdParser2.ADParseListener2 adParseListener = new AdParser2.ADParseListener2() {
					@Override
					public void onSuccess(final List<AdItem2> adList) {
						if (adList != null && adList.size() != 0) {
							// Only a response that parses to at least one ad overwrites the cache,
							// so an empty list leaves the previously cached ads in place.
							ComicKongApp.getApp().putString(adCacheKey, response);

							// A new thread is started for each refresh; its handler runs the
							// downloads one at a time in the order they are posted.
							HandlerThread backThread = new HandlerThread("AdHnadlerThread");
							backThread.start();
							Handler backHandler = new Handler(backThread.getLooper());

							for (int i = 0; i < adList.size(); i++) {
								AdItem2 item = adList.get(i);
								if(item==null)continue;
								List<Control2> controls =item.controls;
								if(controls==null)continue;
								for(int j=0;j<controls.size();j++){
									Control2 controlItem=controls.get(j);
									if(controlItem==null)continue;
									List<PayloadItem2> payloadItems=controlItem.payloads;
									if(payloadItems==null)continue;
									for(int k=0;k<payloadItems.size();k++){

										PayloadItem2 pItem=payloadItems.get(k);
										if(pItem==null)continue;
										String fileUrl=pItem.file;
										if(ComicUtil.isEmpty(fileUrl)){
											continue;
										}
										// The file name is the last path segment, e.g.
										// ".../img/a.png" becomes "a.png", saved under the
										// download directory.
										String fileName = fileUrl.substring(fileUrl.lastIndexOf("/")+1);
										File file = new File(FileUtil.getDownloadDir().getAbsoluteFile() + File.separator + fileName);
										backHandler.post ( new DownloadTask(fileUrl,file));
									}
								}
							}
							// The thread ends once the downloads posted above have run.
							backThread.quitSafely();
						}
					}

					@Override
					public void onFail(final String error) {
						// A parse failure here, or a network error below, replaces the cached JSON
						// with an empty string, dropping the previously cached ads.
						ComicKongApp.getApp().putString(adCacheKey, "");
					}
				};
				AdParser2.parseAD(response, adParseListener);
			}

			@Override
			public void onError(String error) {
				ComicKongApp.getApp().putString(adCacheKey, "");
			}
		});
	}

	/**
	 * Percent-encodes the caller's category for the path; pages hold 30 items and pageIndex goes
	 * straight into the path.
	 */
	public static void getCategoryResult(final String content, int pageIndex, final OnResponseListener listener) {
		String reqURL = null;
		try {
			reqURL = URLEncoder.encode(content, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		reqURL = "https://" + HttpUtils.getHostName() + "/" + HttpUtils.getVersionID() + "/index/cat/" + reqURL + "/page/" + pageIndex + HttpUtils.getReqTail() + "&page_size=30";
		getStringRequest(reqURL, listener);
	}

	/**
	 * The phrase goes into the keyphrase query parameter after UTF-8 form encoding, so spaces
	 * become '+'.
	 */
	public static void getSearchResult(final String content, int pageIndex, final OnResponseListener listener) {
		String reqURL = null;
		try {
			reqURL = URLEncoder.encode(content, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		reqURL = "https://" + HttpUtils.getHostName() + "/" + HttpUtils.getVersionID() + "/search/?keyphrase=" + reqURL + "&page_index=" + pageIndex+ "&page_size=20&format=json";
		getStringRequest(reqURL, listener);
	}

	/**
	 * Same request as getCategoryResult, using the fixed category string also used by getStoreHot.
	 */
	public static void getFreeComics(int pageIndex, final OnResponseListener listener) {
		String cat = "最近更新";
		try {
			cat = URLEncoder.encode(cat, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String reqURL = "https://" + HttpUtils.getHostName() + "/" + HttpUtils.getVersionID() + "/index/cat/" + cat + "/page/" + pageIndex + HttpUtils.getReqTail() + "&page_size=30";
		getStringRequest(reqURL, listener);
	}

	/**
	 * Sends a GET through the app-wide queue. A null or empty URL is dropped silently and the
	 * listener is never called. Volley errors reach onError through parseVolleyError.
	 */
	public static void getStringRequest(final String reqUrl, final OnResponseListener listener) {
		if (!TextUtils.isEmpty(reqUrl)) {
			StringRequest stringRequest = new StringRequest(reqUrl, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					listener.onResponse(response);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					listener.onError(parseVolleyError(error));
				}
			});
			ComicKongApp.getApp().getRequestQueue().add(stringRequest);
		}
	}

	/**
	 * A null body makes JsonObjectRequest issue a GET; the response is parsed into a JSONObject
	 * before onResponse runs.
	 */
	public static void getJsonRequest(final String reqUrl, final OnJsonResponseListener listener) {
		if (!TextUtils.isEmpty(reqUrl)) {
			JsonObjectRequest jrRequest = new JsonObjectRequest(reqUrl, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					listener.onResponse(response);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					listener.onError(parseVolleyError(error));
				}
			});
			ComicKongApp.getApp().getRequestQueue().add(jrRequest);
		}
	}

	/**
	 * Runs on a new thread, so the listener is called from that thread rather than the caller's. A
	 * 201 status passes the response body, and any other status passes "{}". Any exception,
	 * including a network failure, goes to onError with its message.
	 */
	public static void registerAod(final String appId, final String appVer, final String deviceIdentity,
			final OnResponseListener listener) {
		Thread registerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String respContent;
				try {
					String urlString = "http://u.api-host.example/v0.3/member/aod/";
					HttpPost httpPostRequest = new HttpPost(urlString);
					httpPostRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("app_name", appId));
					nameValuePairs.add(new BasicNameValuePair("app_version", appVer));
					nameValuePairs.add(new BasicNameValuePair("device_identity", deviceIdentity));
					// The identity is the device identity with the app id appended, e.g. "abc" and
					// "app" give "abcapp".
					nameValuePairs.add(new BasicNameValuePair("identity", deviceIdentity + appId));
					nameValuePairs.add(new BasicNameValuePair("device_token", ""));
					HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
					httpPostRequest.setEntity(entity);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse resp = httpClient.execute(httpPostRequest);
					int status = resp.getStatusLine().getStatusCode();
					// The body is read before the status check, so a failure while reading it
					// reports onError even when the status is 201.
					respContent = EntityUtils.toString(resp.getEntity(), "UTF-8");
					if (201 == status) {
						listener.onResponse(respContent);
					} else {
						listener.onResponse(new JSONObject().toString());
					}
				} catch (Exception e) {
					listener.onError(e.getMessage());
				}
			}
		});
		registerThread.start();
	}

	/**
	 * Returns "" for a null error; a non-null error without a message still yields null.
	 */
	private static String parseVolleyError(VolleyError error) {
		return error == null ? "" : error.getMessage();
	}

	/**
	 * onSuccess only ever receives a non-empty list; empty, null or unparsable cached data all map
	 * to onFail, which carries no reason.
	 */
	public interface OnAdDataResponseListener{
		void onSuccess(List<AdItem2> adList);
		void onFail();
	}

	/**
	 * Used for both the Volley string requests and the registration post.
	 */
	public interface OnResponseListener {
		void onResponse(String response);
		void onError(String error);
	}

	public interface OnJsonResponseListener {
		void onResponse(JSONObject jObj);
		void onError(String error);
	}

}
