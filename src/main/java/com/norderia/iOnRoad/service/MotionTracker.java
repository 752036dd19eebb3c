/*
 * Decides from sensor roll, proximity, call state, battery health and GPS speed whether the phone
 * is mounted and the car is moving, and drives a TrackingListener through these phases. A
 * sustained tilt marks the phone mounted; once conditions allow, GPS is requested and
 * onDetectingDrive fires. A fix above 20 km/h, or an active listener, triggers mount and
 * startTracking; tilting back or stale input triggers unmount and stopTracking. start must run
 * before stop or pauseGps, since those use the managers and listener it sets up. CallStateListener
 * writes inCall and reads listener from this class.
 */
package com.norderia.iOnRoad.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.norderia.iOnRoad.DebugLogger;
import com.norderia.iOnRoad.SoundPlayer;
import com.norderia.iOnRoad.worker.GpsTracker;

public final class MotionTracker implements SensorEventListener, LocationListener {
   private long lastStateChange;
   private long lastMovingTime;
   private long lastOrientationTime;
   private long gpsStopTime;
   /**
    * True once the tilt has stayed on one side of the threshold for 3 s; it follows tiltAbove with
    * that delay.
    */
   private boolean phoneMounted;
   private boolean tiltAbove;
   /**
    * Set once the mount conditions pass, so that block runs once per mount; unmount clears it and
    * pauseGps sets it.
    */
   private boolean gpsWaiting;
   private long lastGpsPollTime;
   private boolean moving;
   private SensorManager sensorManager;
   private boolean started;
   private boolean proximityClose;
   TrackingListener listener;
   /**
    * Guards mount so startTracking fires once per mount cycle; unmount clears it.
    */
   private boolean mountedAlerted;
   boolean inCall;
   private boolean disabled;
   private TelephonyManager telephonyManager;
   private boolean driving;
   private BatteryReceiver batteryReceiver;
   private PhoneStateListener phoneStateListener = new CallStateListener(this);

   public MotionTracker(BatteryReceiver batteryReceiver) {
      this.batteryReceiver = batteryReceiver;
   }
   
   public final void onAccuracyChanged(Sensor sensor, int accuracy) {
   }
   
   public final void onSensorChanged(SensorEvent evt) {
      switch (evt.sensor.getType()) {
         case Sensor.TYPE_ORIENTATION :
            final long now = System.nanoTime() / 1000000L;
            // GPS enabled state is pushed to the listener at most every 3 s of orientation events.
            if (this.lastGpsPollTime == 0L || now - this.lastGpsPollTime > 3000L) {
               this.lastGpsPollTime = now;
               this.updateGpsState();
            }

            boolean changed = false;
            float roll = evt.values[2];
            // Roll readings beyond ±90 are ignored for tilt, and the sign is dropped, so -50 and
            // 50 count the same.
            if (!(roll > 90.0F) && !(roll < -90.0F)) {
               if (roll < 0.0F) {
                  roll = -roll;
               }

               // The threshold starts at 75 while unmounted, then drops to 60 when still or 45
               // when moving, so a mounted phone must tilt further back before it counts as
               // removed. An unmounted phone at 70 does not count as tilted.
               float threshold = this.moving ? 45.0F : 60.0F;
               if (!this.phoneMounted) {
                  threshold = 75.0F;
               }

               this.lastOrientationTime = now;
               if (this.tiltAbove) {
                  if (roll < threshold) {
                     this.tiltAbove = false;
                     this.lastStateChange = now;
                  }
               } else if (roll > threshold) {
                  this.tiltAbove = true;
                  this.lastStateChange = now;
               }

               // The mount state follows tilt only after 3 s without a crossing; a tilt at t=0
               // still above at t=3000 marks the phone mounted.
               if (now - this.lastStateChange >= 3000L && this.phoneMounted != this.tiltAbove) {
                  this.phoneMounted = this.tiltAbove;
                  DebugLogger.log("C,O," + String.format("%3.2f", roll));
                  changed = true;
               }
            }

            if (this.phoneMounted && !this.gpsWaiting) {
               // Any of these keeps waiting: an object near the proximity sensor, a call with
               // internal-speaker-only audio, unhealthy battery, or under 10 s since pauseGps.
               // Breaking here retries on the next orientation event.
               if (this.proximityClose
                     || this.inCall && SoundPlayer.isInternalSpeakerOnly()
                     || !this.batteryReceiver.isHealthy()
                     || now - this.gpsStopTime < 10000L) {
                  break;
               }

               this.gpsWaiting = true;
               DebugLogger.log("C,conditions_good");
            } else if (!changed) {
               break;
            }

            if (this.phoneMounted) {
               // Debug mode skips GPS and mounts at once with a fixed speed of 60.
               if (DetectorService.debugMode) {
                  this.lastMovingTime = now;
                  this.mount(60.0F);
               } else {
                  if (GpsTracker.getInstance() != null)
                     GpsTracker.getInstance().register(this, 30000);
                  this.driving = true;
                  if (this.listener != null) {
                     this.listener.onDetectingDrive();
                  }
               }
            } else {
               this.unmount();
               this.driving = false;
               if (this.listener != null) {
                  this.listener.onIdle();
               }
            }
            break;
         case Sensor.TYPE_PROXIMITY :
            // Close means the reading is below the sensor's maximum range.
            final boolean isClose = evt.values[0] < evt.sensor.getMaximumRange();
            if (isClose != this.proximityClose) {
               DebugLogger.log("C,proximity," + (isClose ? "close" : "far"));
            }
            this.proximityClose = isClose;
      }

   }

