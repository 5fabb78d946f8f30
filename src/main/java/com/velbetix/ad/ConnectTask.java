package com.velbetix.ad;

import android.os.AsyncTask;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** 连接广告服务器，异步方法 */
final class ConnectTask extends AsyncTask<Void, Void, Boolean> {
	private AppConnection connection;

	ConnectTask(AppConnection appConnection) {
		super();
		connection = appConnection;
	}

	/**
	 * Fetches the ad list and stores the outcome in connection.stateCode. A null response copies
	 * the client's lastState, and a parse failure leaves stateParseError. Returns true only for
	 * stateOk.
	 */
	protected final Boolean doInBackground(Void... params) {

		boolean result = false;
		String queryUrl = "http://api.adservice.example/getList.php";
		String xmlString = AppConnection.httpClient.get(queryUrl, connection.queryString);

		if (xmlString != null) {
			xmlString = xmlString.trim();

			// Drops anything before the first '<', so the parser starts at the markup.
			int index = xmlString.indexOf("<");
			if (index > 0)
				xmlString = xmlString.substring(index);
			Document document = connection.parseDocument(xmlString);

			if (document != null) {
				NodeList adNodes = document.getElementsByTagName("ad");
				connection.stateCode = connection.parseAds(adNodes);
				System.out.print("stateCode = " + connection.stateCode);
				if (connection.stateCode == AppConnection.stateOk) {
					AdLogger.info("AdConnect", "Successfully connected to server.");
					result = true;
				} else {
					AdLogger.error("AdConnect", " Connect call failed.");
				}
			}
		} else {
			connection.stateCode = AppConnection.httpClient.lastState;
		}

		return result;
	}
}
