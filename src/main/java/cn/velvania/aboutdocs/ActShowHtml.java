/*
 * Shows a titled web page whose title and URL come from an HtmlBody stored under "our_service" in
 * IntentHelper. Both strings are kept across recreation through the saved instance state. onCreate
 * reads the shared object first, then lets saved state overwrite it, and only then fills the
 * views.
 */
package cn.velvania.aboutdocs;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import appceo.base2.R;

import cn.velvania.commonutil.IntentHelper;

/**
 * 显示说明网页：标题和地址来自IntentHelper中"our_service"的HtmlBody
 */
public class ActShowHtml extends Activity {
	private static final String HTML_TITLE = "html_title";
	private static final String HTML_URL = "html_url";

	private TextView mTitle;
	private WebView mWebView;
	private String mTitleStr;
	private String mUrlStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_show_html);

		HtmlBody htmlBody = (HtmlBody) IntentHelper.getObjectForKey("our_service");
		if (htmlBody != null) {
			mTitleStr = htmlBody.getTitle();
			mUrlStr = htmlBody.getUrl();
		}
		// Runs after the IntentHelper read so that, on recreation, the saved strings replace
		// whatever the shared object holds now; if neither source has them, the fields stay null.
		tryToRecoverData(savedInstanceState);

		mTitle = (TextView) findViewById(R.id.html_title);
		mWebView = (WebView) findViewById(R.id.html_webview);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing the
		// URL to another app.
		mWebView.setWebViewClient(new WebViewClient());

		mTitle.setText(mTitleStr);
		mWebView.loadUrl(mUrlStr);
	}

	private void tryToRecoverData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mTitleStr = savedInstanceState.getString(HTML_TITLE);
			mUrlStr = savedInstanceState.getString(HTML_URL);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(HTML_TITLE, mTitleStr);
		outState.putString(HTML_URL, mUrlStr);
	}
}
