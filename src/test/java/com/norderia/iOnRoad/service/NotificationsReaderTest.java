/*
 * Tests that NotificationsReader speaks notification text through its TextToSpeech only while
 * DetectorService reports both running and active, and that it shuts speech down on unbind. The
 * static flags are set directly and reset after the test.
 */
package com.norderia.iOnRoad.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationsReaderTest {
	@After
	public void tearDown() {
		DetectorService.serviceRunning = false;
		DetectorService.active = false;
	}

	private static AccessibilityEvent notification(String... parts) {
		// Builds a notification-state event whose text list holds each part in order.
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		for (String part : parts) {
			event.getText().add(part);
		}
		return event;
	}

	@Test
	public void speaksNotificationsWhileDetectingAndStopsOnUnbind() {
		NotificationsReader reader = Robolectric.buildService(NotificationsReader.class).create().get();
		reader.onServiceConnected();
		// Idling runs the looper work queued by onServiceConnected before the tts field is read.
		ShadowLooper.idleMainLooper();
		TextToSpeech tts = reader.tts;

		// Not detecting: nothing is spoken.
		DetectorService.serviceRunning = true;
		reader.onAccessibilityEvent(notification("Ignored"));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(tts).getLastSpokenText());

		DetectorService.active = true;
		reader.onAccessibilityEvent(notification("New message", "from Dana"));
		ShadowLooper.idleMainLooper();
		// The parts are spoken in order, each followed by a space, so the spoken text ends with a
		// trailing space.
		assertEquals("New message from Dana ", shadowOf(tts).getLastSpokenText());

		reader.onUnbind(null);
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(tts).isShutdown());
	}
}
