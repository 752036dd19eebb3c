/*
 * Drives the car locator's slide-down menu. The constructor binds the toggle and five buttons to
 * this one click listener, styles and scales them, and starts the menu collapsed. onClick
 * dispatches on view id to save, share, get credits, the accessories shop or settings, and
 * setExpanded flips the panel's visibility and animation. Screens are opened by class name through
 * startActivityByName, and both that path and sharing set the first slot of the shared flags
 * array. Until setParking is called, the share button does nothing.
 */
package com.norderia.iOnRoad.carlocator;

import java.util.Locale;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.flurry.android.e;
import com.norderia.iOnRoad.AnimationIds;
import com.norderia.iOnRoad.AppStrings;
import com.norderia.iOnRoad.DebugLogger;
import com.norderia.iOnRoad.DrawableIds;
import com.norderia.iOnRoad.FontApplier;
import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.TrackingLabels;
import com.norderia.iOnRoad.ViewScaler;
import com.norderia.iOnRoad.ui.ButtonBinder;
import com.norderia.iOnRoad.ui.SettingsActivity;
import com.norvetec.INorveTecDelegate;
import com.norvetec.NorveTec;
import com.norvetec.models.Product;

/**
 * Slide-down menu for the car locator screen that routes every menu button and the toggle through
 * one click handler. It also acts as the NorveTec delegate, but all purchase callbacks are empty.
 */
public final class CarLocatorMenu implements View.OnClickListener, INorveTecDelegate
{
	private NorveTec		norveTec;
	private View			panel;
	private Animation		slideInAnimation;
	private Animation		slideOutAnimation;
	/**
	 * Written by the constructor and by setExpanded; every other method only reads it.
	 */
	private boolean			expanded;
	private ParkingRecord	parking;
	/**
	 * Array owned by the caller and possibly null. Only slot 0 is written, set to true whenever
	 * this menu opens another screen or the share chooser.
	 */
	private boolean[]		flags;
	ImageView				toggleImage;
	private Activity		activity;

