/*
 * Application singleton. In onCreate it stores itself for getApp and copies saved settings into
 * Consts. It also creates a main-thread Handler and a background HandlerThread and installs the
 * crash handler. It lazily creates and shares a Volley request queue, a bitmap cache and an image
 * loader, and wraps one SharedPreferences file in typed get/put helpers. It keeps the list of open
 * activities that BaseActivity adds to and removes from, which exit and closeActivity use to
 * finish screens.
 */
package net.nornevo.reader;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.socket.JavaxSSLSocketFactory;
import net.nornevo.reader.utils.ComicSettings;
import net.nornevo.reader.utils.Consts;
import net.nornevo.reader.utils.CrashHandler;
import net.nornevo.reader.utils.cache.BitmapCacheForVolley;

/*
 * 实现基本单例模式,封装对activity的增删查
 */
public class ComicKongApp extends Application {

	
	public final static boolean DEBUG = false;
	public final static String	XML_NAME = "settings";
	
	private Thread mUiThread;
	private Handler mHandler;
	private HandlerThread mBackThread;
	private Handler mBackHandler;
	private static Object mActivitysLock = new Object();
	private List<Activity> mActivitys = new ArrayList<Activity>(); 
	private SharedPreferences mSharedPreferences;
	private Activity mCurrActivity;
	private static ComicKongApp sComicKongApp;
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;
	private BitmapCacheForVolley mBitmapCache;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that getApp returns this instance for any code that runs during the rest of
		// startup.
		setApp(this);
		
		loadSettings();
		//创建UI线程与工作线程Handler
		mHandler = new Handler();
		// onCreate runs on the main thread, so this records the thread that runOnUiThread compares
		// against.
		mUiThread = Thread.currentThread();
		
		// A single background thread, so tasks passed to runOnBackThread run one at a time, in the
		// order they were posted.
		mBackThread = new HandlerThread("backHandlerThread");
		mBackThread.start();
		mBackHandler = new Handler(mBackThread.getLooper());
		
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(this);
		
	}
	
	/*
	 * 基础功能:相当于Activity 对UI线程的操作
	 */
	public void runOnUiThread(Runnable action) {
	    // On the main thread the action runs synchronously; from any other thread it is queued to
	    // the main thread.
	    if (Thread.currentThread() != mUiThread)
	    	mHandler.post(action);
	    else
	        action.run();
	}
	/*
	 * 基础功能:相当于Activity 对工作线程的操作
	 */
	public void runOnBackThread(Runnable action) {
		mBackHandler.post(action);
	}
	/*
	 * 读取设置信息
	 */
	private void loadSettings(){
		ComicSettings comicSettings = ComicSettings.getInstance(this);
		Consts.setShowMode(comicSettings.getShowMode());
		Consts.isLandScreen = false;
		Consts.isRightDirection = comicSettings.isRightDirection();
		Consts.isLeftNail = comicSettings.isLeftNail();
		Consts.isFirstTime = comicSettings.getIsFirstTime();
		// The flag is stored as false immediately, so Consts.isFirstTime is true only in the
		// process that first loads the settings.
		if(Consts.isFirstTime == true){
			comicSettings.setIsFirstTime(false);
		}
		Consts.divMode = comicSettings.getDivMode();
		
	}
	
	
	
	//对象单例
	public static ComicKongApp getApp() {
		return sComicKongApp;
	}

	private void setApp(ComicKongApp app) {
		// Always stores this; the argument is not used.
		sComicKongApp = this;
	}
	
	public void setCurrActivity(Activity curr) {
		mCurrActivity = curr;
	}

	public Activity getCurrActivity() {
		return mCurrActivity;
	}
	
	//请求的等待队列，处理所有的请求
	public RequestQueue getRequestQueue() {
		// lazy initialize the request queue, the queue instance will be
		// created when it is accessed for the first time
		if (mRequestQueue == null) {
			// Created on the first call, with an HurlStack built on the app's own SSL socket
			// factory.
			mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(null, JavaxSSLSocketFactory.getSingleVerifyHttpsSocketFactory(getApplicationContext())));
		}

		return mRequestQueue;
	}

	// 图片请求缓存
	public BitmapCacheForVolley getBitmapCache() {
		if (mBitmapCache == null) {
			mBitmapCache = new BitmapCacheForVolley();
		}

		return mBitmapCache;
	}
	
	// 用来获取图片
	public ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			// The loader is built on the shared request queue and bitmap cache, creating them if
			// needed.
			mImageLoader = new ImageLoader(getRequestQueue(), getBitmapCache());
		}

		return mImageLoader;
	}
	
	// 是否可以写sd卡
	public boolean externalStorageWritable() {
		// The current mount state is read at each call; the stored copy is rewritten when it
		// differs.
		String state = getString("external_storage_state", null);
		// The stored state is refreshed when it is missing or differs from the current state; the
		// result uses the current state in either case.
		if (TextUtils.isEmpty(state) || !state.equals(Environment.getExternalStorageState())) {
			state = Environment.getExternalStorageState();
			putString("external_storage_state", state);
		}

		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/////use for shared preferences
	public void putString(String key, String value) {
		// commit writes synchronously on the calling thread; every put helper does the same.
		getSharedPreference().edit().putString(key, value).commit();
	}

	public String getString(String key, String defValue) {
		return getSharedPreference().getString(key, defValue);
	}

	public void putInt(String key, int value) {
		getSharedPreference().edit().putInt(key, value).commit();
	}

	public int getInt(String key, int defValue){
		return getSharedPreference().getInt(key, defValue);
	}
	
	public void putBoolean(String key, Boolean value) {
		getSharedPreference().edit().putBoolean(key, value).commit();
	}

	public Boolean getBoolean(String key, Boolean defValue) {
		return getSharedPreference().getBoolean(key, defValue);
	}
	
	
	private SharedPreferences getSharedPreference() {
		if (mSharedPreferences == null) {
			mSharedPreferences = getApplicationContext().getSharedPreferences(
					XML_NAME, Activity.MODE_PRIVATE);
		}
		return mSharedPreferences;
	}
	
	public void exit() {
		// Finishes every registered activity and then empties the list, all under the list lock.
		synchronized (mActivitysLock) {
			for(Activity activity:mActivitys){
				activity.finish();
			}
			mActivitys.clear();
		}
	   
	}
	
	public void addActivity(Activity activity){
		synchronized (mActivitysLock) {
			mActivitys.add(activity);
		}
	}
	
	public void removeActivity(Activity activity){
		mActivitys.remove(activity);
	}
	
	public void closeActivity(Activity activity){
		// Finds the first registered activity of the same class as the argument. It removes the
		// argument from the list and finishes the match. Returning straight after the removal
		// keeps the for-each loop from continuing over a list it has just changed.
		String clsName = activity.getClass().getName();
		synchronized (mActivitysLock) {
			for(Activity a : mActivitys){
				String c = a.getClass().getName();
				if(c.equals(clsName)){
					mActivitys.remove(activity);
					a.finish();
					return;
				}
			}
		}
	}
	
	
}
