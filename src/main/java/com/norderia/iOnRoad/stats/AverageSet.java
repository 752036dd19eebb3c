package com.norderia.iOnRoad.stats;

/**
 * Three shared moving averages, created once at class load with windows of 10, 100 and 3 samples.
 */
public final class AverageSet {
    public static MovingAverage shortWindow;

    public static MovingAverage longWindow;

    public static MovingAverage tinyWindow;

    static {
        AverageSet.shortWindow = new MovingAverage(10);
        AverageSet.longWindow = new MovingAverage(100);
        AverageSet.tinyWindow = new MovingAverage(3);
    }
}
