/*
 * Handler that creates, uses and shuts down the reader's TextToSpeech through messages; every
 * branch reads or writes reader.tts.
 */
package com.norderia.iOnRoad.service;

import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;

import com.norderia.iOnRoad.TrackingLabels;

/**
 * Handler of the narrator's messages: 1 speaks a notification's text, 3 (connected) starts the
 * voice and 4 (unbound) stops it. Other codes are ignored.
 */
final class NotificationHandler extends Handler {
	final NotificationsReader reader;

	NotificationHandler(NotificationsReader reader) {
		this.reader = reader;
	}

	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// The reader sends text only while the service detects; before the voice is up it is dropped.
			if (this.reader.tts != null) {
				// QUEUE_ADD appends to any speech already playing, so the notifications are spoken
				// one after another.
				this.reader.tts.speak((String) msg.obj, TextToSpeech.QUEUE_ADD, null);
				TrackingLabels.trackEvent(TrackingLabels.narratorTrackLabel, TrackingLabels.narratedLabel, "");
			}
			break;
		case 3:
			if (this.reader.tts == null) {
				// The null check stops repeated connected messages from creating a second engine.
				this.reader.tts = new TextToSpeech(this.reader.context, null);
			}
			break;
		case 4:
			if (this.reader.tts != null) {
				this.reader.tts.shutdown();
				this.reader.tts = null;
			}
			break;
		}
	}
}