   /**
    * A disabled tracker makes stop, pauseGps and checkStaleFix do nothing. The
    * started flag prevents double registration.
    */
   public final void start(TrackingListener listener, Context context, boolean disabled) {
      // disabled is stored even if the tracker is already started, so a later start can turn stop
      // and pauseGps into no-ops.
      this.disabled = disabled;
      if(!this.started && !this.disabled) {
         this.started = true;
         this.inCall = false;
         this.mountedAlerted = false;
         this.driving = false;
         this.gpsWaiting = false;
         this.listener = listener;
         this.sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
         this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
         this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
         // Pushes the current GPS state right away instead of waiting for the first 3-second poll.
         this.updateGpsState();
         this.telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
         this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
         DebugLogger.log("C,started");
      }

   }

   public final void stop() {
      if(!this.disabled) {
         this.sensorManager.unregisterListener(this);
         GpsTracker.getInstance().unregister(this);
         this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
         // Only these flags reset; phoneMounted, tiltAbove and gpsWaiting keep their values until
         // the next orientation change.
         this.started = false;
         this.inCall = false;
         this.mountedAlerted = false;
         this.driving = false;
         DebugLogger.log("C,stopped");
      }

   }

   private void updateGpsState() {
      if(GpsTracker.getInstance() != null) {
         if(GpsTracker.getInstance().isGpsEnabled()) {
            this.onProviderEnabled("gps");
         } else {
            this.onProviderDisabled("gps");
         }
      }

   }

   public final void checkStaleFix(long time) {
      // Needs both timestamps set; orientation silent for over 3 minutes and no movement for over
      // 4 minutes forces an unmount. A lastOrientationTime of 0 means no event yet and skips the
      // check.
      if(!this.disabled && this.lastOrientationTime > 0L && time - this.lastOrientationTime > 180000L && this.lastMovingTime > 0L && time - this.lastMovingTime > 240000L) {
         DebugLogger.log("C,check_failed");
         this.tiltAbove = this.phoneMounted = false;
         this.unmount();
      }
   }


   public final boolean isMounted(boolean requireTilt) {
      // With requireTilt, the current tilt must still be above the threshold, not just the settled
      // mount state.
      return this.phoneMounted && (!requireTilt || this.tiltAbove);
   }

   public final long getLastChangeTime() {
      return this.lastStateChange;
   }

   public final boolean isDriving() {
      return this.driving;
   }

   public final boolean hasMountedAlert() {
      return this.mountedAlerted;
   }

   public final void pauseGps() {
      if(!this.disabled) {
         DebugLogger.log("C,stop_gps");
         // Keeping mounted and waiting set stops the orientation handler from restarting
         // detection; gpsStopTime then holds off a new attempt for 10 s after the next unmount.
         this.phoneMounted = true;
         this.gpsWaiting = true;
         if(!DetectorService.debugMode) {
            GpsTracker.getInstance().unregister(this);
         }

         this.driving = false;
         if(this.listener != null) {
            this.listener.onIdle();
         }

         this.gpsStopTime = System.nanoTime() / 1000000L;
      }
   }

   public final void onLocationChanged(Location loc) {
      if (loc != null) {
         // Fixes are logged only before the mount fires.
         if (!this.mountedAlerted) {
            DebugLogger.log(String.format("C,L,%f,%f,%f,%f,%d,%f,%d",
                  loc.getSpeed(), loc.getBearing(), (float) loc.getLongitude(), (float) loc.getLatitude(),
                  (int) loc.getAltitude(), loc.getAccuracy(), loc.hasSpeed() ? 1 : 0));
         }

         if (loc.hasSpeed()) {
            // Metres per second to km/h: 10 m/s gives 36, above the 20 needed to mount.
            float speedKph = loc.getSpeed() * 3.6F;
            // Readings above 250 km/h are dropped entirely and leave moving unchanged.
            if (speedKph > 250.0F) {
               return;
            }

            if (speedKph > 20.0F || this.listener != null && this.listener.isActive()) {
               this.mount(speedKph);
            }

            // moving switches the tilt threshold between 45 and 60 degrees.
            this.moving = speedKph > 0.0F;
            if (this.moving) {
               this.lastMovingTime = System.nanoTime() / 1000000L;
            }
         }

      }
   }

   private void mount(float speed) {
      if(!this.mountedAlerted) {
         this.mountedAlerted = true;
         DebugLogger.log("C,mounted");
         // Drive detection ends before tracking starts, so the listener goes idle first.
         this.driving = false;
         if(this.listener != null) {
            this.listener.onIdle();
         }

         this.listener.startTracking(true, speed);
      }

   }

   public final void onProviderDisabled(String provider) {
      if(this.listener != null) {
         this.listener.setGpsEnabled(false);
      }

   }

   public final void onProviderEnabled(String provider) {
      if(this.listener != null) {
         this.listener.setGpsEnabled(true);
      }

   }

   public final void onStatusChanged(String provider, int status, Bundle extras) {
   }

   private void unmount() {
      if(!DetectorService.debugMode && GpsTracker.getInstance() != null) {
         GpsTracker.getInstance().unregister(this);
      }

      // Clearing both flags lets the next mount pass the condition check and fire startTracking
      // again.
      this.gpsWaiting = false;
      this.mountedAlerted = false;
      DebugLogger.log("C,unmounted," + (this.moving? "moving" : "stopped"));
      this.moving = false;
      this.listener.stopTracking(true);
   }
}
