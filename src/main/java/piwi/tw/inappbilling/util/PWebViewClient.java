/*
 * Web view client that treats a page as loaded only after the last of a chain of redirects and
 * enforces a load timeout. Each onPageStarted starts a TimeoutDetected thread that polls every 50
 * ms while the shared _isContinue flag is true, and endProcess clears that flag and closes the
 * wait dialog. When the final URL contains Setting.BILLINGCP_ENDTEMP inside a WebViewActivity, its
 * close button is shown.
 */
package piwi.tw.inappbilling.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PWebViewClient extends WebViewClient {
	
	private Thread _timoutThread = null;
	/**
	 * Written on the UI thread and read by timeout threads, hence volatile; clearing it stops
	 * every running timeout thread at once.
	 */
	private volatile boolean _isContinue = true;
	private boolean _loadingFinished = true;
	private boolean _redirect = false;	
	private Activity _activity = null;
	
	private PWebViewClient() {}
	public PWebViewClient(Activity activity)
	{
		_activity = activity;
	}
	
	//多次onPageStarted必需確定是最後一次才被呼叫的onPageFinished,否則會取消
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {	     				
		_loadingFinished = false;      
		_isContinue = true;
		_timoutThread = new Thread(new TimeoutDetected(view, url));
		_timoutThread.start();				
	}

	private void doLoadFinishedProcess(WebView view, String url)
	{
			Log.i("onPageFinished", url);	
    		endProcess();
    		if ( url.indexOf(Setting.BILLINGCP_ENDTEMP) != -1)
    		{
    			if (_activity instanceof WebViewActivity)
    			{
    				var wvactivity = (WebViewActivity)_activity;
    				wvactivity.setBtnCloseWebViewVisible(true);
    			}
    		}
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
				
		// Trace: a link clicked mid-load sets _redirect in shouldOverrideUrlLoading; the
		// interrupted page's finish only clears _redirect, and the next finish, with _redirect
		// false, completes the load.
		if (!_redirect)
		{
		 	_loadingFinished = true;
		}
		
	    if (_loadingFinished && !_redirect) 
	    {
	       //HIDE LOADING IT HAS FINISHED
	    	doLoadFinishedProcess(view, url);
	    } 
		else
		{
			_redirect = false;
		}		
	}
	
	@Override
	public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl)
	{
    	endProcess();
    	UIHandler.startAlert(_activity, "Timeout", errorCode + ":" + description, true); 
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{			
		if (!_loadingFinished)
		{
			_redirect = true;
		}
		
		_loadingFinished = false;
		view.loadUrl(url);
		// Returning true stops the WebView's own navigation; the loadUrl above performs it
		// instead.
		return true;		
	}
	
	private void endProcess()
	{
		_isContinue = false;
		WaitDialog.createInstance().close();
	}
	
	public class TimeoutDetected implements Runnable
	{
		private WebView _view = null;
		private String _url =null;
		
		public TimeoutDetected(WebView view, String url)
		{
			_view = view;
			_url = url;
		}
		
		public void run() {
			long start = System.currentTimeMillis();
			while (_isContinue)
			{
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {					
					e.printStackTrace();
				}
				
                // Integer seconds: with a 20 s limit, 20999 ms gives 20 and waits, while 21000 ms
                // gives 21 and fires; onReceivedError then clears _isContinue, so the loop ends
                // after one alert.
                long times =  (System.currentTimeMillis() - start) / 1000;
				if ( times > Setting.LOAD_PAGE_TIMEOUT_SEC)
				{
	                onReceivedError(_view, -1, "timeout:" + _url , _url);
				}				
			}
		}
	 }
			   
}
