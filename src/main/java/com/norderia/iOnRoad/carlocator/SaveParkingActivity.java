/*
 * onCreate sets up the map and registers MapCenterTask to run on the first location fix, which
 * ends with MapCenterPostTask setting mapCentered and the centred marker. Confirm builds a new
 * ParkingRecord from the map centre and parkingTime and opens the name dialog; when that dialog
 * closes, saveParking runs if a name was given. Tapping the time opens a dialog whose pickers
 * change parkingTime through setTime. Location updates run only between onResume and onPause.
 */
package com.norderia.iOnRoad.carlocator;

import java.util.Calendar;
import java.util.Date;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.flurry.android.e;
import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.norderia.iOnRoad.AppStrings;
import com.norderia.iOnRoad.DrawableIds;
import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.R;
import com.norderia.iOnRoad.ResourceIdsSecondary;
import com.norderia.iOnRoad.TrackingLabels;
import com.norderia.iOnRoad.iOnRoad;
import com.norderia.iOnRoad.ui.ButtonBinder;

/**
 * Saves a new parking spot: the spot is the centre of the map, which is centred on my location.
 * Started by the service at the end of a run (extra "RunEndTime", with the snapshot it kept) or by
 * the car locator menu. Confirm asks a name, saves the spot, uses one credit and shows it in the
 * car locator.
 */
public final class SaveParkingActivity extends TrackedActivity implements View.OnClickListener, DialogInterface.OnDismissListener
{
	MapView					mapView;
	MyLocationOverlay		myLocationOverlay;
	/**
	 * parkingMarker and mapCentered are package-visible because MapCenterPostTask writes them;
	 * mapCentered stays false until then.
	 */
	ImageView				parkingMarker;
	boolean					mapCentered;
	/**
	 * The pending snapshot from the service, or null; a null snapshot makes saveToStorage delete
	 * the saved one.
	 */
	private byte[]			snapshot;
	/**
	 * The time saved with the spot; only its hour and minute can be changed, through setTime.
	 */
	private long			parkingTime;
	private Dialog			timeDialog;
	private ValuePicker		hourPicker;
	private ValuePicker		minutePicker;
	/**
	 * Built by askName on each confirm and read by onDismiss and saveParking.
	 */
	private ParkingRecord	newParking;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		iOnRoad.cacheScreenSize(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.save_parking);

		mapView = (MapView) findViewById(R.id.mapView);
		parkingMarker = (ImageView) findViewById(R.id.parkingMarker);
		myLocationOverlay = new MyLocationOverlay(this, mapView);
		// Registered before onResume first enables location, so the task waits for the first fix.
		myLocationOverlay.runOnFirstFix(new MapCenterTask(this));

		new ButtonBinder(this, this, MessageCodes.confirmButton, DrawableIds.confirmButtonNormal, DrawableIds.confirmButtonPressed);
		new ButtonBinder(this, this, MessageCodes.cancelButton, DrawableIds.cancelButtonNormal, DrawableIds.cancelButtonPressed);
		findViewById(R.id.parkingTimeText).setOnClickListener(this);

		// The snapshot the service kept belongs to the run it started this screen for
		parkingTime = getIntent().getLongExtra("RunEndTime", 0);
		// Example: when the menu starts this screen, the extra is absent, so parkingTime becomes
		// now and snapshot stays null, and saving then removes the saved snapshot.
		if (parkingTime > 0)
			snapshot = ParkingRecord.loadPendingSnapshot();
		else
			parkingTime = System.currentTimeMillis();

