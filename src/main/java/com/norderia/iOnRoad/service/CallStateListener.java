package com.norderia.iOnRoad.service;

import android.telephony.PhoneStateListener;

final class CallStateListener extends PhoneStateListener {
   final MotionTracker tracker;

   CallStateListener(MotionTracker tracker) {
      this.tracker = tracker;
   }

   public final void onCallStateChanged(int state, String number) {
      // Ringing (1) and off-hook (2) both count as in a call; idle (0) does not.
      this.tracker.inCall = state == 2 || state == 1;
      if(this.tracker.listener != null) {
         this.tracker.listener.onCallActiveChanged(this.tracker.inCall);
      }

   }
}
