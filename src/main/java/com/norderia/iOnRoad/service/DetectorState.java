package com.norderia.iOnRoad.service;

import com.norderia.iOnRoad.stats.MovingAverage;

/**
 * Detector output. Indexes of -1 mean none, and the state is persisted as 12 floats.
 */
public final class DetectorState {
   public boolean active;
   public float speed;
   public float smoothedSpeed;
   public float heading;
   public float pitch;
   public int bestFix;
   public int lastIndex;
   public int peakIndex;
   public int secondIndex;
   public int thirdIndex;
   public int count;
   public boolean flagged;
   public int level;
   private MovingAverage accelBuffer;
   private MovingAverage gyroBuffer;
   private MovingAverage secondBuffer;
   private MovingAverage thirdBuffer;
   private MovingAverage angleBuffer;
   final DetectorService service;

   public DetectorState(DetectorService service) {
      this.service = service;
      this.accelBuffer = new MovingAverage(5);
      this.gyroBuffer = new MovingAverage(5);
      this.secondBuffer = new MovingAverage(5);
      this.thirdBuffer = new MovingAverage(5);
      this.angleBuffer = new MovingAverage(5);
      this.active = false;
      this.speed = 0.0F;
      this.smoothedSpeed = 0.0F;
      this.heading = 0.0F;
      this.pitch = 0.0F;
      this.bestFix = -1;
      this.lastIndex = -1;
      this.peakIndex = -1;
      this.secondIndex = -1;
      this.thirdIndex = -1;
      this.count = 0;
      this.flagged = false;
      this.level = 0;
   }

   /**
    * The array needs at least 12 slots, with a layout that must match restoreFrom. Booleans are
    * stored as 1.0 or 0.0. The raw speed is not stored, so restoring sets speed from the smoothed
    * value.
    */
   public final void toArray(float[] array) {
      array[0] = this.active ? 1.0F : 0.0F;
      array[1] = this.smoothedSpeed;
      array[2] = this.heading;
      array[3] = this.pitch;
      array[4] = (float)this.bestFix;
      array[5] = (float)this.lastIndex;
      array[6] = (float)this.peakIndex;
      array[7] = (float)this.secondIndex;
      array[8] = (float)this.thirdIndex;
      array[9] = (float)this.count;
      array[10] = this.flagged?1.0F:0.0F;
      array[11] = (float)this.level;
   }

   public final void restoreFrom(float[] array) {
      this.active = array[0] == 1.0F;
      this.speed = this.smoothedSpeed = array[1];
      this.heading = array[2];
      this.pitch = array[3];
      this.bestFix = (int)array[4];
      this.lastIndex = (int)array[5];
      this.peakIndex = (int)array[6];
      this.secondIndex = (int)array[7];
      this.thirdIndex = (int)array[8];
      this.count = (int)array[9];
      this.flagged = array[10] == 1.0F;
      this.level = (int)array[11];
   }

   /**
    * Each present value is replaced by the average of its 5-sample window. A missing value (an
    * index below 0, or a speed of 0 or less) discards that history, so smoothing restarts.
    * secondIndex is smoothed only when thirdIndex is present.
    */
   public final void advance() {
      if(this.lastIndex >= 0) {
         this.accelBuffer.add((float)this.lastIndex);
         this.lastIndex = (int)this.accelBuffer.getWindowAverage();
      } else if(this.accelBuffer.hasSamples()) {
         this.accelBuffer = new MovingAverage(5);
      }

      if(this.peakIndex >= 0) {
         this.gyroBuffer.add((float)this.peakIndex);
         this.peakIndex = (int)this.gyroBuffer.getWindowAverage();
      } else if(this.gyroBuffer.hasSamples()) {
         this.gyroBuffer = new MovingAverage(5);
      }

      if(this.thirdIndex >= 0) {
         this.thirdBuffer.add((float)this.thirdIndex);
         this.thirdIndex = (int)this.thirdBuffer.getWindowAverage();
         this.secondBuffer.add((float)this.secondIndex);
         this.secondIndex = (int)this.secondBuffer.getWindowAverage();
      } else if(this.thirdBuffer.hasSamples()) {
         this.thirdBuffer = new MovingAverage(5);
         this.secondBuffer = new MovingAverage(5);
      }

      if(this.smoothedSpeed > 0.0F) {
         this.angleBuffer.add(this.smoothedSpeed);
         this.smoothedSpeed = this.angleBuffer.getWindowAverage();
      } else if(this.angleBuffer.hasSamples()) {
         this.angleBuffer = new MovingAverage(5);
      }

   }
}
