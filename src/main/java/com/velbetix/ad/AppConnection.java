package com.velbetix.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.velbetix.widget.AdContentView;
import com.velbetix.ad.model.AdInfo;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Process-wide singleton that gathers app and device metadata, builds the query string once and
 * starts ConnectTask to fetch the ad list.
 */
public class AppConnection {

	private static AppConnection instance = null;
	private List<AdInfo> ads;
	private Context context = null;
	private ConnectTask connectTask = null;
	private static AdLoader adLoader = null;
	private static Time time = null;

	private String clientPackage = "";
	private String deviceModel = "";
	private String osVersion = "";
	private String countryCode = "";
	private String languageCode = "";
	private String simSerial = "";
	private String simOperator = "";
	private String dpi = "";
	private int screenWidth = 0;
	private int screenHeight = 0;
	private String screenLayout = "";
	String queryString = "";
	private int primaryColor = 0;
	private String appVersion = "";
	private String libraryVersion = "";
	private String longitude = "";
	private String latitude = "";
	private String locationAccuracy = "";
	private String referralUrl = "";

	public static String cacheDir = "";
	private static String appId = "";
	private static String deviceId = "";
	private static String macAddress = "";
	
	static HttpClient httpClient = null;

	public static short stateNone = -1; // 尚未进行连接的状态
	public static short stateOk = 200; // 连接无错误
	private static short stateNodeMissing = 1001; // 返回的XML片段缺少必要字段（AD节点）
	public static short stateNetworkError = 1002;
	private static short stateFieldMissing = 1003; // 返回的XML片段缺少必要字段（AD内某些子字段缺失）
	public static short stateParseError = 1004;
	public static short stateRequestMissing = 1005;
	public static short stateAlreadyRecorded = 1006;
	public static short stateCode1007 = 1007;
	public static short stateCode1008 = 1008;
	/**
	 * Starts at stateNone and is reset to it by connect(); ConnectTask and parseDocument write it,
	 * and AdRefreshThread reads it to pick its next wait.
	 */
	public short stateCode = stateNone;

