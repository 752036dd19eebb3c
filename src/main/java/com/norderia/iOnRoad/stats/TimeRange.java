package com.norderia.iOnRoad.stats;

/**
 * Mutable start and end pair tied to one owning collector.
 */
public final class TimeRange {

    /** The start. */
    public int start;

    /** The end. */
    public int end;

    /** The owner. */
    final StatsCollector owner;

    /**
     * Instantiates a new time range.
     */
    public TimeRange(StatsCollector owner) {
        this.owner = owner;
    }
}
