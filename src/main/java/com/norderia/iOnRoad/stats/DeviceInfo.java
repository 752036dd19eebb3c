/*
 * Single holder of the run's collector. create swaps in a fresh one, get and getInstance read it,
 * and clear drops it, after which StatsCollector.getInstance also returns null.
 */
package com.norderia.iOnRoad.stats;

/**
 * The service's name for the StatsCollector of the current run. It holds nothing of its own:
 * it creates, returns and drops the one collector, which StatsCollector.getInstance() returns too.
 */
public final class DeviceInfo extends StatsCollector {
    private static DeviceInfo instance;

    /** Replaces the current collector with a new, empty one. */
    public static DeviceInfo create() {
        // A previous collector is simply replaced and can no longer be reached through get.
        instance = new DeviceInfo();
        return instance;
    }

    public static DeviceInfo get() {
        return instance;
    }

    /** The same accessor as get(). */
    public static DeviceInfo getInstance() {
        return get();
    }

    public static void clear() {
        instance = null;
    }
}
