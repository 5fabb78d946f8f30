// Stand-in for the app store SDK's sign-in service: returns the intent of the store's sign-in
// screen, which is not rebuilt here.
package net.emome.hamiapps.sdk;

import android.app.Activity;
import android.content.Intent;

import net.emome.hamiapps.sdk.exception.AMNeedUpdateException;
import net.emome.hamiapps.sdk.exception.AMNotFoundException;

public class UserService {

	public static final String ACTION_LOGIN = "net.emome.hamiapps.sdk.LOGIN";

	public static Intent getLoginIntent(Activity activity) throws AMNotFoundException, AMNeedUpdateException {
		return new Intent(ACTION_LOGIN);
	}
}
