/*
 * Holds named strings and two wrappers that send a category, action and label event through
 * EasyTracker. The fields are public static and not final, so any code can reassign one and change
 * every later event that passes it. Many fields share the same text under different names, and
 * events built from such twins cannot be told apart. Both send methods catch every exception, so a
 * tracker failure drops the event silently instead of reaching the caller.
 */
package com.norderia.iOnRoad;

import com.google.android.apps.analytics.easytracking.EasyTracker;

public final class TrackingLabels
{
	/**
	 * The send methods receive the text, not the field name. Editing a value changes the event
	 * string, while renaming a field does not.
	 */
	public static String serviceLabel = "Service";
	public static String clientLabel = "Client";
	public static String startedLabel = "Started";
	public static String stoppedLabel = "Stopped";
	public static String unauthorizedLabel = "Unauthorized";

	/**
	 * compromisedLabel and compromisedClickLabel both hold "Compromised", just as
	 * unauthorizedLabel and unauthorizedClickLabel both hold "Unauthorized".
	 */
	public static String compromisedLabel = "Compromised";

	public static String firstRunLabel = "FirstRun";
	
	/**
	 * agreedLabel and disagreedLabel are the only fields holding their values.
	 */
	public static String dialogLabel = "Dialog";
	public static String disclaimerLabel = "Disclaimer";
	public static String agreedLabel = "Agreed";
	public static String disagreedLabel = "Disagreed";
	
	
	/**
	 * introLabel and introScreenLabel both hold "Intro".
	 */
	public static String introLabel = "Intro";
	public static String firstIntroLabel = "FirstIntro";
	public static String buttonLabel = "Button";
	public static String testLabel = "Test";
	/**
	 * getMountTrackLabel repeats this "GetMount" value.
	 */
	public static String getMountLabel = "GetMount";
	public static String smartDrivingLabel = "SmartDriving";
	public static String augmentedDrivingLabel = "AugmentedDriving";
	public static String fullIntroLabel = "FullIntro";
	public static String smartIntroLabel = "SmartIntro";
	public static String testIntroLabel = "TestIntro";
	public static String nextLabel = "Next";
	public static String weakCpuLabel = "WeakCPU";
	/**
	 * yesAnswerLabel and noAnswerLabel repeat "Yes" and "No".
	 */
	public static String yesLabel = "Yes";
	public static String noLabel = "No";
	
	/**
	 * augmentedModeLabel holds the same "Augmented" text.
	 */
	public static String augmentedLabel = "Augmented";

	public static String buttonBoardLabel = "ButtonBoard";
	/**
	 * phoneLabel, navigationLabel, musicLabel, galleryLabel, snapshotLabel, facebookLabel and
	 * tapLabel each have a *ClickLabel twin with identical text.
	 */
	public static String phoneLabel = "Phone";
	public static String navigationLabel = "Navigation";
	public static String musicLabel = "Music";
	public static String galleryLabel = "Gallery";
	public static String snapshotLabel = "Snapshot";
	public static String facebookLabel = "Facebook";
	public static String backToArLabel = "BackToAR";
	public static String toggleCameraLabel = "ToggleCamera";
	public static String backLabel = "Back";
	public static String tapLabel = "Tap";
	public static String gpsLabel = "GPS";
	public static String speedLabel = "Speed";
	public static String weatherLabel = "Weather";

	public static String bubbleLabel = "Bubble";
	public static String screenLabel = "Screen";
	/**
	 * menuLabel, settingsLabel, shareLabel, accessoriesLabel, helpLabel, exitLabel, cancelLabel
	 * and loginLabel likewise equal their *ClickLabel twins, and settingsMenuLabel also holds
	 * "Settings".
	 */
	public static String menuLabel = "Menu";
	public static String introScreenLabel = "Intro";
	public static String settingsLabel = "Settings";
	public static String shareLabel = "Share";
	public static String accessoriesLabel = "Accessories";
	public static String helpLabel = "Help";
	public static String exitLabel = "Exit";
	public static String showLabel = "Show";
	public static String quitDialogLabel = "QuitDialog";
	public static String runInBackgroundLabel = "RunInBackground";
	public static String cancelLabel = "Cancel";
	public static String facebookDialogLabel = "FacebookDialog";
	public static String loginLabel = "Login";
	public static String askLaterLabel = "AskLater";
	public static String neverShareLabel = "NeverShare";
	public static String unmountDialogLabel = "UnmountDialog";
	public static String alwaysLabel = "Always";
	public static String yesAnswerLabel = "Yes";
	public static String noAnswerLabel = "No";
	public static String settingsMenuLabel = "Settings";
	public static String testModeLabel = "TestMode";
	public static String aboutScreenLabel = "AboutScreen";
	public static String upgradeAppLabel = "UpgradeApp";
	public static String shareOnFacebookLabel = "ShareOnFacebook";
	public static String authorizeLabel = "Authorize";
	/**
	 * narratorTrackLabel holds this same "Narrator" text.
	 */
	public static String narratorLabel = "Narrator";
	public static String askToInstallTtsLabel = "AskToInstallTTS";
	public static String installTtsLabel = "InstallTTS";
	public static String askToOpenAccessibilityLabel = "AskToOpenAccessibility";
	public static String openAccessibilityLabel = "OpenAccessibility";

