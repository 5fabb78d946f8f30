/*
 * Main-thread Handler that shows alerts and toasts and triggers back presses for callers on any
 * thread. Each static start method packs its arguments into a Message whose what picks the branch
 * in handleMessage and whose obj carries the data. createUIHandler must run first, because
 * createInstance only returns the stored handler, and each call replaces it.
 */
package piwi.tw.inappbilling.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

public class UIHandler extends Handler {
	
	public static UIHandler UI_HANDLER  = null;
	private UIHandler() {}	
	
	public static void createUIHandler()
	{	
		UI_HANDLER = new UIHandler();
	}
	
	public static UIHandler createInstance()
	{
		return UI_HANDLER;		
	}
	
	@Override
    public void handleMessage(Message msg)
	{
		// Unknown codes fall through and are ignored.
		switch (msg.what)
		{
			case Setting.UIHandlerMessage.SHOW_ALERT:
				showAlert(msg.obj);
				break;
			case Setting.UIHandlerMessage.SHOW_TOAST:
				showToast(msg.obj);
				break;
			case Setting.UIHandlerMessage.ACTIVITY_BACK:
				activityBack(msg.obj);
				break;			
		}
	}

	private void activityBack(Object data)
	{
		if (!(data instanceof Activity))
		{
			Log.e("activityBack", "data is not instanceof Activity:" + data.getClass());
			return;
		}
		((Activity)data).onBackPressed();				
	}
	
	private void showToast(Object data)
	{
		if (!(data instanceof ShowToastData))
		{
			Log.e("showToast", "data is not instanceof ShowToastData:" + data.getClass());
			return;
		}

		var tdata = (ShowToastData)data;
		// The toast uses the context captured by the sender.
		Toast.makeText(tdata._context, tdata._text, Toast.LENGTH_LONG).show();
	}
	
	private void showAlert(Object data)
	{
		if (!(data instanceof ShowAlertData))
		{
			Log.e("showAlert", "data is not instanceof ShowAlertData:" + data.getClass());
			return;
		}
		
		var activity = ((ShowAlertData)data)._activity;
		var title = ((ShowAlertData)data)._title;
		var msg = ((ShowAlertData)data)._msg;
		var isFinish = ((ShowAlertData)data)._isFinish;
		
		var builder = new AlertDialog.Builder(activity);
  		builder.setTitle(title);
  		builder.setMessage(msg);
  		// The dialog cannot be cancelled, so only OK dismisses it; it also finishes the activity
  		// when the sender asked for that.
  		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              if (isFinish)
              {
            	  activity.finish();
              }
          }
      });
  		builder.setCancelable(false);
  		builder.create();
  		builder.show();		
	}
	
	public static void startAlert(Activity activity, String title, String text, boolean isfinish)
	{
		// Messages come from the shared pool and are queued for the handler's thread instead of
		// being shown directly.
		Message msg = Message.obtain();
		msg.what = Setting.UIHandlerMessage.SHOW_ALERT;
		msg.obj = new ShowAlertData(activity, title, text, isfinish);
		createInstance().sendMessage(msg);		
	}
	
	public static void startToast(Context context, String text)
	{
		Message msg = Message.obtain();
		msg.what = Setting.UIHandlerMessage.SHOW_TOAST;
		msg.obj = new ShowToastData(context, text);
		createInstance().sendMessage(msg);
	}
	
	public static void activityBack(Activity activity)
	{
		Message msg = Message.obtain();
		msg.what = Setting.UIHandlerMessage.ACTIVITY_BACK;
		msg.obj = activity;
		createInstance().sendMessage(msg);		
	}
	
	public static class ShowAlertData{
		private Activity _activity;
		private String _title;
		private String _msg;
		/**
		 * The public constructor always overwrites this default.
		 */
		private boolean _isFinish = true;
		
		private ShowAlertData() {}	
		public ShowAlertData(Activity activity, String title, String msg, boolean isfinish)
		{
			_activity = activity;
			_title = title;
			_msg = msg;
			_isFinish = isfinish;
		}
	}
	
	public static class ShowToastData{
		private Context _context;
		private String _text;
		
		private ShowToastData() {}	
		public ShowToastData(Context context, String msg)
		{
			_context = context;
			_text = msg;
		}
	}
}
