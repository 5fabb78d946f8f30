// Stand-in for the app store SDK's licence check (net.emome.hamiapps.sdk.ForwardActivity): the
// store's licence server is not rebuilt. This one always refuses, so the target activity is never
// started and the activity finishes.
package net.emome.hamiapps.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public abstract class ForwardActivity extends Activity {

	public abstract Class getTargetActivity();

	public abstract boolean passOnUnavailableDataNetwork();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w("ForwardActivity", "licence refused, not forwarding to " + getTargetActivity().getName());
		finish();
	}
}
