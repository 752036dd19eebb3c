/*
 * Builds the screen in onCreate, after which loadParking reads the record from storage, passes the
 * outcome to TrackingLabels.trackEvent, shows a message for it and fills in the details the record
 * has. The activity and the menu share the one-element menuFlags array and the current
 * ParkingRecord, which loadParking hands to the menu each time it replaces it. Renaming runs
 * through a ParkingNameDialog: onClick keeps the old name, the dialog edits the record in place,
 * and onDismiss writes the record or puts the old name back.
 */
package com.norderia.iOnRoad.carlocator;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.flurry.android.e;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.norderia.iOnRoad.AppStrings;
import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.R;
import com.norderia.iOnRoad.TrackingLabels;
import com.norderia.iOnRoad.iOnRoad;

/**
 * The car locator screen: the saved parking (name, time, snapshot and place) as it loads from
 * storage, under the car locator menu. Tapping the name changes it.
 */
public final class CarLocatorActivity extends TrackedActivity implements View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
	/** menuFlags[0] is set by the menu when it opens another screen. */
	private final boolean[]	menuFlags	= new boolean[1];
	/**
	 * Created in onCreate before loadParking runs, because loadParking calls menu.setParking.
	 */
	private CarLocatorMenu	menu;
	/**
	 * Replaced by each loadParking and edited in place by the name dialog; never null after
	 * onCreate.
	 */
	private ParkingRecord	parking;
	/**
	 * The name before the dialog opened; onDismiss compares against it and restores it when a save
	 * fails.
	 */
	private String			savedName;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The parking notification may start this screen first, before any other sets the size
		iOnRoad.cacheScreenSize(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.car_locator);

		menu = new CarLocatorMenu(this, menuFlags);
		findViewById(R.id.parkingNameText).setOnClickListener(this);
		loadParking();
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
	protected void onResume()
	{
		super.onResume();
		// Back from a screen the menu opened: the menu is closed and the parking read again
		if (menuFlags[0])
		{
			menuFlags[0] = false;
			menu.collapse();
			loadParking();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The menu key opens or closes the car locator menu, and the event is consumed.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			menu.triggerToggle();
			return true;
		}
		// Back closes an open menu first
		if ((keyCode == KeyEvent.KEYCODE_BACK) && menu.isExpanded())
		{
			menu.collapse();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Built on the first request for this id; its get credits button calls back
		// onClick(DialogInterface, int) below.
		if (id == MessageCodes.noCreditsDialog)
			return new AlertDialog.Builder(this).setMessage(R.string.no_credits_message).setPositiveButton(R.string.get_credits_button, this).setNegativeButton(AppStrings.cancelLabel, null).create();
		return super.onCreateDialog(id);
	}

	/**
	 * The no-credits dialog's get credits button.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(this, GetCreditsActivity.class.getName());
		startActivity(intent);
		// Set after the credits screen starts so that, on return, onResume collapses the menu and
		// reloads the parking.
		menuFlags[0] = true;
	}

	/**
	 * The parking's name: the name dialog changes it.
	 */
	@Override
	public final void onClick(View v)
	{
		savedName = parking.name;
		// The dialog is told whether the record has a location, just as SaveParkingActivity tells
		// it whether the map was centred.
		final ParkingNameDialog dialog = new ParkingNameDialog(this, parking.hasLocation(), true);
		dialog.setParking(parking);
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	/**
	 * The name dialog closed: a new name is written to storage.
	 */
	@Override
	public final void onDismiss(DialogInterface dialog)
	{
		// Needs a non-null name, since equals is called on parking.name. Only a changed name
		// reaches saveData, which rewrites the data file and leaves the snapshot as it is.
		if (!parking.name.equals(savedName))
		{
			if (parking.saveData() != ParkingStatus.AllOK)
			{
				// A failed write restores the old name in memory too, so the screen keeps showing
				// what storage still holds.
				parking.name = savedName;
				Toast.makeText(this, R.string.parking_rename_failed, Toast.LENGTH_LONG).show();
			}
			showName();
		}
	}

	private void loadParking()
	{
		parking = new ParkingRecord();
		final ParkingStatus status = parking.loadFromStorage();

		int message;
		String label;
		String clickLabel;
		// Every status maps to a message and two tracking labels; AllOK, and any status that
		// loading never returns, fall to the default case.
		switch (status)
		{
			case SDNotMounted:
				message = R.string.parking_load_sd_not_mounted;
				label = TrackingLabels.sdNotMountedLabel;
				clickLabel = TrackingLabels.sdNotMountedClickLabel;
				break;
			case NoData:
				message = R.string.parking_load_no_data;
				label = TrackingLabels.noDataLabel;
				clickLabel = TrackingLabels.noDataClickLabel;
				break;
			case DataCurrupted:
				message = R.string.parking_load_data_corrupted;
				label = TrackingLabels.dataCurruptedLabel;
				clickLabel = TrackingLabels.dataCurruptedClickLabel;
				break;
			case NoSnapshot:
				message = R.string.parking_load_no_snapshot;
				label = TrackingLabels.noSnapshotLabel;
				clickLabel = TrackingLabels.noSnapshotClickLabel;
				break;
			case NoLocation:
				message = R.string.parking_load_no_location;
				label = TrackingLabels.noLocationLabel;
				clickLabel = TrackingLabels.noLocationClickLabel;
				break;
			case NoSnapshotAndLocation:
				message = R.string.parking_load_no_snapshot_and_location;
				label = TrackingLabels.noSnapshotAndLocationLabel;
				clickLabel = TrackingLabels.noSnapshotAndLocationClickLabel;
				break;
			default:
				message = R.string.parking_load_all_ok;
				label = TrackingLabels.allOkLabel;
				clickLabel = TrackingLabels.allOkClickLabel;
				break;
		}
		TrackingLabels.trackEvent(TrackingLabels.carLocatorLabel, TrackingLabels.loadParkingDataLabel, label);
		e.a(clickLabel);
		((TextView) findViewById(R.id.parkingMessageText)).setText(message);

		// Without a record only the message shows
		final boolean loaded = (status != ParkingStatus.SDNotMounted) && (status != ParkingStatus.NoData) && (status != ParkingStatus.DataCurrupted);
		if (!loaded)
			parking = new ParkingRecord();
		menu.setParking(parking);
		findViewById(R.id.parkingDetails).setVisibility(loaded ? View.VISIBLE : View.GONE);
		if (!loaded)
			return;

		showName();
		// The date and time follow the user's date and time settings, for example 14:05 or 2:05
		// PM.
		final Date time = new Date(parking.timeMillis);
		((TextView) findViewById(R.id.parkingTimeText)).setText(DateFormat.getDateFormat(this).format(time) + " " + DateFormat.getTimeFormat(this).format(time));
		final TextView placeText = (TextView) findViewById(R.id.parkingPlaceText);
		// Locale.US keeps a dot as the decimal separator whatever the device locale; with six
		// decimals this gives, for example, 32.085300, 34.781800.
		placeText.setText(String.format(Locale.US, "%.6f, %.6f", parking.latitude, parking.longitude));
		// Hidden at 0,0, which hasLocation treats as no fix.
		placeText.setVisibility(parking.hasLocation() ? View.VISIBLE : View.GONE);

		final ImageView snapshotView = (ImageView) findViewById(R.id.parkingSnapshot);
		final File snapshotFile = ParkingRecord.getSnapshotFile();
		// Of the loaded statuses, only AllOK and NoLocation are returned when the snapshot file
		// exists; the others mean it is missing.
		final boolean hasSnapshot = (status == ParkingStatus.AllOK) || (status == ParkingStatus.NoLocation);
		if (hasSnapshot)
			snapshotView.setImageBitmap(BitmapFactory.decodeFile(snapshotFile.getPath()));
		// INVISIBLE rather than GONE keeps the snapshot's space in the layout.
		snapshotView.setVisibility(hasSnapshot ? View.VISIBLE : View.INVISIBLE);
	}

	private void showName()
	{
		final TextView nameText = (TextView) findViewById(R.id.parkingNameText);
		if (parking.name.length() > 0)
			nameText.setText(parking.name);
		else
			nameText.setText(R.string.parking_default_name);
	}
}
