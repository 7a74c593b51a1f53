/*
 * Base activity for the app's screens. It registers each instance in the application's activity
 * list and puts an empty View behind the sliding menu. It also detects when the app has left the
 * foreground, through a screen-off broadcast or through a top-task check in onStop. The result
 * goes into the static flag mRunningBack, which all subclasses share, so the next activity to
 * resume opens UnLockActivity and clears the flag. The per-instance hasOpenLockActivity keeps the
 * stop caused by that lock screen from setting the flag again. It also adds centered toast helpers
 * and a cached screen-diagonal calculation.
 */
package net.nornevo.reader;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import net.nornevo.reader.fragment.TitleFragment;
import net.nornevo.reader.pwd.UnLockActivity;
import net.nornevo.reader.ui.SwipeFinishUtil;
import net.nornevo.reader.utils.Log;

public class BaseActivity extends SlidingFragmentActivity {
	/**
	 * Filled in onCreate with the runtime subclass's simple name, so log lines identify the
	 * concrete screen.
	 */
	public String TAG = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = this.getClass().getSimpleName();

		ComicKongApp.getApp().addActivity(this);
		// 设置触摸屏幕的模式
		getSlidingMenu().setTouchModeAbove(2);
		// An empty View serves as the behind content that the sliding menu requires.
		setBehindContentView(new View(this));

		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(mScreenBroadcastReceiver, new IntentFilter(
				Intent.ACTION_SCREEN_OFF));
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// Keeps the title fragment in step with the window title when the layout contains that
		// fragment.
		TitleFragment f = (TitleFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_title);
		if (f != null) {
			f.setTitle(title);
		}
	}

	@Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);
		TitleFragment f = (TitleFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_title);
		if (f != null) {
			f.setTitle(titleId);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
		// Cleared on pause and set again in onResume, so the application's current activity is
		// null while no BaseActivity is in front.
		ComicKongApp.getApp().setCurrActivity(null);
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.i(TAG, "onStop isToBack 1= " + mRunningBack);
		// If this activity has just opened the lock screen, that screen caused this stop, so the
		// background check is skipped.
		if (!hasOpenLockActivity) {
			mRunningBack = isApplicationBroughtToBackground(this);
		}
		Log.i(TAG, "onStop isToBack 2= " + mRunningBack);
	}

	@Override
	protected void onResume() {
		super.onResume();

		ComicKongApp.getApp().setCurrActivity(this);
		MobclickAgent.onResume(this);

		// The flag is static, so whichever BaseActivity resumes first after the app returns opens
		// the lock screen. It then clears the flag so that only one lock screen opens.
		if (mRunningBack) {
			Log.i(TAG, "onResume isToBack = " + mRunningBack);
			UnLockActivity.open(this);
			hasOpenLockActivity = true;

			mRunningBack = false;
		} else {
			hasOpenLockActivity = false;
		}
	}

	protected boolean isApplicationBroughtToBackground(Context context) {
		  ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		  // Looks only at the single top task; when the list is empty the method returns false.
		  List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		  if (!tasks.isEmpty()) {
		      ComponentName topActivity = tasks.get(0).topActivity;
		      // The app counts as backgrounded only when the top activity belongs to a different
		      // package.
		      if (!topActivity.getPackageName().equals(context.getPackageName())) {
		          return true;
		      }
		   }
		    return false;

		 }
	
	public void showLongToast(String toast) {
		Toast ts = Toast.makeText(this, toast, Toast.LENGTH_LONG);
		// All four helpers center the toast on screen instead of using the default position.
		ts.setGravity(Gravity.CENTER, 0, 0);
		ts.show();
	}

	public void showLongToast(int resourceId) {
		Toast ts = Toast.makeText(this, resourceId, Toast.LENGTH_LONG);
		ts.setGravity(Gravity.CENTER, 0, 0);
		ts.show();
	}

	public void showShortToast(String toast) {
		Toast ts = Toast.makeText(this, toast, Toast.LENGTH_SHORT);
		ts.setGravity(Gravity.CENTER, 0, 0);
		ts.show();
	}

	public void showShortToast(int resourceId) {
		Toast ts = Toast.makeText(this, resourceId, Toast.LENGTH_SHORT);
		ts.setGravity(Gravity.CENTER, 0, 0);
		ts.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared flag when any BaseActivity is destroyed.
		mRunningBack = false;
		ComicKongApp.getApp().setCurrActivity(null);
		ComicKongApp.getApp().removeActivity(this);
		unregisterReceiver(mScreenBroadcastReceiver);
	}

	/**
	 * 需要向右滑动finish
	 */
	public void needSwipeFinish() {
		new SwipeFinishUtil(this).init(this);
	}

	private BroadcastReceiver mScreenBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				// The screen turned off while the app was in front, so the next resume should show
				// the lock screen.
				if (!isApplicationBroughtToBackground(context)) {
					mRunningBack = true;
				}

				Log.i(TAG, "onReceive isToBack = " + mRunningBack);
			}
		}
	};

	private double mScreenInches = 0.0;

	/*
	 * 是否在锁屏之前
	 */
	private static boolean mRunningBack = false;

	private boolean hasOpenLockActivity = false;

	/**
	 * 计算屏幕对角线的英寸数
	 */
	public double getScreenInches() {
		// 0 marks a value not yet computed; afterwards the cached value is returned.
		if (mScreenInches == 0) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			// The diagonal is the square root of (width / xdpi)² plus (height / ydpi)². For
			// example, 1080 px at 400 dpi gives 2.7 in and 1920 px at 400 dpi gives 4.8 in, so
			// sqrt(7.29 + 23.04) ≈ 5.51 in.
			double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
			double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
			mScreenInches = Math.sqrt(x + y);
		}

		return mScreenInches;
	}
}
