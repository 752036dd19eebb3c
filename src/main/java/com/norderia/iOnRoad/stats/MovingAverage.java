/*
 * Keeps the latest float samples in a fixed-size ring and holds one running sum over the ring and
 * one over every sample ever added, so both averages come out in constant time without rescanning
 * the array.
 */
package com.norderia.iOnRoad.stats;

public final class MovingAverage {
    private float[] samples;
    private int count;
    private float windowSum;
    private float totalSum;
    private int windowSize;

    public MovingAverage(int size) {
        windowSize = size;
        samples = new float[size];
        count = 0;
        windowSum = 0;
        totalSum = 0;
    }

    public final boolean hasSamples() {
        return count > 0;
    }

    public final void add(float value) {
        // Slots are reused in ring order, and subtracting the old slot value first keeps windowSum
        // equal to the ring's contents. Slots are zero until the ring first fills. With size 3 and
        // inputs 2, 4, 6, 8, the 8 overwrites the 2, so the window average is 18/3 = 6 and the
        // total average is 20/4 = 5.
        int index = count++ % windowSize;
        windowSum -= samples[index];
        samples[index] = value;
        windowSum += samples[index];
        totalSum += value;
    }

    public final float getWindowAverage() {
        // Before the ring fills, this divides by count so that the unused zero slots do not pull
        // the mean down.
        return count == 0 ? 0
                : count < windowSize ? windowSum / count : windowSum
                        / windowSize;
    }

    public final float getTotalAverage() {
        return count == 0 ? 0 : totalSum / count;
    }

    public final int getCount() {
        return count;
    }

    public final float[] getSamples() {
        return samples;
    }

}
