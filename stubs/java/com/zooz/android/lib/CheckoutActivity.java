/*
 * Stand-in for the payment library's checkout screen (billing), which cannot be had here. It takes
 * the extras the shop sends (com.zooz.android.lib.EXTRA_APP_KEY, EXTRA_PAY_AMOUNT, IS_SANDBOX,
 * EXTRA_CURRENCY_CODE, IS_PAYPAL_ACCEPTED, EMAIL_ADDRESS_ATTRIBUTE) and takes no payment: it answers
 * unpaid, RESULT_CANCELED with no data, as when the user backs out. Only a test's own call, setting
 * paidTransactionIdForTests, makes the next checkout answer paid: RESULT_OK with that id as
 * com.tactus.android.lib.ZOOZ_TRX_ID.
 */
package com.zooz.android.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class CheckoutActivity extends Activity {
	/** Set only by tests; used by one checkout, then cleared. */
	public static String paidTransactionIdForTests;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent request = getIntent();
		Log.i("Checkout", "checkout of " + request.getDoubleExtra("com.zooz.android.lib.EXTRA_PAY_AMOUNT", 0)
				+ " " + request.getStringExtra("com.zooz.android.lib.EXTRA_CURRENCY_CODE"));
		String transactionId = paidTransactionIdForTests;
		paidTransactionIdForTests = null;
		if (transactionId != null) {
			setResult(RESULT_OK, new Intent().putExtra("com.tactus.android.lib.ZOOZ_TRX_ID", transactionId));
		} else {
			setResult(RESULT_CANCELED);
		}
		// Finishes inside onCreate without showing a screen, whereas the real checkout waits for
		// the user to pay.
		finish();
	}
}
