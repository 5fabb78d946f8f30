/*
 * Fetches the URL in the first parameter on the background thread, using
 * Setting.LOAD_PAGE_TIMEOUT_SEC for both the connect and read timeouts, and decodes the body as
 * UTF-8. onPostExecute runs on the UI thread and passes the text to the delegate. A non-200 status
 * or any exception gives the delegate null instead.
 */
package piwi.tw.inappbilling.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在背景讀取第一個參數的網址內容, 完成後交給 delegate; 請求失敗時交出 null
 */
public class GetUrlContentTask extends AsyncTask<String, Void, String> {

	private ITaskDelegate _delegate;

	public GetUrlContentTask(Activity activity, ITaskDelegate delegate) {
		_delegate = delegate;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			var connection = (HttpURLConnection) new URL(params[0]).openConnection();
			connection.setConnectTimeout(Setting.LOAD_PAGE_TIMEOUT_SEC * 1000);
			connection.setReadTimeout(Setting.LOAD_PAGE_TIMEOUT_SEC * 1000);
			// Only exactly 200 counts; a 201 or 204, for example, yields null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			var body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;)
					body.write(buffer, 0, n);
			}
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.e("GetUrlContentTask", params[0] + ": " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		_delegate.taskCompletionResult(result);
	}
}
