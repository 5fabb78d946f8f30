/*
 * Reads an HTML ad stream fully into a UTF-8 string at construction. The WebView is created only
 * when the view is first attached, and it loads that string with no base URL. release destroys the
 * WebView and drops it.
 */
package com.velbetix.widget;

import android.content.Context;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 顯示 HTML 廣告 (FileType 1) 的元件: 在背景執行緒讀入內容, 放上畫面時才以 WebView 顯示
 */
public class AdContentView extends FrameLayout {

	private final String html;
	private WebView webView;

	public AdContentView(Context context, InputStream is) throws IOException {
		super(context);
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads in 4096-byte chunks until read returns -1 or 0. The stream is left open for the
		// caller to close.
		for (int n; (n = is.read(buffer)) > 0;)
			content.write(buffer, 0, n);
		html = content.toString("UTF-8");
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The guard stops a re-attach from adding a second WebView. After release, the next attach
		// builds a new one.
		if (webView == null) {
			webView = new WebView(getContext());
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			addView(webView);
		}
	}

	public void release() {
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
	}
}
