/*
 * Gives billing screens one way to report a failure: process logs the place and message under the
 * InAppBilling tag, then shows an error alert through UIHandler.
 */
package piwi.tw.inappbilling.util.exception;

import android.app.Activity;
import android.util.Log;

import piwi.tw.inappbilling.util.UIHandler;

public class InAppBillingException extends Exception {

	/**
	 * 記錄錯誤, 並以對話框告知使用者
	 */
	public static void process(Activity activity, String where, String message) {
		Log.e("InAppBilling", where + ": " + message);
		UIHandler.startAlert(activity, "錯誤", message, false);
	}
}
