/*
 * Reports ad actions (show or click, dial, initialisation) to a remote endpoint as form-encoded
 * POST bodies. recordAction first asks checkStatus whether the action should be suppressed, then
 * starts a background RecordTask. The task builds the body with buildRequestUrl and posts it. When
 * the server answers "1" to an initialisation report, the task writes a marker file named after
 * the app id in the cache directory. That marker and the per-ad timestamps in the AdInfo list are
 * the state checkStatus reads on later calls.
 */
package com.velbetix.ad.action;

import android.net.Uri;
import android.os.AsyncTask;

import com.velbetix.ad.AdLogger;
import com.velbetix.ad.AppConnection;
import com.velbetix.ad.HttpClient;
import com.velbetix.ad.model.ActionRequest;
import com.velbetix.ad.model.AdInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 动作记录器, 它负责将各种动作的记录发送到服务器
 */
public final class ActionRecorder {
	
	/**
	 * Holds only the most recently started task; each recordAction call replaces it.
	 */
	private static RecordTask recordTask = null;
	
	public static String buildRequestUrl(ActionRequest request) {
		// The body starts with "?", and an action type outside 1 to 4 leaves it as just "?"; only
		// the dial content is URI-encoded, and all other values are appended as they are.
		StringBuffer sb = new StringBuffer("?");

		switch(request.getActionType()){
   
		/*
		 *	ver={ver}&
		 *	appid={appid}&
		 *	adid={adid}&
		 *	deviceid={devid}& 
		 *	time={time}&
		 *	adlayout={adlayout}&
		 *	actiontype={actiontype}&
		 *	adtype={adtype}&
		 *	dt={devicetype}&
		 *	mac={device mac}&
		 *	content={url} or {word}
		 *	
		 *	(actiontype 是点击广告就是2, 点击拨号就是3)
		 */
			
		case 1:
		case 2:		//显示或点击
		case 4:		//初始化
			
			sb.append("ver=1.0&");
			sb.append("appid=" + request.getAppId() + "&");
			sb.append("adid=" + request.getAdId() + "&");
			sb.append("deviceid=" + AppConnection.getDeviceId() + "&");
			sb.append("time=" + request.getTime() + "&");
			sb.append("adlayout=" + request.getAdLayout() + "&");
			sb.append("actiontype=" + request.getActionType() + "&");
			sb.append("adtype=" + request.getAdType() + "&");
			sb.append("dt=2&");
			sb.append("mac=" + AppConnection.getMacAddress());
			break;

		case 3:		//点击拨号

			sb.append("ver=1.0&");
			sb.append("appid=" + request.getAppId() + "&");
			sb.append("adid=" + request.getAdId() + "&");
			sb.append("deviceid=" + AppConnection.getDeviceId() + "&");
			sb.append("time=" + request.getTime() + "&");
			sb.append("adlayout=" + request.getAdLayout() + "&");
			sb.append("actiontype=" + request.getActionType() + "&");
			sb.append("adtype=" + request.getAdType() + "&");
			sb.append("dt=2&");
			sb.append("mac=" + AppConnection.getMacAddress() + "&");
			// The dial content, such as a number or URL, is encoded so that characters like & or
			// spaces do not split the parameters.
			sb.append("content=" + Uri.encode(request.getContent()));
			break;
		}
		return sb.toString();
	}
	
	/**
	 * Returns stateAlreadyRecorded when the action is suppressed; otherwise it returns stateNone
	 * right after starting the task, so the server's answer never reaches the caller.
	 */
	public static short recordAction(Object target, ActionRequest request) {
		short result = AppConnection.stateNone;

		// 检查广告记录的不同状态
		short status = checkStatus(target, request);
		
		if (status == AppConnection.stateAlreadyRecorded) {
			result = AppConnection.stateAlreadyRecorded;
		}
		else {
			recordTask = new RecordTask();
			recordTask.setRequest(request);
			recordTask.setTarget(target);
			
			recordTask.execute();		
		}

		return result;
	}

