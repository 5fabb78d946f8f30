/*
 * Launches the in-app billing screen: it saves the product, user id, extra and account source from
 * the launching intent (or the defaults in Setting) to private shared preferences, then registers
 * notice and advertisement listeners with ContentSetting and requests remote settings for the
 * saved product behind a wait dialog. One button replaces this screen with InGameMainActivity. The
 * other fetches the product price list through GetUrlContentTask, whose reply arrives in
 * taskCompletionResult and opens ProductItemChoiceActivity. The static MAIN_ACTIVITY must be
 * assigned in onCreate before loadSetting runs, because loadSetting hands it to AdvControl.
 */
package piwi.tw.inappbilling.ingame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import piwi.tw.inappbilling.billingcp.ProductItemChoiceActivity;
import piwi.tw.inappbilling.util.GetUrlContentTask;
import piwi.tw.inappbilling.util.ITaskDelegate;
import piwi.tw.inappbilling.util.ResourceUtil;
import piwi.tw.inappbilling.util.Setting;
import piwi.tw.inappbilling.util.UIHandler;
import piwi.tw.inappbilling.util.WaitDialog;
import piwi.tw.inappbilling.util.event.IPurchaseResultEvent;
import piwi.tw.inappbilling.util.exception.InAppBillingException;
import piwi.tw.inappbilling.util.urlcontent.AdvControl;
import piwi.tw.inappbilling.util.urlcontent.ContentSetting;
import piwi.tw.inappbilling.util.urlcontent.NoticeLoad;

//數碼錢包 內購主程式
public class PiwiBillingMainActivity extends Activity implements ITaskDelegate{

	/**
	 * Holds the most recently created instance; it is used for error reports and the advertisement
	 * view.
	 */
	public static Activity MAIN_ACTIVITY;
	
	//********* Static Methed *********
	public static PiwiBillingMainActivity PURCHASE_MAIN = new PiwiBillingMainActivity();
	public static PiwiBillingMainActivity createInstance()
	{
		return PURCHASE_MAIN;
	}
	
	//********* Override Methed *********
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);				
	
		var layoutId = ResourceUtil.getLayoutId(this, "activity_piwibilling");
		setContentView(layoutId);

		Bundle extras = getIntent().getExtras();
		// Without extras the defaults are stored. With extras, a missing key makes getString
		// return null, and putString with null removes that key, so loadSetting would then fall
		// back to "piwi" for the product.
		if (extras == null)
		{
			saveUserData(
				Setting.PRODUCTDEFAULT
				, Setting.USERIDDEFAULT
				, Setting.FACEXTRADEFFAULT
				, Setting.ACCTSRCDEFAULT);
		}
		else
		{
			saveUserData(
					extras.getString("product") 
					, extras.getString("userid") 
					, extras.getString("facextra") 
					, extras.getString("acctsrc") );
		}
		
		// A Handler made with no arguments binds to the current thread's looper, so creating it
		// here ties alerts and toasts sent from background threads to the main thread.
		UIHandler.createUIHandler();
		
		MAIN_ACTIVITY = this;
		
		loadSetting();
		
		setBtnMyCardInGame();
		setBtnMyCardBilling();
	}

	private void saveUserData(String product, String userid, String facextra, String attsrc)
	{
		var spe = getSharedPreferences(Setting.APPNAME, Context.MODE_PRIVATE).edit();

		spe.putString("product", product);
		spe.putString("userid", userid);
		spe.putString("facextra", facextra);
		spe.putString("acctsrc", attsrc);
		// commit writes synchronously, so loadSetting, which runs later in onCreate, reads these
		// values back.
		spe.commit();
	}
	
	public void loadSetting()
	{
		try {
			var sp = getSharedPreferences(Setting.APPNAME, Context.MODE_PRIVATE);
			Log.i("loadSetting", sp.getString("product", ""));
			
			//註冊公告歷程
			var listener = new NoticeLoad();
			// Listeners registered here stay registered until onDestroy calls unRegisterAll.
			ContentSetting.createInstance().register(listener);
			
			var advc = new AdvControl(PiwiBillingMainActivity.MAIN_ACTIVITY, "advWebView");
			// The advertisement starts with whatever URL ContentSetting holds before the reload
			// below completes.
			advc.start( ContentSetting.createInstance().getAdvUrl() );
			ContentSetting.createInstance().register(advc);
			
			//讀取遠端設定
			WaitDialog.createInstance().show(this, "讀取設定資訊", "請稍後");
			ContentSetting.createInstance().reLoadSetting(this, sp.getString("product", "piwi"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the notice URL text in "noticeText" and closes the settings wait dialog; the String
	 * overload writes into a different view and leaves any dialog open.
	 */
	public void setNoticeText()
	{
		var tid = ResourceUtil.getId(this, "noticeText");
		TextView text = findViewById(tid);
		text.setText(ContentSetting.createInstance().getNoticeUrl());	
		WaitDialog.createInstance().close();
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
		
		ContentSetting.createInstance().unRegisterAll();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	public void setBtnMyCardInGame()
	{
		var tid = ResourceUtil.getId(this, "btnMyCardInGame");
		Button btnBilling = findViewById(tid);
						
		var activity = this;		
		btnBilling.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	try {
    				var intent = new Intent(activity, InGameMainActivity.class);
	        		// CLEAR_TOP reuses an existing InGameMainActivity in the task, and finish
	        		// removes this screen.
	        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        		activity.startActivity(intent);
	        		activity.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
            }});

	}	
	
	public void setBtnMyCardBilling()
	{
		var tid = ResourceUtil.getId(this, "btnMyCardBilling");
		Button btnBilling = findViewById(tid);
        	    		
		var activity = this;
		
		btnBilling.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	try {
            		
            		// This activity is both the context and the delegate, so the fetched content
            		// is delivered to taskCompletionResult.
            		GetUrlContentTask urlTask = new GetUrlContentTask(activity, activity);		  	            
		            urlTask.execute(ContentSetting.createInstance().getProductItemPriceUrl(), null, null);
		           
            		// The dialog opened after the task starts is closed in taskCompletionResult.
            		WaitDialog.createInstance().show(activity, "請稍後", "讀取品項資訊...");            		            		
            		            		            	 
				} catch (Exception e) {
					
					InAppBillingException.process(MAIN_ACTIVITY, 
			  				"BtnMyCardBilling", e.getLocalizedMessage());					
				}
            }});
	}

	/**
	 * A single static slot, so each registerAfterPurchase call replaces the previous listener.
	 */
	public static IPurchaseResultEvent _register = null;
	public static void registerAfterPurchase(IPurchaseResultEvent register)
	{
		_register = register;
	}

	@Override
	public void taskCompletionResult(String result) {
		
		// Passes the raw fetched text unparsed to the item-choice screen as the "result" extra,
		// then finishes this screen.
		WaitDialog.createInstance().close();
   	    
		Intent intent = new Intent(this, ProductItemChoiceActivity.class);
   	    intent.putExtra("result", result);   	            	    
   	    startActivity(intent);
   	    
   	    //先關閉自已
		finish();
	}
	
	public void setNoticeText(String text)
	{
		var tid = ResourceUtil.getId(this, "noticeTextView");
		TextView textView = findViewById(tid);
		textView.setText(text);
	}	
}
