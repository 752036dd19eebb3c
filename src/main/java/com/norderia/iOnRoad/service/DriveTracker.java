/*
 * Value object whose wall-clock start time is fixed at construction and is shown only through
 * toString.
 */
package com.norderia.iOnRoad.service;

/**
 * The drive that startTracking hands to the analytics tracker; it knows when the drive began.
 */
public final class DriveTracker {
	private final long startTime = System.currentTimeMillis();

	@Override
	public String toString() {
		return "drive started " + startTime;
	}
}