		final ImageView snapshotView = (ImageView) findViewById(R.id.parkingSnapshot);
		// A missing or unreadable pending file also gives a null snapshot, which hides the view.
		if (snapshot != null)
			snapshotView.setImageBitmap(BitmapFactory.decodeByteArray(snapshot, 0, snapshot.length));
		else
			snapshotView.setVisibility(View.GONE);
		showTime();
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
		// Enabled here and disabled in onPause, so location is followed only while the screen is
		// in front.
		myLocationOverlay.enableMyLocation();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		myLocationOverlay.disableMyLocation();
	}

	@Override
	public final void onClick(View v)
	{
		final int id = v.getId();
		// The time dialog's buttons are bound to this same listener, so one onClick serves both
		// the screen and the dialog.
		if (id == MessageCodes.confirmButton)
			askName();
		else
			if (id == MessageCodes.cancelButton)
			{
				TrackingLabels.trackEvent(TrackingLabels.carLocatorLabel, TrackingLabels.saveParkingDataLabel, TrackingLabels.cancelLabel);
				e.a(TrackingLabels.saveCanceledLabel);
				finish();
			}
			else
				if (id == R.id.parkingTimeText)
					showTimeDialog();
				else
					if (id == R.id.timeConfirmButton)
					{
						// The pickers exist here because this button is reachable only after
						// showTimeDialog has built them.
						setTime(hourPicker.getValue(), minutePicker.getValue());
						timeDialog.dismiss();
					}
					else
						if (id == R.id.timeCancelButton)
							timeDialog.dismiss();
	}

	/**
	 * The name dialog closed: its confirm wrote a name into the new record, its cancel left it null.
	 */
	@Override
	public final void onDismiss(DialogInterface dialog)
	{
		// Any non-null name saves, the empty one included; saveParking then reports a name that
		// validate refuses.
		if (newParking.name != null)
			saveParking();
	}

	private void showTime()
	{
		((TextView) findViewById(R.id.parkingTimeText)).setText(DateFormat.getTimeFormat(this).format(new Date(parkingTime)));
	}

	private void showTimeDialog()
	{
		// Built once and reused; each opening resets the pickers to parkingTime's hour and minute.
		if (timeDialog == null)
		{
			timeDialog = new Dialog(this, ResourceIdsSecondary.parkingDialogTheme);
			timeDialog.setContentView(R.layout.parking_time_dialog);
			hourPicker = new ValuePicker(timeDialog, R.id.hourUpButton, R.id.hourDownButton, R.id.hourPreviousText, R.id.hourText, R.id.hourNextText, 23);
			minutePicker = new ValuePicker(timeDialog, R.id.minuteUpButton, R.id.minuteDownButton, R.id.minutePreviousText, R.id.minuteText, R.id.minuteNextText, 59);
			new ButtonBinder(timeDialog, this, R.id.timeConfirmButton, DrawableIds.confirmButtonNormal, DrawableIds.confirmButtonPressed);
			new ButtonBinder(timeDialog, this, R.id.timeCancelButton, DrawableIds.cancelButtonNormal, DrawableIds.cancelButtonPressed);
		}
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(parkingTime);
		hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
		minutePicker.setValue(calendar.get(Calendar.MINUTE));
		timeDialog.show();
	}

	private void setTime(int hour, int minute)
	{
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(parkingTime);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		// Seconds and milliseconds are cleared, so the saved time falls exactly on the picked
		// minute.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// The car was parked before now, so a later time of day was yesterday's
		if (calendar.getTimeInMillis() > System.currentTimeMillis())
			calendar.add(Calendar.DAY_OF_MONTH, -1);
		// Example: at 08:15, picking 22:30 gives today at 22:30, which is later than now, so
		// yesterday at 22:30 is kept. The day comes from parkingTime, so a run that ended days ago
		// keeps its own day unless the result lies in the future.
		parkingTime = calendar.getTimeInMillis();
		showTime();
	}

	private void askName()
	{
		newParking = new ParkingRecord();
		// Until the map is centred on my location the spot has no location
		if (mapCentered)
		{
			final GeoPoint center = mapView.getMapCenter();
			// getLatitudeE6 is in millionths of a degree, for example 32085300 / 1E6 = 32.0853.
			newParking.latitude = center.getLatitudeE6() / 1E6;
			newParking.longitude = center.getLongitudeE6() / 1E6;
		}
		newParking.timeMillis = parkingTime;
		// Cleared because a new record starts with an empty name, which onDismiss would otherwise
		// take as a confirmed one.
		newParking.name = null;

		// mapCentered tells the dialog whether the spot has a location, just as hasLocation does
		// in the car locator.
		final ParkingNameDialog dialog = new ParkingNameDialog(this, mapCentered, false);
		dialog.setParking(newParking);
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	private void saveParking()
	{
		final ParkingStatus status = newParking.saveToStorage(snapshot);
		if (status == ParkingStatus.AllOK)
		{
			// A credit is taken only after a successful save; useCredit leaves a count of 0 at 0.
			CreditManager.useCredit(this);
			TrackingLabels.trackEvent(TrackingLabels.carLocatorLabel, TrackingLabels.saveParkingDataLabel, (snapshot != null) ? TrackingLabels.withSnapshotLabel : TrackingLabels.withoutSnapshotLabel);
			e.a((snapshot != null) ? TrackingLabels.savedWithSnapshotLabel : TrackingLabels.savedWithoutSnapshotLabel);

			// A car locator already open is closed, so the one started shows the new spot
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(this, CarLocatorActivity.class.getName());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		}

		// On failure the screen stays open and confirm can be tried again; each try builds a new
		// record.
		int message;
		String label;
		switch (status)
		{
			case SDNotMounted:
				message = R.string.parking_save_sd_not_mounted;
				label = TrackingLabels.sdNotMountedLabel;
				break;
			case FolderCreationFailed:
				message = R.string.parking_save_folder_failed;
				label = TrackingLabels.folderCreationFailedLabel;
				break;
			case ErrorSavingSnapshot:
				message = R.string.parking_save_snapshot_failed;
				label = TrackingLabels.errorSavingSnapshotLabel;
				break;
			case ErrorSavingData:
				message = R.string.parking_save_data_failed;
				label = TrackingLabels.errorSavingDataLabel;
				break;
			case DataCurrupted:
				// Only the name the user typed can make the new record invalid
				message = AppStrings.invalidParkingName;
				label = TrackingLabels.dataCurruptedLabel;
				break;
			// Exception, and any other status, gets the general failure message.
			default:
				message = R.string.parking_save_failed;
				label = TrackingLabels.exceptionLabel;
				break;
		}
		TrackingLabels.trackEvent(TrackingLabels.carLocatorLabel, TrackingLabels.saveParkingDataLabel, label);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}
