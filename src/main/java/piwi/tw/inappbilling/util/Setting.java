/*
 * Shared constants: the preferences file name, defaults saved when the billing screen gets no
 * intent extras, URL markers, the page-load timeout, the settings URL prefix and the message codes
 * that UIHandler dispatches on.
 */
package piwi.tw.inappbilling.util;

public final class Setting {
	
	public static final String APPNAME = "PiwiInAppBilling";
	
	public static String USERIDDEFAULT = "testuser";
	public static String PRODUCTDEFAULT = "17app8";
	public static String FACEXTRADEFFAULT = "temp";
	public static String ACCTSRCDEFAULT = "piwi";	
	/**
	 * PWebViewClient reveals the close button once a finished URL contains this text.
	 */
	public static String BILLINGCP_ENDTEMP = "AppBillingResult";
	public static String INGAME_ENDTEMP = "AppInGameResult";	
	
	public static int LOAD_PAGE_TIMEOUT_SEC = 20;
	
	public static String GET_SETTING_URL = "https://billing.example/appbilling/GetSettingsSv?product=";
	
	//MyCard
	public static int MYCARD_INGAME_SERVERSIDE = 1;
	public static int MYCARD_INGAME_WEBSIDE = 2;	
	
	public static final int SUCCESS = 1;
	public final static class UIHandlerMessage{
		public final static int SHOW_ALERT = 257;
		public final static int SHOW_TOAST = 258;
		public final static int ACTIVITY_BACK = 259;
	}
}
