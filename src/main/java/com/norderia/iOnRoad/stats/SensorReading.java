package com.norderia.iOnRoad.stats;

/**
 * Plain data holder for one reading summary. Callers set the public fields directly; only the
 * owning collector is fixed at construction.
 */
public final class SensorReading {

    /** The latitude. */
    public double latitude;

    /** The longitude. */
    public double longitude;

    /** The average speed. */
    public float averageSpeed;

    /** The heading. */
    public float heading;

    /** The max value. */
    public int maxValue;

    /** The min value. */
    public int minValue;

    /** The label. */
    public String label;

    /** The last value. */
    public int lastValue;

    /** The phase. */
    public int phase;

    /** The sample count. */
    public int sampleCount;

    /** The peak speed. */
    public float peakSpeed;

    /** The owner. */
    final StatsCollector owner;

    /**
     * Instantiates a new sensor reading summary.
     */
    public SensorReading(StatsCollector owner) {
        this.owner = owner;
        // The label starts empty rather than null, so it can be compared or concatenated before
        // anything assigns it.
        label = "";
    }
}