	private static short checkStatus(Object target, ActionRequest request) {

		short result = AppConnection.stateNone;
		
		switch (request.getActionType()) {
	    case 2:
	        long timestamp = 0;
	    	AdInfo info = null;
	    	try {
		        // For clicks the target is the ad's list index as a string; any parse or lookup
		        // failure is swallowed, leaving timestamp 0 and info null, so the click is sent
		        // without throttling.
		        int pos = Integer.parseInt((String)target);
	            List<AdInfo> infos = AppConnection.getInstance(null).getAds();
	        	
	            if ((infos.size() > 0) && pos < infos.size()) {
	    	    	info = infos.get(pos);
	    			timestamp = info.getTimestamp();
		        } else {
		        	info = null;
		        }
	    	} catch (Exception e) {}
	        
			// First click on this ad: stamp it and let the report go.
			if (timestamp == 0) {
				long time = System.currentTimeMillis();
				
				if (info != null) {
					info.setTimestamp(time);
				}
			}
			else {
				long time = System.currentTimeMillis();
				long diff = time - timestamp;
				
				// Minutes are truncated, so a click 5 min 59 s after the last one gives 359000 ms,
				// then 359 s, then 5 min, which is at most 5 and is suppressed; at 6 min the click
				// is sent. A zero or negative difference neither suppresses nor restamps.
				if (diff > 0) {
					diff /= 1000;
					diff /= 60;
					
					if (diff <= minIntervalMinutes) {
						result = AppConnection.stateAlreadyRecorded;
					}
					
					// Restamped even when suppressed, so repeated clicks keep pushing the window
					// forward.
					if (info != null) {
						info.setTimestamp(time);
					}
				}
			}
			break;
			
		case 3:
			break;
			
		case 4:
			// Without a cache directory no marker can be checked, so initialisation is always
			// reported.
			if (AppConnection.cacheDir.length() > 0) {
				File file = new File(AppConnection.cacheDir + File.separator + AppConnection.getAppId());

				if (file.exists()) {
					// 初始化文件已存在, 不再记录
					result = AppConnection.stateAlreadyRecorded;
				}
			}
			break;
		}
		
		return result;
	}
	
	private static short writeFile(String uri, String content) {

		// Returns 0 on success and 1 on any open or write failure; try-with-resources closes the
		// stream either way, and getBytes uses the platform default charset.
		short result = 0;

		try (FileOutputStream fOut = new FileOutputStream(uri)) {
			fOut.write(content.getBytes());
		} catch (FileNotFoundException e) {
			result = 1;
			AdLogger.warn("TestFile", "File not found.");
		} catch (IOException e) {
			result = 1;
			AdLogger.warn("TestFile", "File write error.");
		}

		return result;
	}
	
	private static int minIntervalMinutes = 5;
	
	static final class RecordTask extends AsyncTask<Void, Void, Object> {

		private ActionRequest request;
		private Object target;
		
		public final void setRequest(ActionRequest request) {
			this.request = request;
		}
		
		public final void setTarget(Object target) {
			this.target = target;
		}
		
		@Override
		protected final Object doInBackground(Void... args) {
			short result = AppConnection.stateNone;
			
			if (request == null) {
				result = AppConnection.stateRequestMissing;
			}
			
			HttpClient client = new HttpClient();
			String action = buildRequestUrl(this.request);
			
			System.out.println("action = " + action);
			String content = client.post("http://api.adservice.example/record.php", action);
			
			// An empty or missing response is only logged, and the method still returns true.
			if (content == null || content.length() == 0) {
				AdLogger.debug("ConnectTask", "网络错误");
			}
			else {
				// The server signals success with the single character 1; surrounding whitespace
				// is ignored.
				boolean status = content.trim().equals("1");
				
				result = status ? AppConnection.stateOk : AppConnection.stateParseError;

				if (result == AppConnection.stateOk) {
					switch (this.request.getActionType()) {
					case 4:
						if (AppConnection.cacheDir.length() > 0) {
							File file = new File(AppConnection.cacheDir + File.separator + AppConnection.getAppId());

							if (!file.exists()) {
								// The marker holds the request time, and its existence alone makes
								// later checkStatus calls skip initialisation.
								result = writeFile(AppConnection.cacheDir + File.separator + AppConnection.getAppId(), request.getTime());
								
								if (result == 0) {
									AdLogger.warn("actionManage", "write init file succeed");
								} else {
									AdLogger.warn("actionManage", "write init file wrong");
								}
							}
						}
						break;
					}
				} else {
					// 没记录上的情况不做处理
					return false;
				}
			}
			
			return true;
		}
	}
}
