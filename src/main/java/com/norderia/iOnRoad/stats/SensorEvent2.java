package com.norderia.iOnRoad.stats;

/**
 * Plain data holder for one event. All fields are public and mutable except the owner, which is
 * fixed at construction.
 */
public final class SensorEvent2 {

    /** The start time. */
    public double startTime;

    /** The end time. */
    public double endTime;

    /** The start value. */
    public float startValue;

    /** The end value. */
    public float endValue;

    /** The state. */
    public int state;

    /** The event count. */
    public int eventCount;

    /** The distance. */
    public float distance;

    /** The duration. */
    public float duration;

    /** The owner. */
    final StatsCollector owner;

    /**
     * Instantiates a new sensor event2.
     */
    public SensorEvent2(StatsCollector owner) {
        this.owner = owner;
    }
}
