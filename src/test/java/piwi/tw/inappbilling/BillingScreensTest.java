/*
 * Robolectric tests of the billing screens end to end against a local BillingServer that serves
 * settings, the notice, the ad page and the item list. A purchase starts from
 * ExtUnityPlayerActivity with product P1 and user fields u1, fx and src. The tests follow it
 * through the billing screen, item list, payment page and in-game page, checking that each URL
 * carries those fields. Every started activity is kept for tearDown to destroy, and background
 * results are awaited with Wait.until.
 */
package piwi.tw.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renlelin.slidingangel.ExtUnityPlayerActivity;
import com.renlelin.slidingangel.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import piwi.tw.inappbilling.billingcp.ProductItemChoiceActivity;
import piwi.tw.inappbilling.ingame.InGameMainActivity;
import piwi.tw.inappbilling.ingame.PiwiBillingMainActivity;
import piwi.tw.inappbilling.util.Setting;
import piwi.tw.inappbilling.util.WebViewActivity;
import stubserver.BillingServer;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class BillingScreensTest {

	private BillingServer server;
	private final List<ActivityController<?>> controllers = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = new BillingServer();
		// GET_SETTING_URL is static, so this decides where every billing screen in the test
		// fetches its settings.
		Setting.GET_SETTING_URL = server.settingsUrl();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> controller : controllers)
			controller.pause().stop().destroy();
		server.stop();
	}

	private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	/** The game asks for a purchase; returns the billing screen it opens. */
	private PiwiBillingMainActivity openBilling() {
		ExtUnityPlayerActivity game = start(ExtUnityPlayerActivity.class, null);
		// The game call starts the billing screen, and the test then launches that screen from the
		// very intent the game queued.
		game.Purchase1758Product("P1", "u1", "fx", "src");
		return start(PiwiBillingMainActivity.class, shadowOf(game).getNextStartedActivity());
	}

	private PiwiBillingMainActivity openLoadedBilling() {
		PiwiBillingMainActivity billing = openBilling();
		TextView notice = billing.findViewById(R.id.noticeText);
		// The notice text appears only after the settings have loaded, so non-empty text marks the
		// screen as ready.
		Wait.until(() -> notice.getText().length() > 0);
		return billing;
	}

	private Intent nextStarted(android.app.Activity activity) {
		// Screens start the next activity after background work, hence the wait. peek leaves the
		// intent queued for the get that follows.
		Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private void assertUserQuery(Uri url, String key) {
		// Only the path is compared with the server URL for the key; the query must hold the four
		// user fields from openBilling.
		assertEquals(Uri.parse(server.url("P1", key)).getPath(), url.getPath());
		assertEquals("P1", url.getQueryParameter("product"));
		assertEquals("u1", url.getQueryParameter("userid"));
		assertEquals("fx", url.getQueryParameter("facextra"));
		assertEquals("src", url.getQueryParameter("acctsrc"));
	}

	@Test
	public void purchaseOpensBillingScreenWithItsSettings() {
		PiwiBillingMainActivity billing = openLoadedBilling();

		// The user id from the purchase call is saved under Setting.APPNAME, where userDataUrl
		// later reads it.
		assertEquals("u1", billing.getSharedPreferences(Setting.APPNAME, Context.MODE_PRIVATE).getString("userid", null));
		// The notice shows the server's noticeUrl value, and the ad WebView is visible and has
		// loaded advUrl. The wait dialog must be closed by now.
		assertEquals(server.url("P1", "noticeUrl"), ((TextView) billing.findViewById(R.id.noticeText)).getText().toString());
		WebView adv = billing.findViewById(R.id.advWebView);
		assertEquals(View.VISIBLE, adv.getVisibility());
		assertEquals(server.url("P1", "advUrl"), shadowOf(adv).getLastLoadedUrl());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void billingButtonListsItemsAndOpensThePaymentPage() {
		// With two items, the list must show two rows, and choosing row 1 must put id A2 on the
		// payment URL.
		server.setItems("[{\"id\":\"A1\",\"name\":\"100\",\"price\":\"150\"},{\"id\":\"A2\",\"name\":\"300\",\"price\":\"450\"}]");
		PiwiBillingMainActivity billing = openLoadedBilling();

		((Button) billing.findViewById(R.id.btnMyCardBilling)).performClick();
		ProductItemChoiceActivity choice = start(ProductItemChoiceActivity.class, nextStarted(billing));
		// The billing screen finishes itself once it opens the item list.
		assertTrue(billing.isFinishing());
		ListView list = choice.findViewById(R.id.productItemList);
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).performItemClick(1);

		Intent pageIntent = shadowOf(choice).getNextStartedActivity();
		Uri url = Uri.parse(pageIntent.getStringExtra("url"));
		assertUserQuery(url, "toMycardBillingUrl");
		assertEquals("A2", url.getQueryParameter("id"));

		WebViewActivity page = start(WebViewActivity.class, pageIntent);
		WebView web = page.findViewById(R.id.billingWebView);
		Button close = page.findViewById(R.id.btnCloseWebView);
		assertEquals(url.toString(), shadowOf(web).getLastLoadedUrl());
		// The wait dialog shows while the page loads and closes on onPageFinished. The close
		// button stays GONE until a page under Setting.BILLINGCP_ENDTEMP finishes, whatever its
		// query.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(web).getWebViewClient().onPageFinished(web, url.toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, close.getVisibility());

		shadowOf(web).getWebViewClient().onPageFinished(web, server.base() + Setting.BILLINGCP_ENDTEMP + "?ok=1");
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void billingButtonPaymentPageTimesOutOnALaterPageThatHangs() {
		openLoadedBilling();
		String url = server.base() + "pay";
		WebViewActivity page = start(WebViewActivity.class, new Intent().putExtra("url", url));
		WebView web = page.findViewById(R.id.billingWebView);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The first page finishes normally, so the timeout is tested on a later page that starts
		// and never finishes.
		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);

		// A zero-second timeout fires at once. The finally block puts 20 back so later tests get
		// that value.
		Setting.LOAD_PAGE_TIMEOUT_SEC = 0;
		try {
			client.onPageStarted(web, url + "?step=2", null);
			Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& "Timeout".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		} finally {
			Setting.LOAD_PAGE_TIMEOUT_SEC = 20;
		}
		// Confirming the Timeout alert must close the payment page.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wait.until(page::isFinishing);
	}

	@Test
	public void inGameButtonOpensTheInGamePage() {
		PiwiBillingMainActivity billing = openLoadedBilling();

		((Button) billing.findViewById(R.id.btnMyCardInGame)).performClick();
		// InGameMainActivity forwards straight to WebViewActivity with the in-game URL and the
		// user fields.
		InGameMainActivity inGame = start(InGameMainActivity.class, nextStarted(billing));
		Intent pageIntent = shadowOf(inGame).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), pageIntent.getComponent().getClassName());
		assertUserQuery(Uri.parse(pageIntent.getStringExtra("url")), "toMycardIngameUrl");
	}

	@Test
	public void unreadableSettingsOrItemsShowAnErrorAlert() {
		// With no items set on the server, the item screen must show an error alert.
		PiwiBillingMainActivity billing = openLoadedBilling();
		((Button) billing.findViewById(R.id.btnMyCardBilling)).performClick();
		start(ProductItemChoiceActivity.class, nextStarted(billing));
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// With toLoginUrl left out of the settings, opening billing must show an alert whose
		// message names that key.
		server.omit("toLoginUrl");
		openBilling();
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("toLoginUrl"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
