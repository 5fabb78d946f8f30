// Stand-in for the app store SDK's store service: the store and its billing server are not
// rebuilt. Its catalogue and its record of transactions start empty and only a test's own calls
// (addProduct, recordTransaction, failNextRequest) change them, so nothing is ever paid otherwise.
// Answers come at once on the calling thread.
package net.emome.hamiapps.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.emome.hamiapps.sdk.exception.AMNeedUpdateException;
import net.emome.hamiapps.sdk.exception.AMNotFoundException;
import net.emome.hamiapps.sdk.store.Product;
import net.emome.hamiapps.sdk.store.ProductRequest;
import net.emome.hamiapps.sdk.store.ProductRequestCallback;
import net.emome.hamiapps.sdk.store.RestoreRequest;
import net.emome.hamiapps.sdk.store.RestoreRequestCallback;
import net.emome.hamiapps.sdk.store.Transaction;
import net.emome.hamiapps.sdk.store.TransactionStateRequest;
import net.emome.hamiapps.sdk.store.TransactionStateRequestCallback;

public class StoreService {

	public static final String ACTION_PURCHASE = "net.emome.hamiapps.sdk.PURCHASE";
	public static final String EXTRA_PRODUCT = "productIdentifier";
	public static final String EXTRA_QUANTITY = "quantity";
	public static final String EXTRA_TRANSACTION = "transactionIdentifier";

	private static final List<Product> catalogue = new ArrayList<Product>();
	private static final List<Transaction> transactions = new ArrayList<Transaction>();
	private static int nextError = 0;

	public StoreService(Context context) {
	}

	public void destroy() {
	}

	/** Test hook: puts a product into the store's catalogue. */
	public static void addProduct(Product product) {
		catalogue.add(product);
	}

	/** Test hook: records a paid transaction. */
	public static void recordTransaction(Transaction transaction) {
		transactions.add(transaction);
	}

	/** Test hook: the next request answers onError with this code. */
	public static void failNextRequest(int errorCode) {
		nextError = errorCode;
	}

	/** Test hook: empties the catalogue and the record. */
	public static void reset() {
		catalogue.clear();
		transactions.clear();
		nextError = 0;
	}

	private static int takeError() {
		int error = nextError;
		nextError = 0;
		return error;
	}

	public void sendProductRequest(ProductRequest request, ProductRequestCallback callback) {
		int error = takeError();
		if (error != 0) {
			callback.onError(request.nonce, error);
			return;
		}
		List<Product> found = new ArrayList<Product>();
		List<String> invalid = new ArrayList<String>();
		for (String identifier : request.identifiers) {
			Product product = null;
			for (Product p : catalogue) {
				if (p.getIdentifier().equals(identifier))
					product = p;
			}
			if (product != null)
				found.add(product);
			else
				invalid.add(identifier);
		}
		callback.onResult(request.nonce, found.toArray(new Product[0]), invalid.toArray(new String[0]), false);
	}

	public void sendRestoreRequest(RestoreRequest request, RestoreRequestCallback callback) {
		int error = takeError();
		if (error != 0)
			callback.onError(request.nonce, error);
		else
			callback.onResult(request.nonce, transactions.toArray(new Transaction[0]), false);
	}

	public void sendTransactionStateRequest(TransactionStateRequest request, TransactionStateRequestCallback callback) {
		int error = takeError();
		if (error != 0) {
			callback.onError(request.nonce, error);
			return;
		}
		Transaction transaction = find(request.transactionIdentifier);
		boolean valid = transaction != null && transaction.getReceipt().equals(request.receipt);
		callback.onResult(request.nonce, valid ? 1 : 0);
	}

	public static Intent getPurchaseIntent(Activity activity, String productIdentifier, int quantity)
			throws AMNotFoundException, AMNeedUpdateException {
		return new Intent(ACTION_PURCHASE).putExtra(EXTRA_PRODUCT, productIdentifier).putExtra(EXTRA_QUANTITY, quantity);
	}

	/** The recorded transaction that the purchase screen's result names, else null (unpaid). */
	public static Transaction getTransactionInfo(Activity activity, Bundle bundle) {
		return bundle == null ? null : find(bundle.getString(EXTRA_TRANSACTION));
	}

	private static Transaction find(String identifier) {
		for (Transaction t : transactions) {
			if (t.getIdentifier().equals(identifier))
				return t;
		}
		return null;
	}
}
