// Stand-in for the app store SDK's transaction.
package net.emome.hamiapps.sdk.store;

/**
 * Holds six fields fixed at construction; StoreService finds it by identifier and compares its
 * receipt.
 */
public class Transaction {
	private final String identifier;
	private final String productIdentifier;
	private final int quantity;
	private final String receipt;
	private final String date;
	private final String refundDueDate;

	public Transaction(String identifier, String productIdentifier, int quantity, String receipt, String date,
			String refundDueDate) {
		this.identifier = identifier;
		this.productIdentifier = productIdentifier;
		this.quantity = quantity;
		this.receipt = receipt;
		this.date = date;
		this.refundDueDate = refundDueDate;
	}

	public String getIdentifier() { return identifier; }
	public String getProductIdentifier() { return productIdentifier; }
	public int getQuantity() { return quantity; }
	public String getReceipt() { return receipt; }
	public String getDate() { return date; }
	public String getRefundDueDate() { return refundDueDate; }
}
