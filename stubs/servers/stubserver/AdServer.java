// Stand-in for the ad service's server (http://api.adservice.example/): the ad service is not
// rebuilt. It runs on 127.0.0.1 and is reached through the JVM's proxy settings, which point()
// sets. getList.php lists the ads given by addImageAd and addHtmlAd, each ad's Image URL serves its content (a small
// solid-colour PNG for FileType 0, the given HTML for FileType 1), and record.php keeps the
// parameters of each recorded action and answers 1.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class AdServer {

	private final HttpServer server;
	private final List<String[]> ads = new ArrayList<>();
	private final List<byte[]> contents = new ArrayList<>();
	public final List<Map<String, String>> records = new CopyOnWriteArrayList<>();

	public AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Points the JVM's HTTP proxy at this server, so the ad service's host name reaches it. */
	public AdServer point() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return this;
	}

	/** An image ad (FileType 0) whose placeholder is a square of the given colour. */
	public void addImageAd(String id, String clickUrl, String layoutNo, Color colour) throws IOException {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
				image.setRGB(x, y, colour.getRGB());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		add(id, clickUrl, layoutNo, "0", png.toByteArray());
	}

	/** An HTML ad (FileType 1). */
	public void addHtmlAd(String id, String clickUrl, String layoutNo, String html) {
		add(id, clickUrl, layoutNo, "1", html.getBytes(StandardCharsets.UTF_8));
	}

	private synchronized void add(String id, String clickUrl, String layoutNo, String fileType, byte[] content) {
		String image = "http://127.0.0.1:" + server.getAddress().getPort() + "/content/" + contents.size();
		ads.add(new String[] { id, clickUrl, image, layoutNo, fileType });
		contents.add(content);
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] answer;
		if (path.endsWith("/getList.php")) {
			answer = list().getBytes(StandardCharsets.UTF_8);
		} else if (path.endsWith("/record.php")) {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> record = new LinkedHashMap<>();
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					record.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			records.add(record);
			answer = "1".getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith("/content/")) {
			synchronized (this) {
				answer = contents.get(Integer.parseInt(path.substring("/content/".length())));
			}
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private synchronized String list() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ads>");
		String[] names = { "id", "ClickURL", "Image", "LayoutNo", "FileType" };
		for (String[] ad : ads) {
			xml.append("<ad>");
			for (int i = 0; i < names.length; i++)
				xml.append('<').append(names[i]).append('>').append(escape(ad[i])).append("</").append(names[i]).append('>');
			xml.append("</ad>");
		}
		return xml.append("</ads>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;");
	}
}
