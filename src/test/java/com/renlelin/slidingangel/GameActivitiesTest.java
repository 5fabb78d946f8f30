/*
 * Robolectric tests for the game-side activities. They cover the in-app purchase activity's login,
 * product, purchase, transaction-state and restore requests against StoreService's prepared data,
 * the banner toggle, and how the player activities pass events on. What the game is told is read
 * back from log entries under UnityPlayer.TAG, and player calls come from UnityPlayer.PLAYER_TAG.
 * Each test therefore asserts on the exact order of messages. Every test leaves a started
 * controller for tearDown.
 */
package com.renlelin.slidingangel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.stream.Collectors;

import net.emome.hamiapps.sdk.StoreService;
import net.emome.hamiapps.sdk.UserService;
import net.emome.hamiapps.sdk.store.Product;
import net.emome.hamiapps.sdk.store.Transaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameActivitiesTest {

	private ActivityController<? extends Activity> controller;
	private HamiIAPActivity iap;

	@Before
	public void setUp() {
		// Resets the store so that products, transactions and failures set in one test do not
		// carry into the next.
		StoreService.reset();
	}

	@After
	public void tearDown() {
		// Every test assigns controller, either through startIap or directly, so this always
		// completes the lifecycle.
		controller.pause().stop().destroy();
	}

	private HamiIAPActivity startIap() {
		// setup runs create, start and resume, and init is given "Store" before any request is
		// made.
		controller = Robolectric.buildActivity(HamiIAPActivity.class).setup();
		iap = (HamiIAPActivity) controller.get();
		iap.init("Store");
		return iap;
	}

	/** What the game was told, one "method\tmessage" line each. */
	private static List<String> told() {
		// Drops everything up to the first tab, so "ModuleSystem\tReceiveMemoryWarning\t" becomes
		// "ReceiveMemoryWarning\t". A line with no tab has indexOf -1, so the whole message is
		// kept.
		return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(l -> l.msg.substring(l.msg.indexOf('\t') + 1))
				.collect(Collectors.toList());
	}

	private static List<String> playerCalls() {
		return ShadowLog.getLogsForTag(UnityPlayer.PLAYER_TAG).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	private IntentForResult answer(int requestCode, int resultCode, Intent data) {
		// Takes the oldest pending startActivityForResult and checks its request code. It then
		// delivers the given result as if that screen had returned it, and hands back the request
		// so callers can inspect its intent.
		IntentForResult started = shadowOf(iap).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		shadowOf(iap).receiveResult(started.intent, resultCode, data);
		return started;
	}

	@Test
	public void loginResultIsToldToTheGame() {
		// Request code 1 is the login screen. OK is told as succeeded and cancel as canceled, each
		// with a null message.
		startIap().requestLogin();
		assertEquals(UserService.ACTION_LOGIN, answer(1, Activity.RESULT_OK, null).intent.getAction());
		iap.requestLogin();
		answer(1, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("RequestLoginSucceeded\tnull", "RequestLoginCanceled\tnull"), told());
	}

	@Test
	public void productsComeBackAsLinesAndUnknownIdsAsFailed() {
		// Found products come back in one message, one tab-separated line each, joined by newlines
		// in request order. The unknown id "nope" is told in its own failed message.
		StoreService.addProduct(new Product("gem", 1, 1, "Gem", "Shiny", 30f));
		StoreService.addProduct(new Product("coin", 2, 2, "Coin", "Gold", 0.99f));
		startIap().requeseProducts("n1", new String[] { "gem", "nope", "coin" });
		assertEquals(List.of("RequestProductCompleted\tgem\t1\tTWD\tGem\tShiny\t30.0\ncoin\t2\tUSD\tCoin\tGold\t0.99",
				"RequestProductFailed\tnope"), told());

		// A failure with code 2 must show no alert, while code 5 shows "Error Code : 5". The
		// looper is idled so that any posted dialog would have appeared.
		StoreService.failNextRequest(2);
		iap.requeseProducts("n2", new String[] { "gem" });
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		StoreService.failNextRequest(5);
		iap.requeseProducts("n3", new String[] { "gem" });
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error Code : 5", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void purchaseCompletesOnlyForARecordedTransaction() {
		StoreService.recordTransaction(new Transaction("T1", "gem", 2, "R1", "2026-12-01", "2026-12-08"));
		startIap().purchaseProduct("gem", 2);
		// Request code 3 is the purchase screen. Its intent carries the product id and quantity,
		// and the result names transaction T1.
		Intent purchase = answer(3, Activity.RESULT_OK, new Intent().putExtra(StoreService.EXTRA_TRANSACTION, "T1")).intent;
		assertEquals("gem", purchase.getStringExtra(StoreService.EXTRA_PRODUCT));
		assertEquals(2, purchase.getIntExtra(StoreService.EXTRA_QUANTITY, 0));

		// An unknown transaction T9, a result with no data, and a cancel are each told as
		// canceled. Only the recorded T1 completes, as six newline-separated fields.
		iap.purchaseProduct("gem", 1);
		answer(3, Activity.RESULT_OK, new Intent().putExtra(StoreService.EXTRA_TRANSACTION, "T9"));
		iap.purchaseProduct("gem", 1);
		answer(3, Activity.RESULT_OK, null);
		iap.purchaseProduct("gem", 1);
		answer(3, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("PurchaseProductCompleted\tT1\ngem\n2\nR1\n2026-12-01\n2026-12-08",
				"PurchaseProductCanceled\tnull", "PurchaseProductCanceled\tnull", "PurchaseProductCanceled\tnull"), told());
	}

	@Test
	public void transactionStateIsToldWithItsNonce() {
		StoreService.recordTransaction(new Transaction("T1", "gem", 1, "R1", "d", "r"));
		// The answer is the nonce followed by 1 when the receipt matches the one recorded for T1,
		// and 0 for any other receipt.
		startIap().requestTransactionState("n1", "T1", "R1");
		iap.requestTransactionState("n2", "T1", "forged");
		assertEquals(List.of("RequestTransactionStateCompleted\tn1\n1", "RequestTransactionStateCompleted\tn2\n0"), told());
	}

	@Test
	public void restoreSendsEachTransactionAndSignsInWhenAsked() {
		StoreService.recordTransaction(new Transaction("T1", "gem", 1, "R1", "d1", "r1"));
		// With T1 on record, the first restore sends it and then finishes, without any sign-in
		// screen.
		startIap().requestRestore("n1");
		// Failure 6 makes restore open sign-in with request code 2. OK retries and resends T1,
		// while cancel ends with RequestRestoreCanceled.
		StoreService.failNextRequest(6);
		iap.requestRestore("n2");
		answer(2, Activity.RESULT_OK, null);
		StoreService.failNextRequest(6);
		iap.requestRestore("n3");
		answer(2, Activity.RESULT_CANCELED, null);
		String t1 = "RequestRestoreCompleted\tT1\ngem\n1\nR1\nd1\nr1";
		assertEquals(List.of(t1, "RequestRestoreFinished\tnull", t1, "RequestRestoreFinished\tnull",
				"RequestRestoreCanceled\tnull"), told());
	}

	@Test
	public void iapBannerShowsAndHides() {
		startIap();
		ViewGroup content = iap.findViewById(android.R.id.content);
		// The banner is the first child of the second view in the content frame, and it starts
		// INVISIBLE.
		View banner = ((ViewGroup) content.getChildAt(1)).getChildAt(0);
		assertEquals(View.INVISIBLE, banner.getVisibility());
		iap.showVelbeTixBanner(true);
		assertEquals(View.VISIBLE, banner.getVisibility());
		iap.showVelbeTixBanner(false);
		assertEquals(View.INVISIBLE, banner.getVisibility());
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void extActivityTellsLowMemoryAndGivesItsLanguage() {
		controller = Robolectric.buildActivity(ExtUnityPlayerActivity.class).setup();
		ExtUnityPlayerActivity ext = (ExtUnityPlayerActivity) controller.get();
		// Raw log lines are used here so the receiver name "ModuleSystem" is checked as well; the
		// warning carries an empty message.
		ext.onLowMemory();
		assertEquals(List.of("ModuleSystem\tReceiveMemoryWarning\t"),
				ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(l -> l.msg).collect(Collectors.toList()));
		// The zh-rTW qualifier makes the reported language "zh_TW".
		assertEquals("zh_TW", ext.getCurrentLanguage());
	}

	@Test
	public void myActivityHostsThePlayerAndItsBanner() {
		controller = Robolectric.buildActivity(MyUnityPlayerActivity.class).setup();
		MyUnityPlayerActivity my = (MyUnityPlayerActivity) controller.get();
		// The root holding the player is the content frame's first child, and the player must be
		// its first child and have focus.
		ViewGroup root = (ViewGroup) ((ViewGroup) my.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(root.getChildAt(0) instanceof UnityPlayer);
		assertTrue(root.getChildAt(0).isFocused());

		Configuration landscape = new Configuration(my.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Landscape shows up in the log as orientation 2 and KEYCODE_BUTTON_A as key 96. All three
		// key handlers return false, so the keys are reported as not handled.
		my.onConfigurationChanged(landscape);
		my.onWindowFocusChanged(false);
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
		assertFalse(my.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, key));
		assertFalse(my.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, key));
		assertFalse(my.onKeyMultiple(KeyEvent.KEYCODE_BUTTON_A, 2, key));
		// Pause and resume append "pause" and "resume" after the setup entries "init 1 false" and
		// "resume".
		controller.pause().resume();
		assertEquals(List.of("init 1 false", "resume", "configurationChanged 2", "windowFocusChanged false",
				"onKeyDown 96", "onKeyUp 96", "onKeyMultiple 96", "pause", "resume"), playerCalls());

		// Creating the banner adds a second child to the root, and showVelbeTixBanner(true) makes
		// it visible.
		my.createVelbeTixBanner();
		my.showVelbeTixBanner(true);
		assertEquals(2, root.getChildCount());
		assertEquals(View.VISIBLE, root.getChildAt(1).getVisibility());
	}
}
