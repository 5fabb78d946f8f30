/*
 * Shows or hides a WebView ad and loads its URL; as an observer, it starts once a ContentSetting
 * subject reports that its settings are loaded.
 */
package piwi.tw.inappbilling.util.urlcontent;

import android.app.Activity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import piwi.tw.inappbilling.util.ResourceUtil;

/**
 * 控制顯示的廣告(Webview)
 *
 */
public class AdvControl implements IGetSettingFinishedObserver {

	private Activity _activity;
	/**
	 * Resource name of the WebView, which is turned into a view id on each start call.
	 */
	private String _advvwName;
	
	private AdvControl(){};
	
	public AdvControl(Activity activity, String advvwName){
		this._activity=activity;
		this._advvwName=advvwName;
	}
	
	private void checkAdvVisible(WebView advwv,String advurl){
		if(advurl==null|| advurl.length()==0){
			advwv.setVisibility(View.GONE);
		}else{
			advwv.setVisibility(View.VISIBLE);
		}
	}
	
	public void start(String advurl){
		int rid=ResourceUtil.getId(this._activity, this._advvwName);
		WebView advwv= this._activity.findViewById(rid);
		checkAdvVisible(advwv, advurl);
		WebSettings websettings = advwv.getSettings();
	    websettings.setSupportZoom(true);
	    websettings.setBuiltInZoomControls(true);
	    websettings.setJavaScriptEnabled(true);
	    // The URL is loaded even when the view was just hidden because the URL is null or empty.
	    advwv.loadUrl(advurl);
	}
	
	@Override
	public void update(IGetSettingFinishedSubject s) {
		// Other subjects are ignored, since only a ContentSetting supplies the ad URL.
		if(s instanceof ContentSetting){
			ContentSetting cs = (ContentSetting)s;
			start(cs.getAdvUrl());
		}
	}

}
