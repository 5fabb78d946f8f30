// Stand-in for the app store SDK's product request callback.
package net.emome.hamiapps.sdk.store;

public interface ProductRequestCallback {
	void onResult(String nonce, Product[] products, String[] invalidProductIdentifiers, boolean isPartialResult);

	void onError(String nonce, int errorCode);
}
