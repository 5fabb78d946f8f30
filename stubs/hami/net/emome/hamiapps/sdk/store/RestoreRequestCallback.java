// Stand-in for the app store SDK's restore request callback.
package net.emome.hamiapps.sdk.store;

public interface RestoreRequestCallback {
	void onResult(String nonce, Transaction[] transactions, boolean isPartialResult);

	void onError(String nonce, int errorCode);
}
