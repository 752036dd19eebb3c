/*
 * Tracks battery level, temperature and charging state from battery-change broadcasts and posts
 * low-battery and overheating messages to a handler. Each broadcast updates the cached readings,
 * so isHealthy reflects the latest one, while alerts go out only after setActive(true). Each alert
 * fires once and is re-armed only when the reading recovers past a margin, so values hovering at a
 * threshold do not repeat messages. Battery state goes to DeviceInfo when an alert fires or at
 * most once a minute otherwise. register must be called before broadcasts arrive, and unregister
 * undoes it.
 */
package com.norderia.iOnRoad.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.norderia.iOnRoad.DebugLogger;
import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.stats.DeviceInfo;

public class BatteryReceiver extends BroadcastReceiver {
   private IntentFilter filter;
   private boolean tempWarnSent;
   private boolean plugged;
   private boolean active;
   private long lastLogTime;
   private Context context;
   private Handler handler;
   private boolean criticalAlertSent;
   private float temperature;
   private float batteryPercent;
   /**
    * Minimum gap in milliseconds between routine DeviceInfo battery logs.
    */
   private final int logIntervalMs = 60000;
   private final int warnTemp = 55;
   private final int criticalTemp = 57;
   /**
    * Battery percentages read once at construction from default preferences, falling back to 20
    * and 10; later preference edits need a new receiver.
    */
   private final int highLevel;
   private final int lowLevel;
   private boolean tempCritSent;
   private boolean lowAlertSent;
   
   public BatteryReceiver(Context context, Handler handler) {
      this.filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
      this.context = context;
      this.handler = handler;
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
      this.highLevel = settings.getInt("battery_level_high", 20);
      this.lowLevel = settings.getInt("battery_level_low", 10);
   }

   public final void register() {
      this.context.registerReceiver(this, this.filter);
   }

   public final void unregister() {
      this.context.unregisterReceiver(this);
   }

   public final void setActive(boolean active) {
      this.active = active;
   }

   /**
    * Unhealthy when the level is at or below lowLevel, or when unplugged and at or below
    * highLevel, or when the temperature reaches warnTemp (55).
    */
   public final boolean isHealthy() {
      boolean isWarnBattery = this.batteryPercent <= this.lowLevel || !this.plugged && this.batteryPercent <= this.highLevel;
      boolean isWarnTemp = this.temperature >= this.warnTemp;
      return !isWarnBattery && !isWarnTemp;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      // Level over scale gives a percentage, e.g. level 45 of scale 50 yields 90.0.
      int currLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int maxLevel = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      this.batteryPercent = (float)(currLevel * 100) / maxLevel;
      // The extra is in tenths of a degree Celsius, so 412 becomes 41.2.
      this.temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10.0F;
      this.plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) > 0;
      DebugLogger.log(String.format("B,%f,%f,%d", this.batteryPercent, this.temperature, this.plugged? 1 : 0));
      if(this.active) {
         boolean changed = false;
         // Low alert re-arms only two points above highLevel; with 20, an alert at 19.5 cannot
         // repeat until the level passes 22.
         if(this.batteryPercent > this.highLevel + 2.0F) {
            this.lowAlertSent = false;
         }

         if(this.batteryPercent > this.lowLevel + 2.0F) {
            this.criticalAlertSent = false;
         }

         // The critical case is checked first and its flag also blocks the low alert, so one drop
         // below both levels sends a single BATTERY_LOW. The percentage is truncated into arg1.
         // The low alert is skipped while charging.
         if(!this.criticalAlertSent && this.batteryPercent <= this.lowLevel) {
            this.handler.sendMessage(this.handler.obtainMessage(MessageCodes.BATTERY_LOW, (int)this.batteryPercent, 0));
            this.criticalAlertSent = true;
            changed = true;
         } else if(!this.plugged && !this.criticalAlertSent && !this.lowAlertSent && this.batteryPercent <= this.highLevel) {
            this.handler.sendMessage(this.handler.obtainMessage(MessageCodes.BATTERY_LOW, (int)this.batteryPercent, 0));
            this.lowAlertSent = true;
            changed = true;
         }

         // Hysteresis: the warning re-arms below 53 and the critical alert below warnTemp. At 57 a
         // critical message goes out; falling to 56 sends no warning because tempCritSent is still
         // set, and dropping to 54 re-arms only the critical alert.
         if(this.temperature < 53.0F) {
            this.tempWarnSent = false;
         }

         if(this.temperature < this.warnTemp) {
            this.tempCritSent = false;
         }

         if(!this.tempCritSent && this.temperature >= this.criticalTemp) {
            this.handler.sendMessage(this.handler.obtainMessage(MessageCodes.TEMPERATURE_CRITICAL, (int)this.temperature, 0));
            this.tempCritSent = true;
            changed = true;
         } else if(!this.tempCritSent && !this.tempWarnSent && this.temperature >= this.warnTemp) {
            this.handler.sendMessage(this.handler.obtainMessage(MessageCodes.TEMPERATURE_WARNING, (int)this.temperature, 0));
            this.tempWarnSent = true;
            changed = true;
         }

         // Monotonic milliseconds, so wall-clock changes do not affect the interval.
         long now = System.nanoTime() / 1000000L;
         if(changed || now - this.lastLogTime > this.logIntervalMs) {
            DeviceInfo stats = DeviceInfo.getInstance();
            // DeviceInfo may not exist yet, in which case the state is skipped but lastLogTime
            // still advances.
            if(stats != null) {
               stats.logBatteryState(this.batteryPercent, this.temperature, this.plugged);
            }

            this.lastLogTime = now;
         }
      }

   }
}
