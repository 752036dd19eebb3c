package com.norderia.iOnRoad.service;

import android.os.Handler;
import android.os.Message;

import com.norderia.iOnRoad.MessageCodes;

final class FrameHandler implements Handler.Callback {
   final DetectorService service;

   FrameHandler(DetectorService service) {
      this.service = service;
   }

   /**
    * Only frame timeouts are handled, and only while a camera exists and is not paused. The single
    * buffer goes back to the camera, unless it is already queued, so the next frame arrives.
    * Returning false lets the handler process the message too.
    */
   public final boolean handleMessage(Message msg) {
      if(msg.what == MessageCodes.MSG_FRAME_TIMEOUT && this.service.camera != null && !this.service.paused && !this.service.bufferQueued) {
         this.service.camera.addCallbackBuffer(this.service.cameraBuffer);
         this.service.bufferQueued = true;
      }

      return false;
   }
}
