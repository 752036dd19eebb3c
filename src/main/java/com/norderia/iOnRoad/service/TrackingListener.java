/*
 * Callback contract through which the drive detector reports each finding as one method call.
 * isActive is the only question it asks back, and its answer changes how a GPS fix is judged.
 * Tracking starts and stops here, and the GPS and call state reach the listener the same way.
 */
package com.norderia.iOnRoad.service;

/**
 * Receiver of what MotionTracker and its CallStateListener find out: drive detection, mount and
 * unmount, GPS provider state and call state. DetectorService is the listener.
 */
public interface TrackingListener {
	/**
	 * A steep tilt has held for 3 s and GPS was requested to confirm a drive.
	 */
	void onDetectingDrive();

	/**
	 * GPS was released, after a mount or because the phone was laid down.
	 */
	void onIdle();

	/**
	 * The mount was confirmed by speed, initialSpeed in km/h.
	 */
	void startTracking(boolean userInteraction, float initialSpeed);

	/**
	 * The phone was unmounted.
	 */
	void stopTracking(boolean canceledNotification);

	void setGpsEnabled(boolean enabled);

	/**
	 * While true, a fix at any speed confirms the mount.
	 */
	boolean isActive();

	void onCallActiveChanged(boolean inCall);
}
