/*
 * Hosts the Unity player full screen in a RelativeLayout root and forwards lifecycle,
 * configuration, focus and key events to it. The same root can also hold an ad banner. The banner
 * is built on the UI thread only when createVelbeTixBanner is called. It is pinned 50 dp tall to
 * the bottom over the player view and is shown or hidden by showVelbeTixBanner.
 */
package com.renlelin.slidingangel;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.velbetix.ad.AdView;
import com.velbetix.ad.AppConnection;
import com.unity3d.player.UnityPlayer;

public class MyUnityPlayerActivity extends Activity
{
	final String TAG = "MyUnityPlayerActivity";
	
	private UnityPlayer mUnityPlayer;
    private RelativeLayout mVelbeTixLayout;
    private AdView mVelbeTixBanner;
	private RelativeLayout mRootLayout;
    private Activity mActivity;

    // Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {    	
        super.onCreate(savedInstanceState);
        
        mActivity = this;
        
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        // Must come before setContentView below, since window features can't be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        mRootLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mRootLayout.setLayoutParams(layoutParam);
        setContentView(mRootLayout);
        
        mUnityPlayer = new UnityPlayer(this);
        
        // The player's hide_status_bar setting, defaulting to true, decides whether the window
        // goes full screen.
        if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true))
            getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                   WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // gles_mode defaults to 1 when missing, and init receives it with trueColor8888 set to
        // false.
        int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
        boolean trueColor8888 = false;
        mUnityPlayer.init(glesMode, trueColor8888);
        
        View playerView = mUnityPlayer.getView();
        mRootLayout.addView(playerView);
        playerView.requestFocus();
    }
    
    @Override protected void onDestroy ()
    {
		// Tears down the ad connection and banner only when createVelbeTixBanner has built one.
		if(mVelbeTixBanner != null)	{
			AppConnection.getInstance(this).onDestory();
			mVelbeTixBanner.onDestory(); 
			mVelbeTixBanner = null; 
		}    	
    	super.onDestroy ();
        // The player is quit after super.onDestroy; for a finishing activity, onPause has already
        // quit it as well.
        mUnityPlayer.quit();
    }
    
    // Pause Unity
    @Override protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
        
		// A finishing activity quits the player here; otherwise only the banner is paused, and
		// onResume brings both back.
		if(isFinishing())
		{
	        mUnityPlayer.quit();
		}
		else if(mVelbeTixBanner != null)
			mVelbeTixBanner.onPause();
    }

    // Resume Unity
    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
        
		if(mVelbeTixBanner != null)
			mVelbeTixBanner.DisplayAd(); 
    }
    
	/**
	 * Same rounding as in HamiIAPActivity: dp times density plus 0.5, truncated; 50 dp at density
	 * 3.0 gives 150 px.
	 */
	int dip2px(float dipValue)
	{ 
		final float scale = getResources().getDisplayMetrics().density; 
		return (int)(dipValue * scale + 0.5f); 
	} 
	
	int px2dip(float pxValue)
	{ 
		final float scale = getResources().getDisplayMetrics().density; 
		return (int)(pxValue / scale + 0.5f); 
	}    

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }    
    
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    /**
     * Each key handler returns the player's result, so Unity decides whether the key is consumed.
     */
    @Override public boolean onKeyMultiple(int keyCode, int count, KeyEvent event)
    {
        return mUnityPlayer.onKeyMultiple(keyCode, count, event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.onKeyDown(keyCode, event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.onKeyUp(keyCode, event);
    }
    
    /**
     * Not called from onCreate, so the banner exists only after outside code calls this; the null
     * check stops a second banner once one is built.
     */
    public void createVelbeTixBanner()		{
		if(mVelbeTixBanner == null)	{
			mActivity.runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	Log.d(TAG, "createVelbeTixBanner called !");
		        	
		    		AppConnection.getInstance(mActivity);
		    		
		    		// default height 50 dp, width full-screen
		        	mVelbeTixLayout = new RelativeLayout(mActivity);
		        	RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, dip2px(50));
		        	layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); 
		        	mVelbeTixLayout.setLayoutParams(layoutParam);	        	
		        	// Added after the player view, so the banner draws over the player's bottom
		        	// edge.
		        	mRootLayout.addView(mVelbeTixLayout);
		        	 
		        	mVelbeTixBanner = new AdView(mActivity, mVelbeTixLayout);	        	
		        }
		    });
		}
	}	
	    
	public void showVelbeTixBanner(final boolean show)	{
		mActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {				
	        	// Ignored until createVelbeTixBanner has built the layout.
	        	if(mVelbeTixLayout != null)	{
	        		if(show)
	        			mVelbeTixLayout.setVisibility(View.VISIBLE);
	        		else
	        			mVelbeTixLayout.setVisibility(View.INVISIBLE);		        			
	        	}
	        }
	    });
	}        
    	
}
