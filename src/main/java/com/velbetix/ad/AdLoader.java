/*
 * Public entry point for ads. loadAd stores the listener in a static field and starts a new
 * AdLoadThread, interrupting the previous one if it is still alive. That thread calls display with
 * an ad's content stream. display builds an AdContentView for ad type 1, or an ImageView holding a
 * decoded bitmap for any other type. It then centers the view, stores it on the ad, attaches an
 * AdClickListener, records action type 1 and hands the view to the listener.
 */
package com.velbetix.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velbetix.widget.AdContentView;
import com.velbetix.ad.action.ActionRecorder;
import com.velbetix.ad.model.ActionRequest;
import com.velbetix.ad.model.AdInfo;

import java.io.InputStream;

/**
 * 對外公開的廣告元件類別<br>
 * 負責與伺服器取得廣告內容，顯示廣告與記錄廣告點擊事件<br>
 */
public final class AdLoader
{
	Context context;
	private View adView;
	/**
	 * Static and replaced by every constructor call, so all load threads share the client of the
	 * most recently created loader.
	 */
	static HttpClient httpClient = null;
	private AdLoadThread loadThread = null;
	public static int currentIndex = 0;
	
	private String adUrl = "";
		
	 public AdLoader(Context context)
	{
		this.context = context;
		AdLoader.httpClient = new HttpClient();
	}

	 static AdLoadListener adListener;
	 
	 final boolean display(InputStream is, AdInfo ad)
	{
		try
		{
			// The zone id is the current index as text; index 2 gives "2", which the click
			// listener records with the click.
			String zoneId = String.valueOf(AdLoader.currentIndex);
			//produce view by ad type
			switch (ad.getAdType()) 
			{
				case 1:
					adView = new AdContentView(context, is);
					break;
				default:
					adView = new ImageView(context);
					
					@SuppressWarnings("deprecation")
					Bitmap image = BitmapFactory.decodeStream(is);
					if(image != null)
						((ImageView) adView).setImageBitmap(image);
					else
					{
						AdLogger.error("NOT SUPPORT", "ad file not support");
					}
					break;
			}
			
			adView.setBackgroundColor(android.graphics.Color.BLACK);
			
			RelativeLayout.LayoutParams layout = new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layout.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			adView.setLayoutParams(layout);
			ad.setView(adView);
			adView.setOnClickListener(new AdClickListener(this,ad,zoneId));
	
			//記錄廣告曝光事件
			ActionRequest request = new ActionRequest();					
			request.setActionType((short) 1);
			request.setAppId(AppConnection.getAppId());
			request.setAdType((short)1);
			request.setAdId(ad.getAppId());
			request.setAdLayout(ad.getLayout());
			request.setTime(AppConnection.getTimestamp());
			request.setContent(ad.getAdId());
			ActionRecorder.recordAction(null,request);

			adListener.onAdLoaded(adView);
			return true;
		}
		catch (Exception ex) 
		{
			// Any exception, including one thrown by the listener, ends up here and makes display
			// return false.
			AdLogger.error("Display Ad", "Error parsing XML: " + ex.toString());
			ex.printStackTrace();
		}
		
		return false;
	}
	
	
	/**
	 * Synchronized so two calls cannot both replace loadThread at once and leave an extra thread
	 * untracked.
	 */
	public final synchronized void loadAd(String url, String zoneId, AdLoadListener listener)
	{
		adUrl = url;
		
		AdLoader.adListener = listener;
		
		if(loadThread != null)
		{
			if(loadThread.isAlive())
				loadThread.interrupt();
		
			loadThread = null;
		}
		
		//每次摘取僅需開啟一個新的執行緒
		//遠端讀取廣告與記錄為耗時的動作故在背景執行
		loadThread = new AdLoadThread(this);
		loadThread.start();		
	}
}
