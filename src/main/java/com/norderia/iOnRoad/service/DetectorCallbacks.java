package com.norderia.iOnRoad.service;

import android.content.Context;

/**
 * Receiver of detector events: GPS, location, motion, state, alerts, end of drive, dark image and
 * active changes.
 */
public interface DetectorCallbacks {
   void onGpsEnabledChanged(boolean gpsEnabled);

   void onLocationUpdate(double longitude, double latitude, float bearing, float bearingRate, float speed, boolean overLimit);

   void onMotion(float pitch, float roll);

   void onStateUpdate(DetectorState state);

   void onAlert(DetectorState state, AlertType alertType);

   void onDriveEnded();

   void onImageBlackChanged(boolean imageBlack);

   void onActiveChanged(boolean active);

   Context getContext();
}
