package com.norderia.iOnRoad.stats;

/**
 * Plain data holder for one route segment. The name stays null until assigned, and only the owning
 * collector is fixed at construction.
 */
public final class RouteSegment {

    /** The segment index. */
    public int segmentIndex;

    /** The route id. */
    public int routeId;

    /** The start latitude. */
    public double startLatitude;

    /** The start longitude. */
    public double startLongitude;

    /** The name. */
    public String name;

    /** The accuracy. */
    public float accuracy;

    /** The speed. */
    public float speed;

    /** The bearing. */
    public float bearing;

    /** The altitude. */
    public float altitude;

    /** The owner. */
    final StatsCollector owner;

    /**
     * Instantiates a new route segment.
     */
    public RouteSegment(StatsCollector owner) {
        this.owner = owner;
    }
}
