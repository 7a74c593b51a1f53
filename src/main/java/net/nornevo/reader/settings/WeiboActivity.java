package net.nornevo.reader.settings;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.nornevo.reader.BaseActivity;
import net.nornevo.reader.R;

/**
 * Shows the app's weibo page (R.string.weibo_link) in a WebView; links open in the same view.
 */
public class WeiboActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getString(R.string.weibo_link));
	}
}
