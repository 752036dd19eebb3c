/*
 * Ring buffer of four frame slots: store overwrites the slot at next and moves next on modulo
 * SIZE, and fetch scans every slot for the latest time not after the one asked.
 */
package com.norderia.iOnRoad.service;

/**
 * The last few cached preview frames (JPEG), each with the time it was stored, so that the parking
 * spot can be taken from a frame from before the phone was laid down. Times are milliseconds of
 * System.nanoTime(), as the service and MotionTracker count them.
 */
public final class FrameCache {
	private static final int SIZE = 4;
	private final byte[][] frames = new byte[SIZE][];
	private final long[] times = new long[SIZE];
	private int next;

	public final void clear() {
		for (int i = 0; i < SIZE; i++) {
			frames[i] = null;
		}
		
		next = 0;
	}

	/**
	 * The oldest frame makes room once SIZE frames are kept.
	 */
	public final void store(byte[] frame) {
		frames[next] = frame;
		times[next] = System.nanoTime() / 1000000L;
		// After five stores, next is 1 and slot 0 holds the fifth frame, which has overwritten the
		// first.
		next = (next + 1) % SIZE;
	}

	/**
	 * Returns the newest frame stored at or before time, or null when no kept frame is that old.
	 */
	public final byte[] fetch(long time) {
		byte[] frame = null;
		long frameTime = Long.MIN_VALUE;
		
		for (int i = 0; i < SIZE; i++) {
			// Null slots are skipped, so times left behind by clear never match.
			if (frames[i] != null && times[i] <= time && times[i] > frameTime) {
				frame = frames[i];
				frameTime = times[i];
			}
		}
		
		return frame;
	}
}
