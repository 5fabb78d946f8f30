package com.velbetix.ad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Shows the page from the "url" extra in a WebView with a centred progress spinner.
 */
public class WebViewActivity extends Activity implements View.OnClickListener {

	ProgressBar progressBar;
	String adId = "0";
	String adLayoutNo = "0";

	private WebView webView = null;

	@Override
	public void onClick(View v) {
		// Finishes only when called with a null view; clicks on real views do nothing.
		if (v == null) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RelativeLayout mainLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams mainParam = new RelativeLayout.LayoutParams(100, 100);
		mainParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		mainLayout.setLayoutParams(mainParam);

		webView = new WebView(this);
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
		RelativeLayout.LayoutParams progressBarLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressBarLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressBarLayout);
		progressBar.setVisibility(View.VISIBLE);

		mainLayout.addView(webView);
		mainLayout.addView(progressBar);

		setContentView(mainLayout);

		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new com.velbetix.ad.AdWebViewClient(this));

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		// Missing extras leave adId and adLayoutNo null, replacing the "0" defaults.
		adId = intent.getStringExtra("adid");
		adLayoutNo = intent.getStringExtra("ad_layout_no");
		webView.loadUrl(url);
	}

	private class AdWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			AdLogger.debug("AdWebViewClient", "onPageStarted " + url);
			if (url == null)
				return;
			if (url.toLowerCase().startsWith("market://")) {
				Uri uri = Uri.parse(url);
				uri = Uri.parse(uri.toString().replace("#", "%23"));
				if (uri.getQuery() != null && uri.getQuery().length() > 0) {
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					String pkg = uri.getQueryParameter("id");
					if (pkg != null) {
						i.setClassName("com.android.vending", "com.google.android.finsky.activities.MarketBrowser");
					}
					WebViewActivity.this.startActivity(i);
					finish();
				} else {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/"));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setClassName("com.android.vending", "com.google.android.finsky.activities.MarketBrowser");
					WebViewActivity.this.startActivity(i);
					finish();
				}
				finish();
				return;
			}

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			AdLogger.debug("AdWebViewClient", "shouldOverrideUrlLoading: " + url);
			try {
				progressBar.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				AdLogger.error("HTMLAdView", "onPageStarted err: " + ex.getMessage());
			}
			if (url == null)
				return false;
			if (url.toLowerCase().startsWith("market://")) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setClassName("com.android.vending", "com.google.android.finsky.activities.MarketBrowser");
				WebViewActivity.this.startActivity(i);
			} else {
				String baseUrl = Uri.parse(url).buildUpon().query(null).build().toString();
				int dotIndex = baseUrl.lastIndexOf('.');
				String extension = baseUrl;
				if (dotIndex != -1) {
					extension = extension.substring(dotIndex + 1);
				}
				boolean doOpen = true;
				if (("html".equalsIgnoreCase(extension) || "htm".equalsIgnoreCase(extension)
						|| "png".equalsIgnoreCase(extension) || "jpg".equalsIgnoreCase(extension) || "jpeg"
							.equalsIgnoreCase(extension))) {
					doOpen = false;
				}
				if (doOpen) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					WebViewActivity.this.startActivity(intent);
				} else
					return false;
			}
			return true;
		}
	}

}
