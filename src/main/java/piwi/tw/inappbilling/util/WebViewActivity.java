/*
 * Shows the page from the "url" extra in a JavaScript-enabled WebView driven by PWebViewClient.
 * Its close button starts hidden and is shown through setBtnCloseWebViewVisible. userDataUrl
 * builds such URLs for other screens from the user fields saved in preferences under
 * Setting.APPNAME.
 */
package piwi.tw.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

/**
 * 付款網頁: 載入 intent 的 url, 流程到結束頁時才顯示關閉按鈕
 */
public class WebViewActivity extends Activity {

	private Button _btnClose;

	/**
	 * 在 baseUrl 加上 PiwiBillingMainActivity 存下的 product, userid, facextra, acctsrc
	 */
	public static Uri.Builder userDataUrl(Context context, String baseUrl) {
		var sp = context.getSharedPreferences(Setting.APPNAME, Context.MODE_PRIVATE);
		var builder = Uri.parse(baseUrl).buildUpon();
		// Missing keys are still appended with empty values. With only userid "u1" saved, for
		// example, the query becomes product=&userid=u1&facextra=&acctsrc=.
		for (String key : new String[] { "product", "userid", "facextra", "acctsrc" })
			builder.appendQueryParameter(key, sp.getString(key, ""));
		return builder;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtil.getLayoutId(this, "activity_billing_webview"));

		_btnClose = findViewById(ResourceUtil.getId(this, "btnCloseWebView"));
		_btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// GONE rather than INVISIBLE, so the hidden button takes no layout space.
		setBtnCloseWebViewVisible(false);

		var webView = (WebView) findViewById(ResourceUtil.getId(this, "billingWebView"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new PWebViewClient(this));
		// The shared wait dialog opens before loading starts and stays open until something calls
		// WaitDialog close.
		WaitDialog.createInstance().show(this, "請稍後", "讀取網頁...");
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	public void setBtnCloseWebViewVisible(boolean visible) {
		_btnClose.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
