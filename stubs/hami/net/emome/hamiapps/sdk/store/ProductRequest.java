// Stand-in for the app store SDK's product request.
package net.emome.hamiapps.sdk.store;

public class ProductRequest {
	public final String nonce;
	public final String[] identifiers;

	public ProductRequest(String nonce, String[] identifiers) {
		this.nonce = nonce;
		this.identifiers = identifiers;
	}
}
