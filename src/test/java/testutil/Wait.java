package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

public final class Wait {

	/** Runs the main looper until the condition holds, for at most 15 seconds. */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Posted main-looper work runs before each check, and a check always comes just before
			// the timeout is raised.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
