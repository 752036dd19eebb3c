/*
 * Holds the figures of one crash alert: the values when it opened, the lowest values seen, the
 * speeds at open and close, the position and the opening frame. StatsCollector.startAlertRecord
 * creates it and keeps it in its alerts list, and the service writes the fields afterwards.
 */
package com.norderia.iOnRoad.stats;

/**
 * Plain data holder for one crash alert, from its opening frame to its close. The service fills
 * the public fields; only the owning collector is fixed at construction.
 */
public final class AlertRecord {

    /** Whether the alert reached red. */
    public boolean red;

    /** The detector's distance to the car ahead when the alert opened. */
    public float startSpeed;

    /** The time to collision when the alert opened. */
    public float startDistance;

    /** The lowest distance to the car ahead seen. */
    public float minSpeed;

    /** The lowest time to collision seen. */
    public float minDistance;

    /** The GPS speed in km/h when the alert opened. */
    public float speed;

    /** The GPS speed in km/h when the alert closed. */
    public float endSpeed;

    /** The bearing. */
    public float bearing;

    /** The longitude. */
    public double longitude;

    /** The latitude. */
    public double latitude;

    /** The altitude. */
    public int altitude;

    /** The accuracy. */
    public float accuracy;

    /** Milliseconds from the opening frame to the closest point. */
    public int durationMs;

    /** The opening frame as Base64 JPEG text, or the error that stopped it. */
    public String snapshot;

    /** The owner. */
    final StatsCollector owner;

    /**
     * Instantiates a new alert record.
     */
    public AlertRecord(StatsCollector owner) {
        // StatsCollector passes itself here and adds the record to its list in the same call, so
        // fields set later still go out with the run.
        this.owner = owner;
    }
}
