/*
 * Sends GET and form-encoded POST requests with HttpURLConnection and wraps each reply as an
 * Apache HttpResponse. get and post reduce a reply to its UTF-8 body and return null on failure;
 * getResponse hands back the whole reply. lastState is written only by request and body when
 * something fails, never on success.
 */
package com.velbetix.ad;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * 連線到廣告伺服器; 請求失敗時 lastState 記錄 HTTP 狀態, 無法連線時為 AppConnection.stateNetworkError
 */
public final class HttpClient {

	public short lastState = AppConnection.stateNone;

	/** GET url + query, 回傳內容; 失敗時回傳 null */
	public String get(String url, String query) {
		return body(getResponse(url, query));
	}

	/** POST query (?a=b&... 的格式) 為表單內容, 回傳伺服器的回應; 失敗時回傳 null */
	public String post(String url, String query) {
		// Strips one leading '?', so "?a=1&b=2" is sent as the body "a=1&b=2".
		String form = query.startsWith("?") ? query.substring(1) : query;
		return body(request(url, form));
	}

	/** GET url + query, 回傳整個回應 (狀態與內容); 無法連線時回傳 null */
	public HttpResponse getResponse(String url, String query) {
		return request(url + query, null);
	}

	private HttpResponse request(String url, String form) {
		try {
			// Only spaces are escaped, as %20; other characters go into the URL as given. The
			// connect and read timeouts are each 15 seconds.
			HttpURLConnection connection = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (form != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.getBytes("UTF-8"));
				}
			}
			int status = connection.getResponseCode();
			BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status,
					connection.getResponseMessage());
			// Only statuses below 400 get a body, buffered in memory so it can still be read after
			// disconnect. Error replies carry just the status line.
			if (status < HttpStatus.SC_BAD_REQUEST)
				response.setEntity(new BufferedHttpEntity(new InputStreamEntity(connection.getInputStream())));
			connection.disconnect();
			return response;
		} catch (IOException e) {
			// A connection or I/O failure is logged and recorded as stateNetworkError, and the
			// caller gets null.
			AdLogger.error("HttpClient", url + ": " + e);
			lastState = AppConnection.stateNetworkError;
			return null;
		}
	}

	private String body(HttpResponse response) {
		if (response == null)
			return null;
		int status = response.getStatusLine().getStatusCode();
		// Any status other than 200, for example 204 or 404, is stored in lastState and gives
		// null.
		if (status != HttpStatus.SC_OK) {
			lastState = (short) status;
			return null;
		}
		try {
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			lastState = AppConnection.stateNetworkError;
			return null;
		}
	}
}
