/*
 * Shows rotating ads in the given layout. The constructor starts an AdRefreshThread holding this
 * view, and refresh asks the shared AppConnection to load ads with this view as listener.
 * onAdLoaded stores the ad and posts an AdRefreshRunnable to the main thread. updateAdView swaps
 * the stored ad into the layout. onPause, DisplayAd and onDestory pause, resume and end the thread
 * to follow the host's lifecycle.
 */
package com.velbetix.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * 廣告橫幅: 由 AdRefreshThread 定時向 AppConnection 要求廣告, 並將載入的廣告放入指定的 layout
 */
public final class AdView implements AdLoadListener {

	/** 換廣告的間隔 (秒) */
	public static int refreshInterval = 30;

	Context context;
	int refreshCount = 0;

	private final RelativeLayout layout;
	/**
	 * Bound to the main looper, so the posted view swap runs on the UI thread whichever thread
	 * calls onAdLoaded.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because onAdLoaded writes it and updateAdView may read it on another thread.
	 */
	private volatile View loadedView;
	private AdRefreshThread refreshThread;

	public AdView(Activity activity, RelativeLayout layout) {
		this.context = activity;
		this.layout = layout;
		DisplayAd();
	}

	final void refresh() {
		AppConnection.getInstance(context).loadAds(this);
	}

	@Override
	public void onAdLoaded(View ad) {
		loadedView = ad;
		handler.post(new AdRefreshRunnable(this));
	}

	static void updateAdView(AdView adView) {
		View ad = adView.loadedView;
		// A null ad leaves the banner's current content as it is.
		if (ad != null) {
			adView.layout.removeAllViews();
			adView.layout.addView(ad);
		}
	}

	public void DisplayAd() {
		if (refreshThread == null) {
			refreshThread = new AdRefreshThread(this);
			refreshThread.start();
		} else {
			refreshThread.resumeRefresh();
		}
	}

	public void onPause() {
		if (refreshThread != null)
			refreshThread.pause();
	}

	/**
	 * Interrupting wakes the thread if it is waiting. Clearing the field lets a later DisplayAd
	 * start a new thread.
	 */
	public void onDestory() {
		if (refreshThread != null) {
			refreshThread.requestStop();
			refreshThread.interrupt();
			refreshThread = null;
		}
	}
}
