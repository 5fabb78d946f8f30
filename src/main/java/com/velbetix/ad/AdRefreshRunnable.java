package com.velbetix.ad;

/**
 * Runnable that hands one refresh of its AdView to AdView.updateAdView.
 */
final class AdRefreshRunnable implements Runnable {

	private AdView adView;

	AdRefreshRunnable(AdView adView) {
		this.adView = adView;
	}

	@Override
	public final void run() {
		AdView.updateAdView(adView);
	}

}
