package com.norderia.iOnRoad.service;

import android.content.Context;

/**
 * Receiver of detector events: mount, location, motion, state, alerts, end of drive, GPS and call
 * changes.
 */
public interface DetectorCallbacks {
   void onMountChanged(boolean mounted);

   void onLocationUpdate(double latitude, double longitude, float altitude, float accuracy, float speed, boolean hasSpeed);

   void onMotion(float motion, float envelope);

   void onStateUpdate(DetectorState state);

   void onAlert(DetectorState switchState, AlertType alertLevel);

   void onDriveEnded();

   void onGpsEnabledChanged(boolean gpsEnabled);

   void onCallActiveChanged(boolean callActive);

   Context getContext();
}
