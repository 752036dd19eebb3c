package com.norderia.iOnRoad.worker;

/**
 * Filled by WeatherFetcher. Fields not reached before a failure stay null or 0.
 */
public final class WeatherResult {

    /** The data. */
    public org.a.a.a.a.b data;

    /** The locality. */
    public String locality;

    /** The country. */
    public String country;

    /** The icon id. */
    public int iconId;

    /** The owner. */
    final WeatherFetcher owner;

    public WeatherResult(WeatherFetcher owner) {
        this.owner = owner;
    }
}
