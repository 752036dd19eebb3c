/*
 * Tests how credits are granted and bought. The first call to DetectorService.getUserId, with
 * phone-state permission granted, gives five credits, and later calls add none.
 * GetCreditsActivity's buy button starts a checkout for a result; checkout builds CheckoutActivity
 * from that request and hands its result code and data back, and credits are added only when
 * CheckoutActivity.paidTransactionIdForTests is set.
 */
package com.norderia.iOnRoad.carlocator;

import static com.norderia.iOnRoad.carlocator.Parking.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.R;
import com.norderia.iOnRoad.service.DetectorService;
import com.zooz.android.lib.CheckoutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreditsTest {
	/** Runs the payment stand-in on the checkout request and hands its answer back. */
	private static void checkout(GetCreditsActivity activity, Intent request) {
		// The result is read right after create, so CheckoutActivity must have set its result by
		// then; receiveResult then delivers it as if the checkout had returned.
		ShadowActivity payment = shadowOf(Robolectric.buildActivity(CheckoutActivity.class, request).create().get());
		shadowOf(activity).receiveResult(request, payment.getResultCode(), payment.getResultIntent());
	}

	@Test
	public void firstUserIdGivesFiveCreditsAndOnlyAPaidCheckoutAddsMore() {
		Application app = RuntimeEnvironment.getApplication();
		// The permission is granted before getUserId runs, which reads the phone state.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		DetectorService.getUserId(app, prefs);
		assertEquals(5, CreditManager.getCredits(app));
		CreditManager.useCredit(app);
		// A second getUserId leaves the count at 4 after useCredit, so the five credits are
		// granted only once.
		DetectorService.getUserId(app, prefs);
		assertEquals(4, CreditManager.getCredits(app));

		GetCreditsActivity activity = Robolectric.setupActivity(GetCreditsActivity.class);
		activity.findViewById(R.id.buyPackButton).performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The delta of 0 requires the pack price to be exactly 0.99.
		assertEquals(0.99, request.getDoubleExtra("com.zooz.android.lib.EXTRA_PAY_AMOUNT", 0), 0);
		checkout(activity, request);
		assertEquals(4, CreditManager.getCredits(app));
		// With no paid transaction id the checkout counts as canceled: the user sees a toast and
		// the credits stay at 4.
		assertEquals(activity.getString(R.string.purchase_canceled), ShadowToast.getTextOfLatestToast());

		CheckoutActivity.paidTransactionIdForTests = "trx-1";
		checkout(activity, request);
		// The credits text expects 14 on the next line, so this adds 10 credits: 4 + PACK_CREDITS
		// = 14.
		assertEquals(4 + GetCreditsActivity.PACK_CREDITS, CreditManager.getCredits(app));
		assertEquals(activity.getString(R.string.credits_left, 14), text(activity, R.id.creditsLeftText));

		// The cancel button closes the credits screen.
		activity.findViewById(MessageCodes.cancelButton).performClick();
		assertTrue(activity.isFinishing());
	}
}
