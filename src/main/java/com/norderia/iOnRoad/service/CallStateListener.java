/*
 * Copies the telephony call state into MotionTracker's inCall flag, which the tracker reads when
 * deciding whether conditions allow drive detection, and reports each change to the tracker's
 * listener when one is set.
 */
package com.norderia.iOnRoad.service;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

final class CallStateListener extends PhoneStateListener {
   final MotionTracker tracker;

   CallStateListener(MotionTracker tracker) {
      this.tracker = tracker;
   }

   public final void onCallStateChanged(int state, String number) {
      // Ringing and off-hook both count as in a call; idle does not.
      this.tracker.inCall = state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING;
      if(this.tracker.listener != null) {
         this.tracker.listener.onCallActiveChanged(this.tracker.inCall);
      }

   }
}