	/**
	 * carLocatorLabel, the status labels from sdNotMountedLabel through newParkingSpotLabel, and
	 * folderCreationFailedLabel each have a *ClickLabel twin with the same value.
	 */
	public static String carLocatorLabel = "CarLocator";
	public static String myLocationLabel = "MyLocation";
	public static String carLocationLabel = "CarLocation";
	public static String existsLabel = "Exists";
	public static String waitingLabel = "Waiting";
	public static String thumbnailLabel = "Thumbnail";
	public static String loadParkingDataLabel = "LoadParkingData";
	public static String sdNotMountedLabel = "SDNotMounted";		
	public static String noDataLabel = "NoData";					
	public static String dataCurruptedLabel = "DataCurrupted";		
	public static String noSnapshotLabel = "NoSnapshot";			
	public static String noLocationLabel = "NoLocation";			
	public static String noSnapshotAndLocationLabel = "NoSnapshotAndLocation";		
	public static String allOkLabel = "AllOK";
	public static String newParkingSpotLabel = "NewParkingSpot";	
	public static String saveParkingDataLabel = "SaveParkingData";
	public static String folderCreationFailedLabel  = "FolderCreationFailed";
	/**
	 * These differ from savedWithSnapshotLabel and savedWithoutSnapshotLabel, so the two pairs
	 * give separate event strings.
	 */
	public static String withSnapshotLabel = "WithSnapshot";
	public static String withoutSnapshotLabel = "WithoutSnapshot";

	/**
	 * getCreditsLabel and buyLabel equal getCreditsClickLabel and buyClickLabel.
	 */
	public static String getCreditsLabel = "GetCredits";			
	public static String buyLabel = "Buy";

	public static String narratorTrackLabel = "Narrator";			
	public static String narratedLabel = "Narrated";

	public static String notificationLabel = "Notification";		
	public static String askedToRateLabel = "AskedToRate";
	public static String askedToLikeLabel = "AskedToLike";
	public static String askedToShareLabel = "AskedToShare";
	public static String ratedLabel = "Rated";
	public static String likedLabel = "Liked";
	public static String summaryLabel = "Summary";
	public static String closeLabel = "Close";
	public static String supportLabel = "Support";

	/**
	 * parkingSnapshotLabel, savedLabel, notFoundLabel and saveFailedLabel have no twins.
	 */
	public static String parkingSnapshotLabel = "ParkingSnapshot";	
	public static String savedLabel = "Saved";
	public static String notFoundLabel = "NotFound";
	public static String saveFailedLabel = "SaveFailed";
	
	/**
	 * These three differ from saveFailedLabel and errorLabel, so each failure path yields its own
	 * text.
	 */
	public static String errorCreatingDirLabel = "ErrorCreatingDir";
	public static String errorSavingDataLabel = "ErrorSavingData";
	public static String errorSavingSnapshotLabel = "ErrorSavingSnapshot";
	public static String exceptionLabel = "Exception";
	public static String installLabel = "Install";
	public static String referralLabel = "Referral";
	public static String mainIntroLabel = "MainIntro";
	public static String testDriveLabel = "TestDrive";
	public static String getMountTrackLabel = "GetMount";
	public static String drivingAssistantLabel = "DrivingAssistant";
	public static String augmentedModeLabel = "Augmented";
	/**
	 * The four exit values, from ExitBeforeEULA through ExitSinceWeakCPU, appear in no other
	 * field.
	 */
	public static String exitBeforeEulaLabel = "ExitBeforeEULA";
	public static String exitAfterEulaLabel = "ExitAfterEULA";
	public static String exitBeforeIntroEndLabel = "ExitBeforeIntroEnd";
	public static String exitSinceWeakCpuLabel = "ExitSinceWeakCPU";
	/**
	 * The four detection values are distinct, so each choice produces its own event string.
	 */
	public static String noDetectionLabel = "NoDetection";
	public static String fullDetectionLabel = "FullDetection";
	public static String onlyCarLabel = "OnlyCar";
	public static String onlyLaneLabel = "OnlyLane";
	public static String augmentedIntroLabel = "AugmentedIntro";

