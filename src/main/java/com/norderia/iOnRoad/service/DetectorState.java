/*
 * Holds the detector's per-frame readings shared with DetectorService: activity, speed, heading,
 * pitch, several index positions, a count, a flag and a level. toArray and restoreFrom flatten and
 * rebuild them through the same twelve float slots. advance smooths the index fields and speed
 * over five-sample moving averages, so it runs after fresh values are written into the public
 * fields.
 */
package com.norderia.iOnRoad.service;

import com.norderia.iOnRoad.stats.MovingAverage;

public final class DetectorState {
   public boolean active;
   public float speed;
   /**
    * Smoothed by advance; speed itself is never smoothed.
    */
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
   private MovingAverage lastIndexBuffer;
   private MovingAverage peakIndexBuffer;
   private MovingAverage secondIndexBuffer;
   private MovingAverage thirdIndexBuffer;
   private MovingAverage smoothedSpeedBuffer;
   /**
    * Owning service, kept for other classes in the package.
    */
   final DetectorService service;

   public DetectorState(DetectorService service) {
      this.service = service;
      this.lastIndexBuffer = new MovingAverage(5);
      this.peakIndexBuffer = new MovingAverage(5);
      this.secondIndexBuffer = new MovingAverage(5);
      this.thirdIndexBuffer = new MovingAverage(5);
      this.smoothedSpeedBuffer = new MovingAverage(5);
      this.active = false;
      this.speed = 0.0F;
      this.smoothedSpeed = 0.0F;
      this.heading = 0.0F;
      this.pitch = 0.0F;
      // -1 marks an index with no current value, which advance treats as missing.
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
    * The array needs at least 12 slots; booleans become 1 or 0 and speed is not stored, only
    * smoothedSpeed.
    */
   public final void toArray(float[] array) {
      array[0] = this.active ? 1.0F : 0.0F;
      array[1] = this.smoothedSpeed;
      array[2] = this.heading;
      array[3] = this.pitch;
      array[4] = this.bestFix;
      array[5] = this.lastIndex;
      array[6] = this.peakIndex;
      array[7] = this.secondIndex;
      array[8] = this.thirdIndex;
      array[9] = this.count;
      array[10] = this.flagged?1.0F:0.0F;
      array[11] = this.level;
   }

   public final void restoreFrom(float[] array) {
      this.active = array[0] == 1.0F;
      // Raw speed is not stored, so both speed fields take the saved smoothed value.
      this.speed = this.smoothedSpeed = array[1];
      this.heading = array[2];
      this.pitch = array[3];
      // Casts truncate toward zero, so 12.9 restores as 12.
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
    * When a value is missing, its buffer is replaced so old samples do not bleed into the next
    * track. The averaged result is truncated, e.g. samples 10, 11, 12, 12, 13 average to 11.6 and
    * store 11.
    */
   public final void advance() {
      if(this.lastIndex >= 0) {
         this.lastIndexBuffer.add(this.lastIndex);
         this.lastIndex = (int)this.lastIndexBuffer.getWindowAverage();
      } else if(this.lastIndexBuffer.hasSamples()) {
         this.lastIndexBuffer = new MovingAverage(5);
      }

      if(this.peakIndex >= 0) {
         this.peakIndexBuffer.add(this.peakIndex);
         this.peakIndex = (int)this.peakIndexBuffer.getWindowAverage();
      } else if(this.peakIndexBuffer.hasSamples()) {
         this.peakIndexBuffer = new MovingAverage(5);
      }

      // secondIndex is smoothed and reset together with thirdIndex, so it is averaged only while
      // thirdIndex is present, even when secondIndex itself is -1.
      if(this.thirdIndex >= 0) {
         this.thirdIndexBuffer.add(this.thirdIndex);
         this.thirdIndex = (int)this.thirdIndexBuffer.getWindowAverage();
         this.secondIndexBuffer.add(this.secondIndex);
         this.secondIndex = (int)this.secondIndexBuffer.getWindowAverage();
      } else if(this.thirdIndexBuffer.hasSamples()) {
         this.thirdIndexBuffer = new MovingAverage(5);
         this.secondIndexBuffer = new MovingAverage(5);
      }

      // A zero or negative speed counts as missing and restarts the speed buffer.
      if(this.smoothedSpeed > 0.0F) {
         this.smoothedSpeedBuffer.add(this.smoothedSpeed);
         this.smoothedSpeed = this.smoothedSpeedBuffer.getWindowAverage();
      } else if(this.smoothedSpeedBuffer.hasSamples()) {
         this.smoothedSpeedBuffer = new MovingAverage(5);
      }

   }
}
