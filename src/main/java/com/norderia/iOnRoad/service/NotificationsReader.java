/*
 * Reads notification accessibility events while DetectorService is running and active, and passes
 * them to NotificationHandler as numbered messages. 1 carries the joined text, 2 reports an
 * interrupt, 3 a connection and 4 an unbind. The connected flag keeps connect and unbind from
 * being reported twice. Handling of the messages lies with the handler.
 */
package com.norderia.iOnRoad.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityEvent;

import java.util.Iterator;
import java.util.List;

public class NotificationsReader extends AccessibilityService {
	   Context context;
	   Handler handler = new NotificationHandler(this);
	   private final StringBuilder textBuffer = new StringBuilder();
	   private boolean connected;
	   TextToSpeech tts;
	   public void onAccessibilityEvent(AccessibilityEvent event) {
	      if(DetectorService.serviceRunning && DetectorService.active) {
	         // One builder is reused for every event, so it is emptied first.
	         this.textBuffer.delete(0, this.textBuffer.length());
	         List<CharSequence> speech = event.getText();
	         if(!speech.isEmpty()) {
	            Iterator<CharSequence> iterator = speech.iterator();

	            while(iterator.hasNext()) {
	               CharSequence part = iterator.next();
	               // Parts are joined with a trailing space each, e.g. "New" and "message" become
	               // "New message ".
	               this.textBuffer.append(part).append(' ');
	            }
	         } else {
	            // The content description is used only when the event has no text.
	            CharSequence msg = event.getContentDescription();
	            if(msg != null) {
	               this.textBuffer.append(msg);
	            }
	         }

	         String text = this.textBuffer.toString();
	         // Events with neither text nor description send nothing.
	         if(!text.equals("")) {
	            this.handler.obtainMessage(1, text).sendToTarget();
	         }
	      }

	   }
	@Override
	public void onInterrupt() {
		this.handler.obtainMessage(2).sendToTarget();
	}

	protected void onServiceConnected() {
		if(!this.connected) {
			this.context = this;
			// Records that the notification reader has been used.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("used_narrator", true).commit();
			this.handler.sendEmptyMessage(3);
			AccessibilityServiceInfo info = new AccessibilityServiceInfo();
			// Events come at least 80 ms apart.
			info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
			info.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
			info.notificationTimeout = 80L;
			this.setServiceInfo(info);
			this.connected = true;
		}

	}

	public boolean onUnbind(Intent intent) {
		if(this.connected) {
			this.handler.sendEmptyMessage(4);
			this.connected = false;
		}

		// Returning false means onRebind will not be called on a later bind.
		return false;
	}
}
