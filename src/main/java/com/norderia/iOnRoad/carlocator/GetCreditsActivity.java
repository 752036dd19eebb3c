/*
 * onCreate binds the two buy buttons and cancel to onClick and shows the current count. A buy
 * button tracks the choice and starts the payment screen for a result, using a request code that
 * onActivityResult maps back to the credits bought. Those credits are added through CreditManager,
 * and the count is shown again.
 */
package com.norderia.iOnRoad.carlocator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.flurry.android.e;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.norderia.iOnRoad.AppStrings;
import com.norderia.iOnRoad.DrawableIds;
import com.norderia.iOnRoad.FontApplier;
import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.R;
import com.norderia.iOnRoad.TrackingLabels;
import com.norderia.iOnRoad.ui.ButtonBinder;
import com.norvetec.NorveTecApplication;
import com.norvetec.services.NorveTecServer;
import com.zooz.android.lib.CheckoutActivity;

/**
 * Sells car locator credits through the payment screen: a pack of PACK_CREDITS, or so many
 * (UNLIMITED_CREDITS) that the menu stops offering more. Credits are added only when the payment
 * screen reports a paid transaction. Cancel closes the screen.
 */
public final class GetCreditsActivity extends TrackedActivity implements View.OnClickListener
{
	static final int			PACK_CREDITS		= 10;
	static final int			UNLIMITED_CREDITS	= 100000;
	/**
	 * Prices are sent as the pay amount, in USD, because buy sets that currency code.
	 */
	private static final double	PACK_PRICE			= 0.99;
	private static final double	UNLIMITED_PRICE		= 4.99;
	/**
	 * Request codes for startActivityForResult; onActivityResult reads UNLIMITED_REQUEST as the
	 * large buy and any other code as a pack.
	 */
	private static final int	PACK_REQUEST		= 1;
	private static final int	UNLIMITED_REQUEST	= 2;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.get_credits);

		// Each binder gets this activity as click listener, plus the normal and pressed images for
		// its button, so all three clicks arrive in onClick.
		new ButtonBinder(this, this, R.id.buyPackButton, DrawableIds.purchaseNormal, DrawableIds.purchasePressed);
		new ButtonBinder(this, this, R.id.buyUnlimitedButton, DrawableIds.purchaseNormal, DrawableIds.purchasePressed);
		new ButtonBinder(this, this, MessageCodes.cancelButton, DrawableIds.cancelButtonNormal, DrawableIds.cancelButtonPressed);

		final FontApplier fontApplier = new FontApplier(this, false);
		fontApplier.applyFont(R.id.creditsLeftText, false);
		fontApplier.applyFont(R.id.buyPackText, false);
		fontApplier.applyFont(R.id.buyUnlimitedText, false);
		showCredits();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, getString(AppStrings.flurryApiKey));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public final void onClick(View v)
	{
		final int id = v.getId();
		if (id == R.id.buyPackButton)
			buy(PACK_REQUEST, PACK_CREDITS, PACK_PRICE);
		else
			if (id == R.id.buyUnlimitedButton)
				buy(UNLIMITED_REQUEST, UNLIMITED_CREDITS, UNLIMITED_PRICE);
			else
				if (id == MessageCodes.cancelButton)
				{
					// Cancel is tracked with an empty label before the screen closes; nothing is
					// bought.
					TrackingLabels.trackEvent(TrackingLabels.getCreditsLabel, TrackingLabels.cancelLabel, "");
					e.a(TrackingLabels.cancelClickLabel);
					finish();
				}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a paid transaction, which carries its id, adds the credits bought
		if ((resultCode == RESULT_OK) && (data != null) && (data.getStringExtra("com.tactus.android.lib.ZOOZ_TRX_ID") != null))
		{
			// Example: a return for request 2 adds 100000 credits, and one for request 1 adds 10.
			final int credits = (requestCode == UNLIMITED_REQUEST) ? UNLIMITED_CREDITS : PACK_CREDITS;
			CreditManager.addCredits(this, credits);
			TrackingLabels.trackEvent(TrackingLabels.getCreditsLabel, TrackingLabels.purchaseLabel, Integer.toString(credits));
			e.a(TrackingLabels.purchaseLabel);
			Toast.makeText(this, getString(R.string.credits_added, credits), Toast.LENGTH_LONG).show();
			showCredits();
		}
		else
			Toast.makeText(this, R.string.purchase_canceled, Toast.LENGTH_LONG).show();
	}

	private void buy(int request, int credits, double price)
	{
		TrackingLabels.trackEvent(TrackingLabels.getCreditsLabel, TrackingLabels.buyLabel, Integer.toString(credits));
		e.a(TrackingLabels.buyClickLabel);

		// The payment account is the shop's
		final NorveTecServer server = ((NorveTecApplication) getApplication()).getServer();
		final Intent intent = new Intent(this, CheckoutActivity.class);
		intent.putExtra("com.zooz.android.lib.EXTRA_APP_KEY", server.getZoozApiKey());
		intent.putExtra("com.zooz.android.lib.EXTRA_PAY_AMOUNT", price);
		// The server object decides whether the payment runs in sandbox mode.
		intent.putExtra("com.zooz.android.lib.IS_SANDBOX", server.isInSandboxMode());
		intent.putExtra("com.zooz.android.lib.EXTRA_CURRENCY_CODE", "USD");
		// The request code comes back in onActivityResult and is the only way the result tells
		// which buy it answers.
		startActivityForResult(intent, request);
	}

	/**
	 * Called on create and after a purchase, so the text shows the count CreditManager reads from
	 * storage at that moment.
	 */
	private void showCredits()
	{
		((TextView) findViewById(R.id.creditsLeftText)).setText(getString(R.string.credits_left, CreditManager.getCredits(this)));
	}
}
