package com.norderia.iOnRoad.stats;

/**
 * Three shared moving averages, created once at class load: the frame rate over 10 frames, the
 * analysis time over 100 and the horizon offset over 3 samples.
 */
public final class AverageSet {
    public static MovingAverage frameRate;

    public static MovingAverage analysisTime;

    public static MovingAverage horizonOffset;

    static {
        AverageSet.frameRate = new MovingAverage(10);
        AverageSet.analysisTime = new MovingAverage(100);
        AverageSet.horizonOffset = new MovingAverage(3);
    }
}
