/*
 * Loads one page in a WebView with JavaScript and DOM storage on, and keeps followed http(s) links
 * inside it. The back key walks the page history before closing the screen. fixedTitle, set once
 * in onCreate, decides whether the title bar stays as given or follows each page's title. A
 * progress bar tracks loading and hides at 100.
 */
package com.dorneren.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorneren.utils.Utils;

/**
 * A web page inside the app. Extras: viewurl (the page; without it the help page) and viewtitle
 * (the title bar; without it the page's own title).
 */
public class NetworkActivity extends Activity {
	public static final String HELP_URL = "https://app.example/index.php?c=help";
	private WebView webView;
	private ProgressBar progress_webview;
	private TextView head_title;
	private boolean fixedTitle;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_network);

		String viewurl = getIntent().getStringExtra("viewurl");
		String viewtitle = getIntent().getStringExtra("viewtitle");
		// The help title comes only with the help page. A caller's page with an empty viewtitle
		// shows the page's own title instead.
		if (Utils.isEmpty(viewurl)) {
			viewurl = HELP_URL;
			if (Utils.isEmpty(viewtitle)) {
				viewtitle = getString(R.string.network_help_title);
			}
		}

		findViewById(R.id.btn_history).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		head_title = (TextView) findViewById(R.id.head_title);
		fixedTitle = !Utils.isEmpty(viewtitle);
		if (fixedTitle) {
			head_title.setText(viewtitle);
		}

		progress_webview = (ProgressBar) findViewById(R.id.progress_webview);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links stay in this screen.
				if (url.startsWith("http://") || url.startsWith("https://")) {
					view.loadUrl(url);
					return true;
				}
				return false;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progress_webview.setProgress(newProgress);
				// The bar hides at 100, and the first progress of a new load shows it again.
				progress_webview.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (!fixedTitle && title != null) {
					head_title.setText(title);
				}
			}
		});
		webView.loadUrl(viewurl);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through page history first; the screen closes only when there is none left.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			// The WebView is destroyed before the activity so that it releases its resources.
			webView.destroy();
		}
		super.onDestroy();
	}
}
