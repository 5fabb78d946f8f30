package com.renlelin.slidingangel;

import android.util.Log;

import net.emome.hamiapps.sdk.ForwardActivity;

/**
 * Opened first; after its license check, forwards to the activity named by getTargetActivity.
 */
public class CheckLicenseActivity extends ForwardActivity 
{
	private static final String TAG = "CheckLicenseActivity";
	//-----------------------------------------------------------------------------------
    //  Override super class methods
    //-----------------------------------------------------------------------------------
    /**
     * 返回需要转发的 Activity, 需要由開 發人員自行決定
     */
    @Override
    public Class getTargetActivity() 
    {
    	Log.d(TAG, "getTargetActivity");
    	
    	// Activity that receives the forward once the check completes.
    	return HamiIAPActivity.class;
    }
    
    /**
     * Return false if you want to cancel forwarding when no data connection available.
     * 無數據連線時, 是否需要執行 Activity forwarding
     */    
    @Override
    public boolean passOnUnavailableDataNetwork()
    {
    	Log.d(TAG, "passOnUnavailableDataNetwork");
    	
    	// True keeps forwarding even without a data connection; false would stop at this screen.
    	return true;
    }
    
    
}
