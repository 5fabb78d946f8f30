/*
 * Handles a tap on a displayed ad. It records an action of type 2 with the ad's fields and the
 * zone id it was built with, then opens WebViewActivity with ad.getAdId(), ad.getAppId() and the
 * layout as the extras "url", "adid" and "ad_layout_no".
 */
package com.velbetix.ad;

import android.content.Intent;
import android.view.View;

import com.velbetix.ad.action.ActionRecorder;
import com.velbetix.ad.model.ActionRequest;
import com.velbetix.ad.model.AdInfo;

final class AdClickListener implements View.OnClickListener 
{
	private final AdInfo ad;	
	private final String zoneId;
	/**
	 * Only the loader's context is used here, both to build the intent and to start the activity.
	 */
	private AdLoader adLoader;

	AdClickListener(AdLoader adLoader, AdInfo ad, String zoneId)
	{		
		this.adLoader = adLoader;
		this.ad = ad;		
		this.zoneId = zoneId;
	}

	@Override
	public final void onClick(View v)
	{		
		ActionRequest request = new ActionRequest();					
		request.setActionType((short) 2);
		request.setAppId(AppConnection.getAppId());
		request.setAdType((short)1);
		request.setAdId(ad.getAppId());
		request.setAdLayout(ad.getLayout());
		request.setTime(AppConnection.getTimestamp());
		request.setContent(ad.getAdId());					
		ActionRecorder.recordAction(zoneId,request);

		Intent intent = new Intent(adLoader.context,WebViewActivity.class);
		intent.putExtra("url", ad.getAdId());
		intent.putExtra("adid", ad.getAppId());
		intent.putExtra("ad_layout_no", ad.getLayout());
		adLoader.context.startActivity(intent);
	}
}
