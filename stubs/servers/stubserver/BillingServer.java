// Stand-in for the in-app billing settings server: the billing service is not rebuilt. It runs on
// 127.0.0.1; settingsUrl() is what Setting.GET_SETTING_URL is set to. GetSettingsSv?product=P
// answers JSON with every settings key, each a URL on this server for product P (less the keys
// given to omit), and the productItemPriceUrl answers the items given to setItems (404 while there
// are none). It never reports a payment.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public final class BillingServer {

	public static final String[] KEYS = { "advUrl", "noticeUrl", "toMycardBillingUrl", "toMycardIngameUrl",
			"productItemPriceUrl", "mycardBillingServiceList", "mycardInGame3_1", "toRegisterUrl", "toLoginUrl" };

	private final HttpServer server;
	private final Set<String> omitted = new HashSet<>();
	private volatile String items;

	public BillingServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public String settingsUrl() {
		return base() + "GetSettingsSv?product=";
	}

	/** The URL that the settings give under key for product. */
	public String url(String product, String key) {
		return base() + product + "/" + key;
	}

	/** The JSON array that productItemPriceUrl answers. */
	public void setItems(String json) {
		items = json;
	}

	/** Leaves key out of the settings answer. */
	public void omit(String key) {
		omitted.add(key);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String answer = null;
		if (path.equals("/GetSettingsSv")) {
			String query = exchange.getRequestURI().getRawQuery();
			String product = URLDecoder.decode(query.substring(query.indexOf('=') + 1), StandardCharsets.UTF_8);
			StringBuilder json = new StringBuilder("{");
			for (String key : KEYS) {
				if (!omitted.contains(key))
					json.append(json.length() > 1 ? "," : "").append('"').append(key).append("\":\"")
							.append(url(product, key)).append('"');
			}
			answer = json.append('}').toString();
		} else if (path.endsWith("/productItemPriceUrl")) {
			answer = items;
		} else if (path.length() > 1) {
			answer = "<html><body>" + path + "</body></html>";
		}
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
