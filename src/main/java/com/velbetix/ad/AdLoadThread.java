/*
 * Background job that shows the ad at the shared AdLoader.currentIndex and then moves that index
 * forward, wrapping to 0 after the last ad. If the ad already holds a view from an earlier pass,
 * that view goes straight to the listener and is logged as action type 1. Otherwise the ad's
 * content is read from a file in the cache directory named by its app id, or downloaded from
 * ad.getContent() when no such file exists, and passed to AdLoader.display. Errors are only
 * printed or logged, never rethrown.
 */
package com.velbetix.ad;

import com.velbetix.ad.action.ActionRecorder;
import com.velbetix.ad.model.ActionRequest;
import com.velbetix.ad.model.AdInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

final class AdLoadThread extends Thread
{
	private AdLoader adLoader;
	
	AdLoadThread(AdLoader adLoader)
	{
		this.adLoader = adLoader;
	}
	
	public final void run() 
	{
		boolean isAdshow = false; 		
		
		List<AdInfo> ads = AppConnection.getInstance(adLoader.context).getAds();
		
		if(ads.size()>0)
		{
			AdInfo ad = ads.get(AdLoader.currentIndex);
			
			// Reusing the stored view skips both the file read and the network request for this
			// ad.
			if(ad.getView() != null)
			{					
				AdLoader.adListener.onAdLoaded(ad.getView());

				ActionRequest request = new ActionRequest();					
				request.setActionType((short) 1);
				request.setAppId(AppConnection.getAppId());
				request.setAdType((short)1);
				request.setAdId(ad.getAppId());
				request.setAdLayout(ad.getLayout());
				request.setTime(AppConnection.getTimestamp());

				request.setContent(ad.getAdId());					
				ActionRecorder.recordAction(null,request);
			}
			else
			{               
    			File cacheDir = adLoader.context.getCacheDir();
    			
    			if( cacheDir == null || !cacheDir.exists())
    				cacheDir.mkdirs();
    			
    			String filename = cacheDir.getPath() + File.separator + ad.getAppId();
    			File file = new File(filename);
    			
			
    			// A clicked ad loses its cached file, which sends it down the download branch
    			// below. The flag is reset so the deletion happens once per click.
    			if(ad.isClicked())
    			{
    				if(file.exists())
    					file.delete();
    				
    				ad.setClicked(false);
    			}
    			
    			if(file.exists())
    			{       				
    				InputStream fis = null;
        			
    				try
    				{
    					fis = new FileInputStream(file);
        				// display returns false if building the view fails; the stream is closed
        				// in the finally block either way.
        				isAdshow = adLoader.display(fis, ad);
    				}
    				catch (FileNotFoundException e) 
    				{
    					e.printStackTrace();
    				}
    				finally
    				{
    				    if(fis != null)
    				    {
    				    	try {
    				    		fis.close();
    				    	}
    				    	catch (IOException e) {
    				    		e.printStackTrace();
    				    	}
    					}
    				}

    			}
    			else
    			{
    				HttpResponse response = AdLoader.httpClient.getResponse(ad.getContent(), "");

    				// Only an HTTP 200 response is displayed; a null response or any other status
    				// goes to the log call instead.
    				if (response != null && HttpStatus.SC_OK == response.getStatusLine().getStatusCode())
    				{
    					HttpEntity entity = response.getEntity();
    					
    					InputStream inputStream = null;

    					try
    					{
    						inputStream = entity.getContent();
    						isAdshow = adLoader.display(inputStream, ad);

    					}
    					catch (IllegalStateException e)
    					{
    						e.printStackTrace();
    					}
    					catch (IOException ioex)
    					{
    						ioex.printStackTrace();
    					}
    					finally
    					{
    						if (inputStream != null)
    						{
    							try
    							{
    								inputStream.close();
    							}
    							catch (IOException ioex)
    							{
    								ioex.printStackTrace();
    							}
    						}
    					}

    				}
    				else
    				{
    					AdLogger.debug("ConnectTask", "\u7121\u6cd5\u93c8\u63a5\u5ee3\u544a\u5716\u7247");
    				}
    			}
			}
		}

		// isAdshow is set only by display calls, so the reused-view path also reaches this log.
		if (!isAdshow)
		{
			AdLogger.debug("ConnectTask", "\u7121\u6cd5\u986f\u793a\u5ee3\u544a");
		}			
		
		// With three ads and index 2, the increment gives 3, which is >= 3, so the next load
		// starts at 0. With an empty list the index also goes back to 0.
		AdLoader.currentIndex++;
		if(AdLoader.currentIndex >= ads.size())
			AdLoader.currentIndex = 0;
	}
}
