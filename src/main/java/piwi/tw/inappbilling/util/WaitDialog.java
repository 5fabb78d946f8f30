/*
 * Keeps one shared progress dialog. show dismisses any earlier dialog before opening a new one, so
 * at most one is tracked, and close does nothing when none is open.
 */
package piwi.tw.inappbilling.util;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 共用的等待對話框
 */
public class WaitDialog {

	private static final WaitDialog WAIT_DIALOG = new WaitDialog();
	private ProgressDialog _dialog;

	public static WaitDialog createInstance() {
		return WAIT_DIALOG;
	}

	public void show(Context context, String title, String message) {
		close();
		_dialog = ProgressDialog.show(context, title, message);
	}

	public void close() {
		if (_dialog != null) {
			_dialog.dismiss();
			_dialog = null;
		}
	}
}
