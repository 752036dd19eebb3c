/*
 * End causes of a run, kept in StatsCollector.mountState and sent with its statistics.
 */
package com.norderia.iOnRoad.stats;

/**
 * How a run ended. NotSet while it lasts; stopTracking turns NotSet into Unmounted, and Exit is
 * the user's own exit. Parking is saved only after Unmounted or Exit.
 */
public enum MountState {
    NotSet,
    Unmounted,
    Exit
}
