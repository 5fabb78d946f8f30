/*
 * Callback that receives the view built for an ad once it is ready.
 */
package com.velbetix.ad;

import android.view.View;

public interface AdLoadListener
{
	public void onAdLoaded(View ad);
}
