/*
 * Binder returned to bound clients so they can call the DetectorService instance directly.
 */
package com.norderia.iOnRoad.service;

import android.os.Binder;

public final class ServiceBinder extends Binder {
   final DetectorService service;

   public ServiceBinder(DetectorService service) {
      this.service = service;
   }

   public final DetectorService getService() {
      return this.service;
   }
}