	public CarLocatorMenu(Activity act, boolean[] flg)
	{
		activity = act;
		flags = flg;

		norveTec = NorveTec.getInstance(activity, this);
		norveTec.setTitle(activity.getString(AppStrings.shopTitle));

		toggleImage = (ImageView) activity.findViewById(MessageCodes.menuToggleButton);
		toggleImage.setOnClickListener(this);

		panel = activity.findViewById(MessageCodes.menuPanel);
		slideInAnimation = AnimationUtils.loadAnimation(activity, AnimationIds.menuSlideIn);
		slideOutAnimation = AnimationUtils.loadAnimation(activity, AnimationIds.menuSlideOut);
		// The slide-out listener is attached before the collapse() call below, so the initial
		// collapse already runs through it.
		slideOutAnimation.setAnimationListener(new MenuHideListener(this));

		new ButtonBinder(activity, this, MessageCodes.saveParkingButton, DrawableIds.menuButtonNormal, DrawableIds.menuButtonPressed);
		new ButtonBinder(activity, this, MessageCodes.shareParkingButton, DrawableIds.menuButtonNormal, DrawableIds.menuButtonPressed);
		new ButtonBinder(activity, this, MessageCodes.getCreditsButton, DrawableIds.menuButtonNormal, DrawableIds.menuButtonPressed);
		new ButtonBinder(activity, this, MessageCodes.accessoriesButton, DrawableIds.menuButtonNormal, DrawableIds.menuButtonPressed);
		new ButtonBinder(activity, this, MessageCodes.settingsButton, DrawableIds.menuButtonNormal, DrawableIds.menuButtonPressed);

		// Forced to true so that collapse() passes its guard and runs setExpanded(false), which
		// hides the panel and plays the slide-out at start.
		expanded = true;
		collapse();

		final FontApplier fontApplier = new FontApplier(activity, false);
		fontApplier.applyFont(MessageCodes.saveParkingText, false);
		fontApplier.applyFont(MessageCodes.shareParkingText, false);
		fontApplier.applyFont(MessageCodes.getCreditsText, false);
		fontApplier.applyFont(MessageCodes.accessoriesText, false);
		fontApplier.applyFont(MessageCodes.settingsText, false);

		final ViewScaler viewScaler = new ViewScaler(activity);
		viewScaler.scaleImageView(MessageCodes.menuToggleButton);
		viewScaler.scaleImageView(MessageCodes.saveParkingButton);
		viewScaler.scaleImageView(MessageCodes.shareParkingButton);
		viewScaler.scaleImageView(MessageCodes.getCreditsButton);
		viewScaler.scaleImageView(MessageCodes.accessoriesButton);
		viewScaler.scaleImageView(MessageCodes.settingsButton);
		viewScaler.scaleTextSize(MessageCodes.saveParkingText);
		viewScaler.scaleTextSize(MessageCodes.shareParkingText);
		viewScaler.scaleTextSize(MessageCodes.getCreditsText);
		viewScaler.scaleTextSize(MessageCodes.accessoriesText);
		viewScaler.scaleTextSize(MessageCodes.settingsText);

		// Push the panel below the top bar, scaled to the screen height
		final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) panel.getLayoutParams();
		// Takes the top bar drawable's minimum height and scales it against a 480-pixel reference
		// height. For example, a height of 40 on a screen 800 pixels high gives 40 × 800 / 480 ≈
		// 66.7, which is truncated to 66.
		final int offset = (int) (activity.getResources().getDrawable(DrawableIds.menuTopBar).getMinimumHeight() * (DebugLogger.screenHeight / 480f));
		params.topMargin = offset;
		panel.setLayoutParams(params);
	}

	public final void setParking(ParkingRecord parking)
	{
		this.parking = parking;
		// parking must be non-null. The share row is shown only when the record has a location,
		// which matches the check onClick makes before sharing.
		activity.findViewById(MessageCodes.shareParkingRow).setVisibility(parking.hasLocation() ? View.VISIBLE : View.GONE);
	}

	public final void triggerToggle()
	{
		// Goes through onClick, so a toggle from code behaves exactly like a tap on the toggle
		// image.
		onClick(toggleImage);
	}

	public final boolean isExpanded()
	{
		return expanded;
	}

	public final void collapse()
	{
		if (expanded)
			setExpanded(false);
	}

	public final void onSaveParkingClick()
	{
		// Zero or negative credits block saving and show the no-credits dialog instead of opening
		// the save screen.
		if (CreditManager.getCredits(activity) <= 0)
			activity.showDialog(MessageCodes.noCreditsDialog);
		else
		{
			TrackingLabels.trackEvent(TrackingLabels.carLocatorLabel, TrackingLabels.newParkingSpotLabel, "");
			e.a(TrackingLabels.newParkingSpotClickLabel);
			startActivityByName(SaveParkingActivity.class.getName());
		}
	}

	@Override
	public final void onClick(View v)
	{
		String mapUrl;
		Intent intent;

		// Each branch matches one bound view id; any other id falls through all the branches and
		// is ignored.
		final int id = v.getId();
		if (id == MessageCodes.menuToggleButton)
		{
			setExpanded(!expanded);
		}
		else
			if (id == MessageCodes.saveParkingButton)
				onSaveParkingClick();
			else
				if (id == MessageCodes.shareParkingButton)
				{
					// parking stays null until setParking is called. Without a location nothing
					// happens, not even tracking.
					if ((parking != null) && parking.hasLocation())
					{
						TrackingLabels.trackEvent(TrackingLabels.carLocatorLabel, TrackingLabels.shareLabel, "");
						e.a(TrackingLabels.shareClickLabel);
						// Locale.US keeps a dot as the decimal separator, so a coordinate such as
						// 52.5 is not written as 52,5 on comma locales, which would break the
						// query.
						mapUrl = String.format(Locale.US, "http://maps.google.com/?q=%f,%f&mrt=loc&z=17&t=m&iwloc=A", parking.latitude, parking.longitude);

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(AppStrings.shareParkingSubject));
						intent.putExtra(Intent.EXTRA_TEXT, mapUrl);
						activity.startActivity(Intent.createChooser(intent, activity.getString(AppStrings.shareParkingChooserTitle)));
						if (flags != null)
							flags[0] = true;
					}
				}
				else
					if (id == MessageCodes.getCreditsButton)
					{
						TrackingLabels.trackEvent(TrackingLabels.carLocatorLabel, TrackingLabels.getCreditsLabel, "");
						e.a(TrackingLabels.getCreditsClickLabel);
						startActivityByName(GetCreditsActivity.class.getName());
					}
					else
						if (id == MessageCodes.accessoriesButton)
						{
							TrackingLabels.trackEvent(TrackingLabels.carLocatorLabel, TrackingLabels.accessoriesLabel, "");
							e.a(TrackingLabels.accessoriesClickLabel);
							// Unlike the other screen-opening paths, this one leaves the flags
							// array untouched.
							norveTec.showShop();
							activity.overridePendingTransition(AnimationIds.activityEnter, AnimationIds.activityExit);
						}
						else
							if (id == MessageCodes.settingsButton)
							{
								TrackingLabels.trackEvent(TrackingLabels.carLocatorLabel, TrackingLabels.settingsLabel, "");
								e.a(TrackingLabels.settingsClickLabel);
								startActivityByName(SettingsActivity.class.getName());
							}
	}

	private void startActivityByName(String name)
	{
		// Targets the activity by class name within this app's package, then applies the same
		// enter and exit transition as the shop path.
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(activity, name);
		activity.startActivity(intent);
		activity.overridePendingTransition(AnimationIds.activityEnter, AnimationIds.activityExit);
		if (flags != null)
			flags[0] = true;
	}

	/**
	 * Sets the state first, then shows or hides the panel and starts the matching animation. The
	 * toggle image is changed here only when expanding.
	 */
	private void setExpanded(boolean value)
	{
		expanded = value;
		if (expanded)
		{
			toggleImage.setImageResource(DrawableIds.menuToggleExpanded);
			// More than 10000 credits hides the get-credits row. This class never makes the row
			// visible again, so it stays hidden for the rest of this screen.
			if (CreditManager.getCredits(activity) > 10000)
				activity.findViewById(MessageCodes.getCreditsRow).setVisibility(View.GONE);
		}
		panel.setVisibility(expanded ? View.VISIBLE : View.GONE);
		panel.startAnimation(expanded ? slideInAnimation : slideOutAnimation);
	}

	// Sell In App delegate methods
	@Override
	public final void purchaseComplete(Product product)
	{}
	@Override
	public final void purchaseCanceled()
	{}
	@Override
	public final void purchaseFailed(Product product, int failureReason, String helpMessage)
	{}
}
