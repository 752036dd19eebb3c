/*
 * A modal dialog for naming a parking record: it edits the record passed to setParking in place
 * and closes on either button. setParking must be called before confirm is pressed, because
 * confirm reads and writes that record. For a record marked as saved, a name that fails validation
 * is rolled back and a toast is shown. Other records keep whatever was typed.
 */
package com.norderia.iOnRoad.carlocator;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.norderia.iOnRoad.AppStrings;
import com.norderia.iOnRoad.DrawableIds;
import com.norderia.iOnRoad.FontApplier;
import com.norderia.iOnRoad.LayoutIds;
import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.ResourceIdsSecondary;
import com.norderia.iOnRoad.ViewScaler;
import com.norderia.iOnRoad.ui.ButtonBinder;

public final class ParkingNameDialog extends Dialog implements View.OnClickListener
{
	private EditText		nameField;
	private ParkingRecord	parking;
	/**
	 * True for an already saved record; only then is the new name validated.
	 */
	private boolean			fromSaved;

	public ParkingNameDialog(Context context, boolean isMapCentered, boolean saved)
	{
		super(context, ResourceIdsSecondary.parkingDialogTheme);

		setContentView(LayoutIds.parkingNameDialog);

		fromSaved = saved;

		nameField = (EditText) findViewById(MessageCodes.parkingNameField);

		new ButtonBinder(this, this, MessageCodes.confirmButton, DrawableIds.confirmButtonNormal, DrawableIds.confirmButtonPressed);
		new ButtonBinder(this, this, MessageCodes.cancelButton, DrawableIds.cancelButtonNormal, DrawableIds.cancelButtonPressed);

		((ImageView) findViewById(MessageCodes.parkingIcon)).setImageResource(isMapCentered ? DrawableIds.parkingIconCentered : DrawableIds.parkingIconDefault);

		final FontApplier fontApplier = new FontApplier(this);
		fontApplier.applyFont(MessageCodes.nameDialogTitleText, false);
		fontApplier.applyFont(MessageCodes.nameDialogLabelText, false);

		final ViewScaler viewScaler = new ViewScaler(this);
		viewScaler.scaleImageView(MessageCodes.parkingIcon);
		viewScaler.scaleImageView(MessageCodes.confirmButton);
		viewScaler.scaleImageView(MessageCodes.cancelButton);
		viewScaler.scaleTextSize(MessageCodes.nameDialogTitleText);
		viewScaler.scaleTextSize(MessageCodes.nameDialogLabelText);
	}

	@Override
	protected final void onStart()
	{
		super.onStart();
		// Forces the soft keyboard open whenever the dialog is shown, so the name can be typed at
		// once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	public final void setParking(ParkingRecord parking)
	{
		this.parking = parking;
		// Prefills the field with the record's current name; parking must be non-null.
		nameField.setText(parking.name);
	}

	@Override
	public final void onClick(View v)
	{
		final int id = v.getId();
		if (id == MessageCodes.confirmButton)
		{
			final String oldName = parking.name;
			// The typed text is written into the record before validation, because validate()
			// takes no argument and checks the record's own state.
			parking.name = nameField.getText().toString();
			// A saved parking keeps its old name if the new one does not validate
			if (fromSaved && (parking.validate() != ParkingStatus.AllOK))
			{
				parking.name = oldName;
				Toast.makeText(getContext(), AppStrings.invalidParkingName, Toast.LENGTH_SHORT).show();
			}
		}
		// Both buttons end here, so cancel closes the dialog without touching the record.
		dismiss();
	}
}
