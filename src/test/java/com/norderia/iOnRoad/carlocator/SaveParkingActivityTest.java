/*
 * Drives SaveParkingActivity from start to saved parking. A stored snapshot and a last-known GPS
 * fix feed the screen, and the RunEndTime extra sets the starting time. The arrows in the time
 * dialog move the hour and minute, and confirming a name uses one credit, writes the ParkingRecord
 * and starts CarLocatorActivity. The second test checks that the hour and minute pickers stop at
 * their bounds and enable only the arrows that can still step.
 */
package com.norderia.iOnRoad.carlocator;

import static com.norderia.iOnRoad.carlocator.Parking.idle;
import static com.norderia.iOnRoad.carlocator.Parking.jpeg;
import static com.norderia.iOnRoad.carlocator.Parking.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveParkingActivityTest {
	@Test
	public void savesTheSpotTheServiceOffersAtMyLocationAndShowsIt() {
		Context context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Five credits let the confirm button save; the count is checked afterwards for one used.
		CreditManager.init(PreferenceManager.getDefaultSharedPreferences(context), "", 5);
		// The snapshot is stored before the activity starts, because the screen is expected to
		// show it.
		assertTrue(new ParkingRecord().saveSnapshot(jpeg()));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(32.1);
		fix.setLongitude(34.8);
		// This last known GPS fix at 32.1, 34.8 is where the map is expected to centre.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Calendar run = Calendar.getInstance();
		run.set(2024, Calendar.MAY, 1, 10, 30, 0);

		// The seconds are set to 0 but the milliseconds keep the current clock value; the expected
		// saved time zeroes them later.
		SaveParkingActivity activity = Robolectric.buildActivity(SaveParkingActivity.class,
				new Intent().putExtra("RunEndTime", run.getTimeInMillis())).setup().get();
		idle();
		assertTrue(activity.mapCentered);
		// 32.1 degrees times 1,000,000 gives 32100000 in E6 units.
		assertEquals(32100000, activity.mapView.getMapCenter().getLatitudeE6());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.parkingSnapshot).getVisibility());

		// 10:30 becomes 09:31: up shows the previous hour, down the next minute
		activity.findViewById(R.id.parkingTimeText).performClick();
		Dialog time = ShadowDialog.getLatestDialog();
		// The dialog opens on the hour of RunEndTime, 10.
		assertEquals("10", text(time, R.id.hourText));
		time.findViewById(R.id.hourUpButton).performClick();
		time.findViewById(R.id.minuteDownButton).performClick();
		time.findViewById(R.id.timeConfirmButton).performClick();

		// Confirm opens the name dialog; the save happens only when the name is confirmed.
		activity.findViewById(MessageCodes.confirmButton).performClick();
		Dialog name = ShadowDialog.getLatestDialog();
		((EditText) name.findViewById(MessageCodes.parkingNameField)).setText("Garage");
		name.findViewById(MessageCodes.confirmButton).performClick();
		idle();

		// Five credits before the save, four after: a save costs one credit.
		assertEquals(4, CreditManager.getCredits(context));
		ParkingRecord saved = new ParkingRecord();
		assertEquals(ParkingStatus.AllOK, saved.loadFromStorage());
		assertEquals(34.8, saved.longitude, 1E-6);
		// The expected time is the same day at 09:31:00.000, so the saved time is expected to drop
		// both seconds and milliseconds.
		run.set(Calendar.HOUR_OF_DAY, 9);
		run.set(Calendar.MINUTE, 31);
		run.set(Calendar.MILLISECOND, 0);
		assertEquals(run.getTimeInMillis(), saved.timeMillis);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CarLocatorActivity.class.getName(), next.getComponent().getClassName());
		// A CarLocatorActivity opened from the started intent shows the new name, so the data it
		// loads is the record just saved.
		assertEquals("Garage", text(Robolectric.buildActivity(CarLocatorActivity.class, next).setup().get(), R.id.parkingNameText));
	}

	/**
	 * Checks the previous, current and next hour texts of the time dialog.
	 */
	private static void assertShown(Dialog dialog, String previous, String current, String next) {
		assertEquals(previous, text(dialog, R.id.hourPreviousText));
		assertEquals(current, text(dialog, R.id.hourText));
		assertEquals(next, text(dialog, R.id.hourNextText));
	}

	@Test
	public void timePickersStayInTheirBoundsAndEnableOnlyArrowsThatCanStep() {
		Calendar run = Calendar.getInstance();
		// 23:00 is the upper edge: no later hour and no earlier minute.
		run.set(2024, Calendar.MAY, 1, 23, 0, 0);
		SaveParkingActivity activity = Robolectric.buildActivity(SaveParkingActivity.class,
				new Intent().putExtra("RunEndTime", run.getTimeInMillis())).setup().get();
		activity.findViewById(R.id.parkingTimeText).performClick();
		Dialog time = ShadowDialog.getLatestDialog();

		// 23:00: the minutes cannot go up, nor the hours down
		View minuteUp = time.findViewById(R.id.minuteUpButton);
		// The minute above 00 is blank and its arrow is disabled, so clicking it leaves the minute
		// at "00".
		assertEquals("", text(time, R.id.minutePreviousText));
		assertFalse(minuteUp.isEnabled());
		assertTrue(time.findViewById(R.id.minuteDownButton).isEnabled());
		minuteUp.performClick();
		assertEquals("00", text(time, R.id.minuteText));

		View hourDown = time.findViewById(R.id.hourDownButton);
		// At hour 23 only the previous hour, 22, is shown; the next-hour text is empty and the
		// down arrow is disabled.
		assertShown(time, "22", "23", "");
		assertTrue(time.findViewById(R.id.hourUpButton).isEnabled());
		assertFalse(hourDown.isEnabled());
		// A long click on the disabled down arrow leaves the hour at 23.
		hourDown.performLongClick();
		assertEquals("23", text(time, R.id.hourText));
		// A long click on up moves exactly one step, to 22, so 23 shows as the next hour and down
		// is enabled again.
		time.findViewById(R.id.hourUpButton).performLongClick();
		assertShown(time, "21", "22", "23");
		assertTrue(hourDown.isEnabled());
	}
}
