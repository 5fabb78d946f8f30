// Stand-in for the app store SDK's transaction state request.
package net.emome.hamiapps.sdk.store;

public class TransactionStateRequest {
	public final String nonce;
	public final String transactionIdentifier;
	public final String receipt;

	public TransactionStateRequest(String nonce, String transactionIdentifier, String receipt) {
		this.nonce = nonce;
		this.transactionIdentifier = transactionIdentifier;
		this.receipt = receipt;
	}
}
