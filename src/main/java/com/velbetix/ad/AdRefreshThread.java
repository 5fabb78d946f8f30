package com.velbetix.ad;

/**
 * Loop thread that refreshes the AdView while the connection is ok, polls every 2 s while the
 * first fetch is pending, and otherwise backs off and reconnects.
 */
final class AdRefreshThread extends Thread {
	private AdView adView;

	/**
	 * Volatile so requestStop from another thread is seen, but it is checked only at the top of a
	 * pass, so a sleep already running finishes first.
	 */
	private volatile short stopFlag = 0;
	private short waitFlag = 0;
	private Object lock = null;

	public AdRefreshThread(AdView adView) {
		super();
		this.adView = adView;
		stopFlag = 0;
		waitFlag = 0;
		lock = new Object();
	}

	public final void requestStop() {
		this.stopFlag = 1;
	}

	public final int getWaitState() {
		int flag;
		synchronized (lock) {
			flag = waitFlag;
		}
		return flag;
	}

	public final void resumeRefresh() {
		if (waitFlag == 1) {
			synchronized (lock) {
				lock.notifyAll();
				waitFlag = 0;
			}
		}
	}

	/**
	 * Takes effect only after the current pass; the loop then blocks on lock until resumeRefresh
	 * clears the flag.
	 */
	public final void pause() {
		synchronized (lock) {
			waitFlag = 1;
		}
	}

	@Override
	public final void run() {

		try {
			do {
				if (stopFlag != 0) {
					break;
				}

				if (AppConnection.getInstance(adView.context).stateCode == AppConnection.stateOk) {
					System.gc();
					adView.refresh();
					// refreshInterval is in seconds, e.g. 30 gives a 30000 ms sleep.
					AdRefreshThread.sleep(1000 * AdView.refreshInterval);
				} else if (AppConnection.getInstance(adView.context).stateCode == AppConnection.stateNone) {
					AdRefreshThread.sleep(2000L);
				} else {
					// refreshCount rises once per failed pass and is capped at 5, so the waits run
					// 20, 40, 60, 80, 100 s and then stay at 100 s.
					adView.refreshCount++;
					if (adView.refreshCount > 5) {
						adView.refreshCount = 5;
					}
					AdRefreshThread.sleep(20000 * adView.refreshCount);
					AppConnection.getInstance(adView.context).connect();
				}

				synchronized (lock) {
					try {
						if (waitFlag == 1)
							lock.wait();
					} catch (InterruptedException ex) {
					}
				}
			} while (true);
		} catch (Exception ex) {

		} finally {
			// Any exception, including an interrupt during sleep, ends the loop silently; with
			// lock null, a later pause or getWaitState throws.
			lock = null;
		}
	}
}
