package com.norvetec;

import com.norvetec.models.Product;

/**
 * Implemented by the activity calling NorveTec.getInstance, to be told how a purchase ended.
 * ProductPurchaseActivity calls it; the failure callbacks may come from a worker thread.
 */
public interface INorveTecDelegate {

	/**
	 * The payment went through and the server accepted the order.
	 *
	 * @param product The product bought
	 */
	void purchaseComplete(Product product);

	/**
	 * The user left the checkout without paying.
	 */
	void purchaseCanceled();

	/**
	 * The checkout reported an error, or the server refused the paid order (code 1001).
	 *
	 * @param product The product being bought
	 * @param code The checkout's error code, or 1001 for a server error
	 * @param message The error message
	 */
	void purchaseFailed(Product product, int code, String message);
}