	/** 解析字符串 */
	Document parseDocument(String xmlContent) {
		// Returns null on any parse failure and sets stateCode to stateParseError, so callers must
		// check for null.
		Document document = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			ByteArrayInputStream stream = new ByteArrayInputStream(xmlContent.getBytes("UTF-8"));
			DocumentBuilder builder = factory.newDocumentBuilder();

			document = builder.parse(stream);
		} catch (Exception ex) {
			AdLogger.error("AdConnect", "buildDocument exception: " + ex.toString());
			stateCode = stateParseError;
		}
		return document;
	}

	/**
	 * Appends each complete ad node to ads and returns the state left by the last node: stateOk,
	 * stateFieldMissing, stateNone for an empty list, or stateNodeMissing for a null list or null
	 * node.
	 */
	short parseAds(NodeList nodeList) {
		short state;
		if (nodeList != null) {
			// State is never reset per node, so once a node sets stateFieldMissing every later
			// node skips its fields and is not added.
			state = stateNone;
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if (node != null) {
					AdInfo adInfo = new AdInfo();
					adInfo.setClicked(true);
					// 该节点下的子节点
					if (node.getChildNodes().getLength() <= 0) {
						state = stateFieldMissing;
					}
					NodeList list = node.getChildNodes();
					// Stops at the first recognised tag that has no text child; that ad is then
					// dropped.
					for (int j = 0; j < list.getLength() && state != stateFieldMissing; j++) {
						Node child = list.item(j);
						if ("id".equals(child.getNodeName())) {
							if (child.hasChildNodes() == true) {
								adInfo.setAppId(child.getChildNodes().item(0).getNodeValue());
								state = stateOk;
							} else {
								state = stateFieldMissing;
							}
						} else if ("ClickURL".equals(child.getNodeName())) {
							if (child.hasChildNodes() == true) {
								adInfo.setAdId(child.getChildNodes().item(0).getNodeValue());
								state = stateOk;
							} else {
								state = stateFieldMissing;
							}
						}else if ("Image".equals(child.getNodeName())) {
							if (child.hasChildNodes() == true) {
								adInfo.setContent(child.getChildNodes().item(0).getNodeValue());
								state = stateOk;
							} else {
								state = stateFieldMissing;
							}
						} else if ("LayoutNo".equals(child.getNodeName())) {
							if (child.hasChildNodes() == true) {
								adInfo.setLayout(child.getChildNodes().item(0).getNodeValue());
								state = stateOk;
							} else {
								state = stateFieldMissing;
							}
						} else if ("FileType".equals(child.getNodeName())) {
							if (child.hasChildNodes() == true) {
								Node typeNode = child.getChildNodes().item(0);
								short adType = 0;
								try {
									// A null or non-numeric FileType, or one outside the short
									// range, becomes 0.
									adType = (typeNode.getNodeValue() != null ? Short
											.valueOf(typeNode.getNodeValue()) : 0);
								} catch (Exception ex) {
									adType = 0;
								}
								adInfo.setAdType(adType);
								state = stateOk;
							} else {
								state = stateFieldMissing;
							}
						} 
					}
					if (state != stateFieldMissing)
						ads.add(adInfo);
				} else {
					state = stateNodeMissing;
				}
			}
		} else {
			state = stateNodeMissing;
		}
		return state;
	}

	public static String getAppId() {
		return appId;
	}

	public static String getDeviceId() {
		return deviceId;
	}
	
	public static String getMacAddress() {
		return macAddress;
	}

	/**
	 * Lazily creates the shared Time, HttpClient, instance and AdLoader. The first caller's
	 * context stays with the instance; after onDestory the next call builds a new instance and a
	 * new AdLoader.
	 */
	public static AppConnection getInstance(Context context) {
		if (time == null) {
			time = new Time(Time.getCurrentTimezone());
		}
		if (httpClient == null) {
			httpClient = new HttpClient();
		}
		if (instance == null) {
			instance = new AppConnection(context);
		}
		if (adLoader == null) {
			adLoader = new AdLoader(context);
		}
		return instance;
	}

	private AppConnection(Context context) {
		this.context = context;

		// Must run before queryString is built, because the string copies the field values now and
		// later changes to them are not seen.
		loadMetadata();

		cacheDir = this.context.getCacheDir().getPath();

		// time= is taken once here, so every request from this instance carries the construction
		// time.
		this.queryString = new StringBuffer("?").append("ver=" + "1.0" + "&")
				.append("appid=" + appId + "&").append("dt=2&")
				.append("appver=" + appVersion + "&").append("time=" + getTimestamp() + "&")
				.append("deviceid=" + deviceId + "&").append("mac=" + macAddress + "&")
				.append("lon=" + longitude + "&").append("lat=" + latitude + "&")
				.append("lacc=" + locationAccuracy + "&")
				.append("dn=" + deviceModel + "&")
				.append("cy=" + simOperator + "&")
				.append("simn=" + simSerial + "&")
				.append("osv=" + osVersion + "&")
				.append("dpi=" + dpi + "&")
				.append("dwpx=" + screenWidth + "&")
				.append("dhpx=" + screenHeight + "&")
				.append("dlsize=" + screenLayout)
				.toString();
		connect();
	}
	
	/**
	 * Synchronized because the shared static Time is changed by setToNow. Parts are not zero
	 * padded, and Time months are 0-based: March is stored as 2 and written as 3, and 7 minutes is
	 * written as 7, not 07.
	 */
	public static synchronized String getTimestamp() {
    	
    	// Requires getInstance to have run once, since time is created there.
    	time.setToNow();
    	StringBuffer stamp = new StringBuffer()
    		.append(time.year).append("-")
    		.append(time.month + 1).append("-")
    		.append(time.monthDay).append(" ")
    		.append(time.hour).append(":")
    		.append(time.minute).append(":")
    		.append(time.second);
    	return stamp.toString();
    }

	/**
	 * Reads manifest meta-data and device info into fields. Returns early, leaving the rest at
	 * their defaults, when no app id or VELBETIX_PACKAGE is present.
	 */
	private void loadMetadata() {

		PackageManager packageManager = context.getPackageManager();

		try {
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);

			if (applicationInfo != null && applicationInfo.metaData != null) {
				// VELBETIX_ID takes precedence; APP_ID is read only when it is null or empty.
				String tmpAppId = applicationInfo.metaData.getString("VELBETIX_ID");
				if (tmpAppId == null || "".equals(tmpAppId)) {
					tmpAppId = applicationInfo.metaData.getString("APP_ID");
				}

				if (tmpAppId != null && !tmpAppId.equals("")) {
					appId = tmpAppId.trim();
				} else {
					AdLogger.error("AdConnect", "APP_ID can't be empty.");
					return;
				}

				String tmpPackage = applicationInfo.metaData.getString("VELBETIX_PACKAGE");
				if (tmpPackage != null && !tmpPackage.equals(""))
					clientPackage = tmpPackage;
				else {
					AdLogger.error("AdConnect", "CLIENT_PACKAGE is missing.");
					return;
				}
				// A null versionName shows up as "appver=null" in the query string.
				appVersion = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
				this.deviceModel = Build.MODEL;
				this.osVersion = Build.VERSION.RELEASE;

				this.countryCode = Locale.getDefault().getCountry();
				this.languageCode = Locale.getDefault().getLanguage();

				this.libraryVersion = "1.0";
				
				SharedPreferences prefrences = context.getSharedPreferences(
						"appPrefrences", Context.MODE_PRIVATE);

				WifiManager wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				// A null MAC becomes "0"; otherwise colons become dashes, e.g. aa:bb:cc becomes
				// aa-bb-cc.
				macAddress = wifiInfo.getMacAddress();
				macAddress = macAddress != null ? macAddress.replaceAll(":",
						"-") : "0";

				String strDeviceId = applicationInfo.metaData
						.getString("DEVICE_ID");

				// A DEVICE_ID in the manifest overrides the provider id and also skips the SIM
				// reads in the other branch, leaving simOperator and simSerial empty.
				if (strDeviceId != null && !strDeviceId.equals("")) {
					this.deviceId = strDeviceId;
					AdLogger.info("AdConnect",
							"Using manifest device id = " + this.deviceId);
				} else {
					TelephonyManager telephonyManager = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					if (telephonyManager != null) {
						new DeviceIdProvider(context);
						this.deviceId = DeviceIdProvider.get().toString();
						if (this.deviceId == null || this.deviceId.length() == 0) {
							AdLogger.error("AdConnect", "Device id is null or empty.");
							// "0" always parses to 0, so an empty provider id always leads to the
							// emulator id below.
							this.deviceId = "0";
							this.deviceId = this.deviceId.toLowerCase();

							try {
								// a zero id is replaced by a generated emulator id kept in the preferences
								int id = Integer.parseInt(this.deviceId);
								if (id == 0)
								{
									StringBuffer buffer = new StringBuffer();

									buffer.append("EDID-");

									String s = "1234567890abcdefghijklmnopqrstuvw";
									
									// The stored value is reused, so the generated id stays the
									// same across runs; a new one is generated and committed only
									// when none is stored.
									String sEmuDeviceId = prefrences.getString("emulatorDeviceId", null);
									if (sEmuDeviceId == null || sEmuDeviceId.equals(""))
									{
										for (int i = 0; i < 32; ++i) 
										{									
											// r is 0 to 29, so only the first 30 characters of s
											// are ever picked.
											int r = (int)(100.0  * Math.random()) % 30;
											buffer.append(s.charAt(r));
										}
										// Lowercasing also turns the prefix into "edid-", so the
										// id is "edid-" plus 32 characters, 37 in total.
										sEmuDeviceId = buffer.toString().toLowerCase();
										SharedPreferences.Editor editor = prefrences.edit();
										editor.putString("emulatorDeviceId", sEmuDeviceId);
										editor.commit();
									
									}
									this.deviceId = sEmuDeviceId;							
								}
								
							} catch (NumberFormatException nfe) {
							}
						}

						// Get SIM info
						this.simOperator = telephonyManager.getSimOperator();
						this.simSerial = telephonyManager.getSimSerialNumber();

					} else {
						// Without a TelephonyManager, the id is this fixed text and no SIM data is
						// read.
						this.deviceId = "wrong_device_ID";
					}
				}
				
				// Any failure here, such as a missing location permission, is swallowed and leaves
				// lon, lat and lacc empty.
				try
				{
					LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
					if (locationManager != null)
					{
						if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
							locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
						{
							// A GPS fix is preferred and a network fix is the fallback, whichever
							// provider is enabled.
							Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (location == null)
							{
								location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							}
							
							if (location != null)
							{
								longitude = String.valueOf(location.getLongitude());
								latitude = String.valueOf(location.getLatitude());
								locationAccuracy = String.valueOf(location.getAccuracy());
							}
																					
						}
					}
				}
				catch (Exception ex)
				{
					
				}
				
				try
				{
					DisplayMetrics dm = new DisplayMetrics();
					WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);			
					wm.getDefaultDisplay().getMetrics(dm);
					Configuration config = context.getResources().getConfiguration();
					
					// Only the size bits are kept, e.g. a normal-size screen gives 2.
					int iScreenLayout = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
					
					dpi = dm.densityDpi + "";
					screenHeight = dm.heightPixels;
					screenWidth = dm.widthPixels;
					screenLayout = iScreenLayout + ""; 
					AdLogger.debug("===============", "" + dpi + "  " + screenLayout);
				}
				catch (Exception ex)
				{
					
				}

				AdLogger.info("AdConnect", "primaryColor: ["
						+ primaryColor + "]");
				AdLogger.info("AdConnect", "PRIMARY_COLOR: ["
						+ IConstants.PRIMARY_COLOR + "]");

				// Read after the log lines above, so those lines show the default 0 and the key
				// name, not the stored colour.
				primaryColor = prefrences
						.getInt(IConstants.PRIMARY_COLOR, 0);

				String tmpReferral = prefrences.getString("InstallReferral", null);
				if (tmpReferral != null && !tmpReferral.equals(""))
					referralUrl = tmpReferral;
				
				AdLogger.info("AdConnect", "Metadata successfully loaded");
				AdLogger.info("AdConnect", "APP_ID = [" + appId + "]");
				AdLogger.info("AdConnect", "CLIENT_PACKAGE = ["
						+ clientPackage + "]");
				AdLogger.info("AdConnect", "deviceID: [" + deviceId + "]");
				AdLogger.info("AdConnect", "deviceName: [" + deviceModel + "]");
				AdLogger.info("AdConnect", "libraryVersion: ["
						+ libraryVersion + "]");
				AdLogger.info("AdConnect", "deviceOSVersion: [" + osVersion + "]");
				AdLogger.info("AdConnect", "COUNTRY_CODE: [" + countryCode + "]");
				AdLogger.info("AdConnect", "LANGUAGE_CODE: [" + languageCode + "]");
				AdLogger.info("AdConnect", "referralURL: [" + referralUrl + "]");
				AdLogger.info("AdConnect", "primaryColor: [" + primaryColor
						+ "]");
				AdLogger.info("AdConnect", "primaryColor: ["
						+ Integer.toHexString(primaryColor) + "]");
			} else
				AdLogger.error("AdConnect", "Add APP_ID to AndroidManifest.xml file.");
		} catch (PackageManager.NameNotFoundException e) {
			AdLogger.error("AdConnect", "Add APP_ID to AndroidManifest.xml file.");
		}
	}

	/**
	 * Delegates to the shared AdLoader, which is null after onDestory until getInstance runs
	 * again.
	 */
	public synchronized final void loadAds(AdLoadListener l) {
		adLoader.loadAd("http://api.adservice.example/", "", l);
	}

	public final List<AdInfo> getAds() {
		return ads;
	}

	/**
	 * Resets stateCode and starts a new fetch. ads is kept, not cleared, so parsed ads accumulate
	 * across calls.
	 */
	public final void connect() {
		stateCode = stateNone;
		if (ads == null) {
			ads = new ArrayList<AdInfo>();
		}
		connectTask = new ConnectTask(this);
		connectTask.execute();
	}

	@Override
	public void finalize() {
	}

	/**
	 * Cancels a pending fetch, drops the singleton and loader, then releases ad views: type 1
	 * views are cast to AdContentView and released, others are only detached. Static appId,
	 * deviceId and macAddress survive.
	 */
	public void onDestory() {
		if (connectTask != null) {
			connectTask.cancel(true);
			connectTask = null;
		}
		instance = null;
		adLoader = null;
		if (ads != null) {
			for (int i = 0; i < ads.size(); i++) {
				AdInfo adInfo = ads.get(i);
				switch (adInfo.getAdType()) {
				case 1:
					if (adInfo.getView() != null)
						((AdContentView) adInfo.getView()).release();
					break;
				default:
					if (adInfo.getView() != null)
						adInfo.setView(null);
				}
			}
		}
		AdLogger.info("AdConnect", "Cleaning resources.");
	}
}
