/*
 * Controls navigation inside WebViewActivity's web view. The first URL loads in place; any later
 * link is recorded as action type 3 with the activity's ad id and layout, then opened through an
 * ACTION_VIEW intent. When a page finishes, the activity's progress bar is hidden.
 */
package com.velbetix.ad;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velbetix.ad.action.ActionRecorder;
import com.velbetix.ad.model.ActionRequest;

final class AdWebViewClient extends WebViewClient
{
	private WebViewActivity activity;
	
	AdWebViewClient(WebViewActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) 
	{
		// getUrl is null until a page has loaded, so only the initial navigation stays inside this
		// view.
		if(view.getUrl() == null)
        {
        	view.loadUrl(url);
        }
        else
        {
        	ActionRequest request = new ActionRequest();					
			request.setActionType((short) 3);
			request.setAppId(AppConnection.getAppId());
			request.setAdType((short)1);
			request.setAdId(activity.adId);	
			request.setAdLayout(activity.adLayoutNo);
			request.setTime(AppConnection.getTimestamp());
			
			request.setContent(url);					
			ActionRecorder.recordAction(null,request);
			
	        AdLogger.info("adWebView", "Opening URL in new browser = [" + url +"]");
	        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
	        activity.startActivity(intent);
        }
        // Return true to indicate that we have handled things 
        return true;
    }
	
    @Override
    public final void onPageFinished(WebView view, String url)
    {
        // The progress bar may be absent, so it is checked for null before it is hidden.
        if(activity.progressBar != null)
        	activity.progressBar.setVisibility(View.GONE);
        
        super.onPageFinished(view, url);
    }
}