	public static String buttonClickLabel = "ButtonClick";
	public static String phoneClickLabel = "Phone";
	public static String musicClickLabel = "Music";
	public static String navigationClickLabel = "Navigation";
	public static String galleryClickLabel = "Gallery";
	public static String snapshotClickLabel = "Snapshot";
	public static String facebookClickLabel = "Facebook";
	public static String loginClickLabel = "Login";
	public static String neverLabel = "Never";
	public static String laterLabel = "Later";


	public static String tapClickLabel = "Tap";
	public static String gpsSettingsLabel = "GpsSettings";
	public static String changeSpeedUnitsLabel = "ChangeSpeedUnits";
	public static String changeCarInfoLabel = "ChangeCarInfo";
	public static String changeWeatherUnitsLabel = "ChangeWeatherUnits";
	public static String exitClickLabel = "Exit";
	
	/**
	 * "CrashGuardOff" differs from crashGuardLabel's "CrashGuard", so an exact match on one won't
	 * catch the other.
	 */
	public static String crashGuardOffLabel = "CrashGuardOff";
	public static String noAlgorithmLabel = "NoAlgorithm";
	public static String backgroundLabel = "Background";
	public static String autoCloseLabel = "AutoClose";

	public static String unauthorizedClickLabel = "Unauthorized";

	public static String compromisedClickLabel = "Compromised";

	/**
	 * addLabel is the only all-upper-case value, so an exact match must use "ADD".
	 */
	public static String addLabel = "ADD";
	public static String crashGuardLabel = "CrashGuard";
	public static String activateLabel = "Activate";
	public static String deactivateLabel = "Deactivate";
	public static String menuClickLabel = "Menu";
	public static String settingsClickLabel = "Settings";
	public static String shareClickLabel = "Share";
	public static String accessoriesClickLabel = "Accessories";
	public static String helpClickLabel = "Help";
	public static String carLocatorClickLabel = "CarLocator";
	public static String errorLabel = "Error";
	public static String sdNotMountedClickLabel = "SDNotMounted";	
	public static String noDataClickLabel = "NoData";				
	public static String dataCurruptedClickLabel = "DataCurrupted";	
	public static String noSnapshotClickLabel = "NoSnapshot";		
	public static String noLocationClickLabel = "NoLocation";		
	public static String noSnapshotAndLocationClickLabel = "NoSnapshotAndLocation";	
	public static String allOkClickLabel = "AllOK";
	public static String runIorLabel = "RunIOR";
	public static String newParkingSpotClickLabel = "NewParkingSpot";
	public static String folderCreationFailedClickLabel  = "FolderCreationFailed";
	public static String savedWithSnapshotLabel = "SavedWithSnapshot";
	public static String savedWithoutSnapshotLabel = "SavedWithoutSnapshot";
	/**
	 * saveCanceledLabel differs from cancelLabel, so a cancelled save yields a different string
	 * from a plain cancel.
	 */
	public static String saveCanceledLabel = "SaveCanceled";
	public static String getCreditsClickLabel = "GetCredits";
	public static String buyClickLabel = "Buy";
	public static String cancelClickLabel = "Cancel";
	public static String purchaseLabel = "Purchase";




	/**
	 * Sends with value 0. Any exception from getTracker or trackEvent is swallowed, so callers
	 * need no error handling and a failed event is simply lost.
	 */
	public static void trackEvent(String category, String action, String label) {
		try {
			EasyTracker.getTracker().trackEvent(category, action, label, 0);
		} catch (Exception e) {
			// tracking failures are ignored
		}
	}

	/**
	 * Same as trackEvent, but it forwards the caller's int value instead of 0.
	 */
	public static void trackEventWithValue(String category, String action, String label, int value) {
		try {
			EasyTracker.getTracker().trackEvent(category, action, label, value);
		} catch (Exception e) {
			// tracking failures are ignored
		}
	}

}
