/*
 * Extends the Unity player activity with a transparent full-screen overlay holding a
 * bottom-aligned ad banner, and with an entry point that starts a separate billing activity.
 * onCreate builds the banner and then hides it. The lifecycle callbacks forward pause, resume and
 * destroy to the banner and its connection singleton. Public methods that game code may call from
 * any thread post their work to the UI thread with runOnUiThread.
 */
package com.renlelin.slidingangel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.velbetix.ad.AdView;
import com.velbetix.ad.AppConnection;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import piwi.tw.inappbilling.ingame.PiwiBillingMainActivity;

public class ExtUnityPlayerActivity extends UnityPlayerActivity  {

	final String TAG = "ExtUnityPlayerActivity";
	final int PURCHASE_REQUEST = 1;

	private Activity mActivity;
	// -----------------------------------------------
	// VelbeTixJia
	// -----------------------------------------------
	private AdView mVelbeTixBanner;
	private RelativeLayout mVelbeTixLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// Must be set before createVelbeTixBanner, whose runnable builds every view from
		// mActivity.
		mActivity = this;
	    
	    // onCreate runs on the UI thread, so runOnUiThread runs the runnable at once and the
	    // banner layout exists before the next line hides it.
	    createVelbeTixBanner();
	    showVelbeTixBanner(false); 
		
	}

	@Override
	public void onDestroy() {
		if (mVelbeTixBanner != null) {
			// The connection singleton is torn down only when a banner was created; clearing the
			// field stops onPause and onResume from touching the destroyed banner.
			AppConnection connect = AppConnection.getInstance(this);
			connect.onDestory();
			
			mVelbeTixBanner.onDestory();
			mVelbeTixBanner = null;
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		UnityPlayer.UnitySendMessage("ModuleSystem", "ReceiveMemoryWarning","");
	}

	@Override
	public void onPause() {
		// A finishing activity skips the banner pause, since onDestroy disposes of the banner.
		if (!isFinishing() && mVelbeTixBanner != null) {
			mVelbeTixBanner.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mVelbeTixBanner != null) {
			mVelbeTixBanner.DisplayAd();
		}
	}
	
	/**
	 * Rounds to the nearest pixel: at density 1.5, 50 dp gives 50*1.5+0.5 = 75.5, cast to 75.
	 */
	int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Inverse of dip2px: 75 px at density 1.5 gives 75/1.5+0.5 = 50.5, cast to 50.
	 */
	int px2dip(float pxValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
	
	public String getCurrentLanguage(){
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		// Locale.toString joins language and country with an underscore, such as zh_TW, or gives
		// only the language when no country is set.
		String lang = config.locale.toString();		
	
		return lang; 
	}
	
	public void createVelbeTixBanner() {
		
		// Builds the overlay only once; the banner field is assigned at the end of the runnable.
		if (mVelbeTixBanner == null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					Log.d(TAG, "createVelbeTixBanner called !");
					
					RelativeLayout content = new RelativeLayout(mActivity);
					addContentView(content, new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
					content.setBackgroundColor(Color.TRANSPARENT);
					
					AppConnection.getInstance(mActivity);
					
					mVelbeTixLayout = new RelativeLayout(mActivity);
					// The banner strip spans the full width, is 50 dp high and is pinned to the
					// bottom of the overlay.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT,
							dip2px(50));
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					mVelbeTixLayout.setLayoutParams(params);
					content.addView(mVelbeTixLayout);

					mVelbeTixBanner = new AdView(mActivity, mVelbeTixLayout);

				}
			});
		}
	}
	
	public void showVelbeTixBanner(final boolean isShow) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				// Stays null until the runnable in createVelbeTixBanner has run, so earlier calls
				// are ignored; INVISIBLE keeps the strip's space in the layout.
				if (mVelbeTixLayout != null) {
					if (isShow) {						
						mVelbeTixLayout.setVisibility(View.VISIBLE);	
					}
					else {						
						mVelbeTixLayout.setVisibility(View.INVISIBLE);
					}
				}
				
			}
		});
	}

	//---------------------------------------------------------------------------------
	//1758
    void Request1758Purchase(String product, String userid, String facextra, String acctsrc){
    	// The billing activity reads these four extras by the same keys; it is started without
    	// asking for a result.
    	final Intent intent = new Intent(this, PiwiBillingMainActivity.class);
    	intent.putExtra("product", product);
    	intent.putExtra("userid", userid);
    	intent.putExtra("facextra", facextra);
    	intent.putExtra("acctsrc", acctsrc);
    	
        startActivity(intent);
    }
    
    // IAB1758
    public void Purchase1758Product(final String product, final String userid, final String facextra, final String acctsrc){
    	// Hops to the UI thread because game code may call this from the Unity thread.
    	mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Request1758Purchase(product, userid, facextra, acctsrc);	
			}
		});
    }
    //---------------------------------------------------------------------------------          

}
