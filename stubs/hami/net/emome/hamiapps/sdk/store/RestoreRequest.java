// Stand-in for the app store SDK's restore request.
package net.emome.hamiapps.sdk.store;

public class RestoreRequest {
	public final String nonce;

	public RestoreRequest(String nonce) {
		this.nonce = nonce;
	}
}
