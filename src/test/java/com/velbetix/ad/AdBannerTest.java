/*
 * Robolectric tests for the ad banner against a local AdServer that keeps each report it receives
 * as a map of fields. They cover ad rotation with impressions, click reports, the ad page, HTML
 * ads, an unreachable server, and the one-time init report. Loading happens on background threads,
 * so each check polls with Wait.until. Action types in the records are 1 for impressions, 2 for
 * clicks, 3 for links opened from the ad page, and 4 for init.
 */
package com.velbetix.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renlelin.slidingangel.ExtUnityPlayerActivity;
import com.renlelin.slidingangel.MyUnityPlayerActivity;
import com.velbetix.ad.action.ActionRecorder;
import com.velbetix.ad.model.ActionRequest;
import com.velbetix.ad.model.AdInfo;
import com.velbetix.widget.AdContentView;

import java.awt.Color;
import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.AdServer;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {

	private AdServer server;
	private ActivityController<?> controller;

	@Before
	public void setUp() throws Exception {
		// Resetting the index starts each test from the first ad. A 1-second interval makes the
		// second ad arrive within the wait.
		AdLoader.currentIndex = 0;
		AdView.refreshInterval = 1;
		server = new AdServer().point();
	}

	@After
	public void tearDown() {
		// controller is null when no activity was started, or when a test has already destroyed
		// it, as the HTML test does.
		if (controller != null)
			controller.pause().stop().destroy();
		server.stop();
	}

	private ViewGroup extBanner() {
		controller = Robolectric.buildActivity(ExtUnityPlayerActivity.class).setup();
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		return (ViewGroup) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
	}

	private static List<AdInfo> ads() {
		return AppConnection.getInstance(null).getAds();
	}

	private long count(String actionType) {
		return server.records.stream().filter(r -> actionType.equals(r.get("actiontype"))).count();
	}

	@Test
	public void bannerShowsEachAdInTurnAndRecordsItsImpression() throws Exception {
		server.addImageAd("11", "http://click.example/a", "2", Color.RED);
		server.addImageAd("12", "http://click.example/b", "3", Color.BLUE);
		ExtUnityPlayerActivity activity;
		ViewGroup banner = extBanner();
		activity = (ExtUnityPlayerActivity) controller.get();
		assertEquals(View.INVISIBLE, banner.getVisibility());

		// The banner must hold exactly the first ad's own view before its impression is awaited.
		// Record 0 is that impression, carrying the ad id, layout number, app id, and the device
		// id AppConnection reports.
		Wait.until(() -> banner.getChildCount() == 1 && banner.getChildAt(0) == ads().get(0).getView());
		Wait.until(() -> count("1") >= 1);
		Map<String, String> impression = server.records.get(0);
		assertEquals("11", impression.get("adid"));
		assertEquals("2", impression.get("adlayout"));
		assertEquals("slidingangel", impression.get("appid"));
		assertEquals(AppConnection.getDeviceId(), impression.get("deviceid"));
		assertTrue(impression.get("deviceid").length() > 10);

		// After one refresh interval the second ad replaces the first, and its own impression is
		// recorded.
		Wait.until(() -> banner.getChildCount() == 1 && banner.getChildAt(0) == ads().get(1).getView());
		Wait.until(() -> server.records.stream().anyMatch(r -> "12".equals(r.get("adid"))));

		// The banner toggles between VISIBLE and INVISIBLE, never GONE.
		activity.showVelbeTixBanner(true);
		Wait.until(() -> banner.getVisibility() == View.VISIBLE);
		activity.showVelbeTixBanner(false);
		Wait.until(() -> banner.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void clickRecordsOnceInFiveMinutesAndOpensTheAdPage() throws Exception {
		server.addImageAd("11", "http://click.example/a", "2", Color.RED);
		ViewGroup banner = extBanner();
		Wait.until(() -> banner.getChildCount() == 1);

		// A click opens WebViewActivity with the click URL, ad id and layout number as extras, and
		// sends exactly one type 2 record.
		banner.getChildAt(0).performClick();
		Intent page = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://click.example/a", page.getStringExtra("url"));
		assertEquals("11", page.getStringExtra("adid"));
		assertEquals("2", page.getStringExtra("ad_layout_no"));
		Wait.until(() -> count("2") == 1);

		long impressions = count("1");
		// A second click right after the first must send no new click record.
		banner.getChildAt(0).performClick();
		// records are sent in order, so a later impression shows that no second click was sent
		Wait.until(() -> count("1") > impressions);
		assertEquals(1, count("2"));
	}

	@Test
	public void adPageKeepsTheFirstLoadAndRecordsLaterLinks() {
		Intent intent = new Intent().putExtra("url", "http://click.example/a").putExtra("adid", "11")
				.putExtra("ad_layout_no", "2");
		controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
		WebViewActivity activity = (WebViewActivity) controller.get();
		ViewGroup main = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		WebView webView = (WebView) main.getChildAt(0);
		WebViewClient client = shadowOf(webView).getWebViewClient();

		// Loading the ad URL into another WebView is handled by loading it there, and no activity
		// is started.
		WebView first = new WebView(activity);
		assertTrue(client.shouldOverrideUrlLoading(first, "http://click.example/a"));
		assertEquals("http://click.example/a", shadowOf(first).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A later link from the page's own WebView goes out as an ACTION_VIEW intent. It is
		// reported as type 3, with the link in content along with the ad id and layout.
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://shop.example/item"));
		Intent outside = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(Uri.parse("http://shop.example/item"), outside.getData());
		Wait.until(() -> count("3") == 1);
		Map<String, String> link = server.records.get(0);
		assertEquals("http://shop.example/item", link.get("content"));
		assertEquals("11", link.get("adid"));
		assertEquals("2", link.get("adlayout"));

		// Finishing a page hides the progress bar with GONE.
		client.onPageFinished(webView, "http://click.example/a");
		assertEquals(View.GONE, activity.progressBar.getVisibility());
	}

	@Test
	public void unreachableAdServerLeavesTheBannerEmpty() throws Exception {
		int closedPort;
		// Port 0 picks a free port, and closing the socket leaves nothing listening there. Using
		// that port as http.proxyPort is expected to make every ad request fail to connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("http.proxyPort", String.valueOf(closedPort));
		controller = Robolectric.buildActivity(MyUnityPlayerActivity.class).setup();
		MyUnityPlayerActivity activity = (MyUnityPlayerActivity) controller.get();
		activity.createVelbeTixBanner();
		AppConnection connection = AppConnection.getInstance(activity);
		// Once the state leaves stateNone, it must be stateNetworkError, and the banner container,
		// the root's second child, must be empty.
		Wait.until(() -> connection.stateCode != AppConnection.stateNone);
		assertEquals(AppConnection.stateNetworkError, connection.stateCode);
		ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(0, ((ViewGroup) root.getChildAt(1)).getChildCount());
	}

	@Test
	public void htmlAdShowsInAnAdContentView() throws Exception {
		server.addHtmlAd("21", "http://click.example/h", "1", "<html><body>ad</body></html>");
		ViewGroup banner = extBanner();
		Wait.until(() -> banner.getChildCount() == 1);
		// The HTML ad's view is an AdContentView whose first child is a WebView loaded with the ad
		// markup unchanged.
		WebView page = (WebView) ((AdContentView) banner.getChildAt(0)).getChildAt(0);
		assertEquals("<html><body>ad</body></html>", shadowOf(page).getLastLoadDataWithBaseURL().data);

		// Destroying the activity must destroy that WebView. Clearing controller stops tearDown
		// from destroying it a second time.
		controller.pause().stop().destroy();
		controller = null;
		assertTrue(shadowOf(page).wasDestroyCalled());
	}

	@Test
	public void initActionIsRecordedOnceAndKeptInTheInitFile() {
		extBanner();
		// Builds a type 4 request by hand with the app id and timestamp, and passes null as
		// recordAction's first argument.
		ActionRequest request = new ActionRequest();
		request.setActionType((short) 4);
		request.setAppId(AppConnection.getAppId());
		request.setTime(AppConnection.getTimestamp());
		ActionRecorder.recordAction(null, request);

		File initFile = new File(AppConnection.cacheDir, AppConnection.getAppId());
		// The init file, named after the app id in the cache directory, shows the report was sent.
		// Record 0 carries type 4, the app id and the device id, and a second attempt returns
		// stateAlreadyRecorded.
		Wait.until(initFile::exists);
		Map<String, String> init = server.records.get(0);
		assertEquals("4", init.get("actiontype"));
		assertEquals("slidingangel", init.get("appid"));
		assertEquals(AppConnection.getDeviceId(), init.get("deviceid"));
		assertEquals(AppConnection.stateAlreadyRecorded, ActionRecorder.recordAction(null, request));
	}
}
