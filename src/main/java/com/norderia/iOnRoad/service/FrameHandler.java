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
    * Only frame-ready messages are handled, and only while a camera exists and is not paused. The
    * buffer goes back to the camera before the next frame is requested. Returning false lets the
    * handler process the message too.
    */
   public final boolean handleMessage(Message msg) {
      if(msg.what == MessageCodes.FRAME_READY && this.service.camera != null && !this.service.cameraPaused) {
         this.service.handlePreviewFrame();
         this.service.camera.addCallbackBuffer(this.service.previewBuffer);
         this.service.requestPreviewFrame();
      }

      return false;
   }
}
