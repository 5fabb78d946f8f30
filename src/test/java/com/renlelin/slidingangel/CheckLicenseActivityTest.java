/*
 * Robolectric test of the app's entry point. The launcher intent must resolve to
 * CheckLicenseActivity, and with the licence refused in this environment, that activity must
 * finish without starting any other screen.
 */
package com.renlelin.slidingangel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CheckLicenseActivityTest {

	@Test
	public void launcherRefusedLicenceFinishesWithoutForwarding() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Checks the manifest first, so the test drives the real launcher entry and not just any
		// instance of the class.
		assertEquals(CheckLicenseActivity.class.getName(), launch.getComponent().getClassName());

		// After setup has run the whole start sequence, the activity must already be finishing,
		// with no intent queued.
		ActivityController<CheckLicenseActivity> controller = Robolectric.buildActivity(CheckLicenseActivity.class, launch).setup();
		assertTrue(controller.get().isFinishing());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		controller.destroy();
	}
}
