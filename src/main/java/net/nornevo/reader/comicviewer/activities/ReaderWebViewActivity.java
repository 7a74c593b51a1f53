/*
 * Shows a comic page through a WebView. It reads the comic id, name and page from the launching
 * intent, quits with a toast if the page isn't a number, sets the title, and loads a remote reader
 * URL built from those extras. A WebViewClient hides the progress bar when a page finishes and
 * shows load errors as toasts. It also routes link clicks: one address closes the activity,
 * another goes to an external app through ACTION_VIEW, and the rest load in the same WebView.
 */
package net.nornevo.reader.comicviewer.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import net.nornevo.reader.BaseActivity;
import net.nornevo.reader.R;
import net.nornevo.reader.fragment.TitleFragment;
import net.nornevo.reader.ui.ProgressBarItem;
import net.nornevo.reader.utils.ComicUtil;

public class ReaderWebViewActivity extends BaseActivity {

	public static final String EXTRA_COMIC_ID = "comic_id";
	public static final String EXTRA_COMIC_NAME = "comic_name";
	public static final String EXTRA_PAGE = "page";

	private ProgressBarItem mProgressBar;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String cid = getIntent().getStringExtra(EXTRA_COMIC_ID);
		final String cName = getIntent().getStringExtra(EXTRA_COMIC_NAME);
		final String pageStr = getIntent().getStringExtra(EXTRA_PAGE);

		int page = 0;
		try {
			// Integer.valueOf throws NumberFormatException both for non-numeric text and for a
			// missing extra (null), so either case ends the activity before any layout is set.
			page = Integer.valueOf(pageStr);
		} catch (NumberFormatException e) {
			Toast.makeText(ReaderWebViewActivity.this, "数据有误",
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		setContentView(R.layout.activity_reader_webview);

		TitleFragment titleFragment = (TitleFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_title);

		// A null or empty name falls back to a fixed title.
		if (!ComicUtil.isEmpty(cName)) {
			titleFragment.setTitle(cName);
		} else {
			titleFragment.setTitle("易查漫画");
		}

		mProgressBar = (ProgressBarItem) findViewById(R.id.activity_reader_webview_progressbar);
		// The bar stays visible until the first onPageFinished, and nothing in this class shows it
		// again.
		mProgressBar.setVisibility(View.VISIBLE);

		final WebView webView = (WebView) findViewById(R.id.activity_reader_webview_webview);
		final WebSettings settings = webView.getSettings();

		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			settings.setAllowContentAccess(true);
		}

		settings.setJavaScriptEnabled(true);

		// 本地存储
		settings.setDomStorageEnabled(true);

		settings.setUseWideViewPort(false);

		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setAllowFileAccess(true);
		settings.setDatabaseEnabled(true);

		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);

		CookieManager.getInstance().setAcceptCookie(true);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// Returning true claims the alert, so no native alert dialog appears for page
				// scripts; the alert is confirmed, so the page script carries on.
				result.confirm();
				return true;
			}
		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// This fires for every finished load, including pages opened by link clicks below.
				mProgressBar.setVisibility(View.GONE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(ReaderWebViewActivity.this,
						"Sorry: " + description, Toast.LENGTH_SHORT).show();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view,
					final String url) {
				// Returning false for an empty URL leaves the WebView to handle it itself.
				if (ComicUtil.isEmpty(url)) {
					return false;
				}

				if (url.equals("http://www.reader-home.example/")) {
					// The activity closes and the WebView does not navigate, because the method
					// returns true below.
					finish();
				} else if (url
						.equals("http://manhua.yicha.cn/manhua/?site=YOUR_SITE_ID")) {
					// 打开默认浏览器
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				} else {
					// Posting defers the load until this callback has returned; the true result
					// below stops the WebView from also loading the URL itself.
					webView.post(new Runnable() {

						@Override
						public void run() {
							webView.loadUrl(url);
						}
					});
				}

		        return true;
			}
		});

		settings.setGeolocationEnabled(true);

		String kind = "";
		// A negative page selects kind fc and zero or more selects zc; for example page -1 gives
		// frd=-1&kind=fc, page 4 gives frd=4&kind=zc.
		if (page < 0) {
			kind = "fc";
		} else {
			kind = "zc";
		}

		String url = "http://yicha.cn/union/u.jsp?p=dmc&site=YOUR_SITE_ID&id="
				+ cid + "&frd=" + page + "&kind=" + kind;

		webView.loadUrl(url);
	}

}
