// Stand-in for the app store SDK's transaction state request callback.
package net.emome.hamiapps.sdk.store;

public interface TransactionStateRequestCallback {
	void onResult(String nonce, int state);

	void onError(String nonce, int errorCode);
}
