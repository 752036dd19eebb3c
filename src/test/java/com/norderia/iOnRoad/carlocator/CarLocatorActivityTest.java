/*
 * Robolectric tests of the car locator screen. Each test writes a parking record to emulated
 * external storage through ParkingRecord, starts CarLocatorActivity, and checks what the screen
 * shows, which label it logs under the EasyTracker tag, and which activity it starts next. The
 * Parking helpers build the records and a small JPEG, read view texts, and drain the main looper
 * so that dialog dismiss listeners run before the assertions. Every test starts with storage
 * mounted by mountStorage, so a test that sets MEDIA_REMOVED does not carry that state into the
 * next one.
 */
package com.norderia.iOnRoad.carlocator;

import static com.norderia.iOnRoad.carlocator.Parking.idle;
import static com.norderia.iOnRoad.carlocator.Parking.jpeg;
import static com.norderia.iOnRoad.carlocator.Parking.record;
import static com.norderia.iOnRoad.carlocator.Parking.text;
import static com.norderia.iOnRoad.carlocator.Parking.tracked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.norderia.iOnRoad.AppStrings;
import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.R;
import com.norderia.iOnRoad.ui.SettingsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CarLocatorActivityTest {
	/**
	 * Runs before every test, so each one starts with mounted storage; with storage removed,
	 * saving and loading report SDNotMounted instead.
	 */
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Works only on a set-up activity: the click on the name text opens the rename dialog, the
	 * name is typed into its field and confirmed, and idle() then runs the dialog's posted work so
	 * the new name is stored and shown before the caller asserts.
	 */
	private static void rename(CarLocatorActivity activity, String name) {
		activity.findViewById(R.id.parkingNameText).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(MessageCodes.parkingNameField)).setText(name);
		dialog.findViewById(MessageCodes.confirmButton).performClick();
		idle();
	}

	/** In the start command's graphics mode, where the snapshot file is decoded for real. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showsTheSavedParkingAndKeepsOnlyAValidNewName() {
		// The record is written before the activity is set up, because the activity loads the
		// parking data while it starts.
		assertEquals(ParkingStatus.AllOK, record(32.08, 34.78, "Work").saveToStorage(jpeg()));
		CarLocatorActivity activity = Robolectric.setupActivity(CarLocatorActivity.class);
		assertEquals("Work", text(activity, R.id.parkingNameText));
		// The place text gives latitude, then longitude, each with six decimals and separated by a
		// comma and a space.
		assertEquals("32.080000, 34.780000", text(activity, R.id.parkingPlaceText));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.parkingSnapshot).getVisibility());
		// A width of 8 shows that the bitmap on screen is the decoded 8×8 image from jpeg(), which
		// needs the NATIVE graphics mode set on this test.
		assertEquals(8, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.parkingSnapshot)).getDrawable()).getBitmap().getWidth());
		assertEquals(activity.getString(R.string.parking_load_all_ok), text(activity, R.id.parkingMessageText));
		assertTrue(tracked("CarLocator/LoadParkingData/AllOK"));

		// This name has 37 characters, more than the 30 that validate accepts, so a toast is
		// expected and the stored name stays "Work".
		rename(activity, "A name far longer than thirty letters");
		assertEquals(activity.getString(AppStrings.invalidParkingName), ShadowToast.getTextOfLatestToast());
		rename(activity, "Home");
		// Reloading from storage proves that the valid rename was written to the file and not only
		// shown on screen.
		ParkingRecord saved = new ParkingRecord();
		assertEquals(ParkingStatus.AllOK, saved.loadFromStorage());
		assertEquals("Home", saved.name);
		assertEquals("Home", text(activity, R.id.parkingNameText));
	}

	@Test
	public void menuKeyToggleAndBackWorkTheMenuAndNoCreditsOffersToGetSome() {
		// Nothing in this test grants credits, so the save button later asks the user to get some
		// instead of opening the save screen.
		CarLocatorActivity activity = Robolectric.setupActivity(CarLocatorActivity.class);
		View panel = activity.findViewById(MessageCodes.menuPanel);
		assertEquals(View.GONE, panel.getVisibility());
		// The menu key shows the panel and back hides it again, and that back press does not
		// finish the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, panel.getVisibility());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(activity.isFinishing());
		activity.findViewById(MessageCodes.menuToggleButton).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());

		activity.findViewById(MessageCodes.saveParkingButton).performClick();
		// The positive button of the no-credits alert leads to GetCreditsActivity, once idle() has
		// run what the dialog posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(GetCreditsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Sets up a fresh activity so that its load runs again against the file as it is now. It then
	 * checks the load message, the tracker label and whether the details panel is shown.
	 */
	private static void expectOutcome(String label, int message, boolean details) {
		CarLocatorActivity activity = Robolectric.setupActivity(CarLocatorActivity.class);
		assertEquals(activity.getString(message), text(activity, R.id.parkingMessageText));
		assertTrue(label, tracked("CarLocator/LoadParkingData/" + label));
		assertEquals(details ? View.VISIBLE : View.GONE, activity.findViewById(R.id.parkingDetails).getVisibility());
	}

	@Test
	public void eachLoadOutcomeShowsItsOwnMessageAndLabel() throws Exception {
		// The steps run in order against the single parking file, and each save overwrites what
		// the step before wrote.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		expectOutcome("SDNotMounted", R.string.parking_load_sd_not_mounted, false);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		expectOutcome("NoData", R.string.parking_load_no_data, false);
		// A position of 0,0 counts as no location, and a null snapshot as no snapshot; the details
		// panel still shows when both are missing.
		record(0, 0, "").saveToStorage(null);
		expectOutcome("NoSnapshotAndLocation", R.string.parking_load_no_snapshot_and_location, true);
		record(0, 0, "").saveToStorage(jpeg());
		expectOutcome("NoLocation", R.string.parking_load_no_location, true);
		// The position 1,2 counts as a location, so only the snapshot is reported missing.
		record(1, 2, "").saveToStorage(null);
		expectOutcome("NoSnapshot", R.string.parking_load_no_snapshot, true);
		// Overwriting the data file with three bytes makes it unreadable; this is reported as
		// DataCurrupted and the details panel is hidden.
		FileOutputStream data = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "Android/data/com.norderia.iOnRoad/Car Locator/parking.dat"));
		data.write(new byte[] { 1, 2, 3 });
		data.close();
		expectOutcome("DataCurrupted", R.string.parking_load_data_corrupted, false);
	}

	@Test
	public void validateRefusesWhatCannotBeAParking() {
		// The bounds are inclusive: a latitude of 90, a longitude of -180 and a 30-character name
		// all pass.
		assertEquals(ParkingStatus.AllOK, record(90, -180, "123456789012345678901234567890").validate());
		// An invalid record is refused and not written
		assertEquals(ParkingStatus.DataCurrupted, record(90.5, 0, "").saveToStorage(null));
		// NoData on the next load proves the refused save left no file behind.
		assertEquals(ParkingStatus.NoData, new ParkingRecord().loadFromStorage());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Once storage is removed, even a valid record is refused with SDNotMounted.
		assertEquals(ParkingStatus.SDNotMounted, record(1, 1, "").saveToStorage(null));
	}

	/**
	 * Each call takes one intent from the shadow's queue of started activities, so calls must
	 * follow the order of the clicks.
	 */
	private static String started(CarLocatorActivity activity, int button) {
		activity.findViewById(button).performClick();
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void menuButtonsOpenTheirScreensAndShareAMapsLink() throws InterruptedException {
		record(32.08, -34.78, "Work").saveToStorage(null);
		CarLocatorActivity activity = Robolectric.setupActivity(CarLocatorActivity.class);
		// Five credits are given so that the save button opens SaveParkingActivity instead of the
		// credits prompt.
		CreditManager.init(PreferenceManager.getDefaultSharedPreferences(activity), "", 5);
		assertEquals(SaveParkingActivity.class.getName(), started(activity, MessageCodes.saveParkingButton));
		assertEquals(GetCreditsActivity.class.getName(), started(activity, MessageCodes.getCreditsButton));
		assertEquals(SettingsActivity.class.getName(), started(activity, MessageCodes.settingsButton));

		// The link keeps a dot in a comma locale
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma; the expected link uses dots, so the link
		// must not follow the default locale. The finally block restores the locale for the other
		// tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			activity.findViewById(MessageCodes.shareParkingButton).performClick();
		} finally {
			Locale.setDefault(locale);
		}
		// The started intent carries the actual share intent in EXTRA_INTENT, and the link is that
		// intent's text.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Unlike the screen text, the link joins the two six-decimal coordinates with a bare
		// comma.
		assertEquals("http://maps.google.com/?q=32.080000,-34.780000&mrt=loc&z=17&t=m&iwloc=A", share.getStringExtra(Intent.EXTRA_TEXT));

		// The shop loads its products first
		activity.findViewById(MessageCodes.accessoriesButton).performClick();
		// The click shows the loading dialog at once, before any product has loaded.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		// No shop server runs here: the failed load closes the dialog from its thread. Waiting for
		// that keeps the close out of later tests.
		for (int i = 0; i < 240 && loading.isShowing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertFalse(loading.isShowing());
	}
}
