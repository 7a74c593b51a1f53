/*
 * Shows the about screen: the app's version name, the BUILD_ID value from manifest meta-data, a
 * button that opens a web page and a row that opens WeiboActivity. A second logo tap within 2000
 * ms of the recorded one exports diagnostics. The export copies the app's databases folder to a
 * folder named after the app on external storage, then writes a crash report beside it that also
 * gives the download directory and its free space. onCreate sets the layout, wires the widgets and
 * then calls needSwipeFinish().
 */
package net.nornevo.reader.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import net.nornevo.reader.BaseActivity;
import net.nornevo.reader.R;
import net.nornevo.reader.utils.ComicUtil;
import net.nornevo.reader.utils.CrashHandler;
import net.nornevo.reader.utils.FileUtil;

public class AboutUsActivity extends BaseActivity {
	
	/**
	 * Time of the tap that opened the current 2000 ms window; starting at 0 makes the first tap
	 * only record the time.
	 */
	private long lastLogoTapTime = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initWidgets, because findViewById returns null before it
		// and setOnClickListener would then throw.
		setContentView(R.layout.activity_about_us);
		
		initWidgets();
		
		needSwipeFinish();
	}
	
	/**
	 * 控件初始化
	 */
	private void initWidgets() {
		findViewById(R.id.img_logo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap more than 2000 ms after the recorded one only records the time. lastLogoTapTime
				// is not updated here, so every further tap within 2000 ms of the recorded one
				// runs exportDatabaseAndCrashLog() again.
				if (System.currentTimeMillis() - lastLogoTapTime > 2000) {
					lastLogoTapTime = System.currentTimeMillis();
				} else {
					Toast.makeText(getApplicationContext(), "感谢你的反馈！",
							Toast.LENGTH_SHORT).show();
					exportDatabaseAndCrashLog();
				}
			}
		});

		findViewById(R.id.btn_link).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(getString(R.string.web_link));
				
				// If no app can view this address, startActivity throws ActivityNotFoundException,
				// which is only logged, so the tap does nothing.
				try {
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		
		findViewById(R.id.lbl_weibo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AboutUsActivity.this, WeiboActivity.class));
			}
		});
		
		// 版本号
		try {
			// The label shows "V" plus the name, so "1.2" becomes "V1.2"; an empty or null name
			// leaves the layout's text, and any exception is only logged.
			String version = ComicUtil.getVersionName(getApplicationContext());
			if (!TextUtils.isEmpty(version)) {
				((TextView) findViewById(R.id.txt_version)).setText("V" + version);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Build ID
		try {
			// GET_META_DATA is needed so that metaData is filled in; the label shows the manifest
			// meta-data string stored under BUILD_ID.
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			((TextView) findViewById(R.id.txt_build)).setText(appInfo.metaData
					.getString("BUILD_ID"));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 备份数据库并导出崩溃日志
	 */
	private void exportDatabaseAndCrashLog() {
		try {
			// The parent of the "nornevo" database is the databases folder, which is copied as a
			// whole.
			File path = getDatabasePath("nornevo");
			// The destination is the external storage root plus File.separator plus the app_name
			// string.
			String distPath = Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name);
			
			// 数据库文件备份到外置存储器
			FileUtil.copyFolder(path.getParent(), distPath);
			
			// 保存崩溃日志
			String crashRec = CrashHandler.getInstance().getCrashReport(null);
			// The download directory and its usable space are appended to the report, with the
			// space formatted by Formatter as a readable size.
			String downDir = ComicUtil.getDownDir(this);
			crashRec += "downDir:" + downDir + ";getUsableSpace:"
					+ Formatter.formatFileSize(this, new File(downDir).getUsableSpace());
			// The report is written as distPath/nornevo.nornevo, beside the copied databases.
			String cFile = distPath + File.separator + "nornevo" + ".nornevo";
			FileUtil.saveStringToFile(crashRec, cFile);
		} catch (Exception e) {
			// Any failure to copy or write is only logged, and the thank-you toast has already
			// been shown by then.
			e.printStackTrace();
		}
	}
}
