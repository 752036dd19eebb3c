/*
 * Accumulates one run's statistics in public fields and private counters. The data records it
 * hands out are added to its lists when created, so anything written into them later still goes
 * out with the run. Timing uses two clocks: wall-clock millis for the run start and end and for
 * the whole seconds that stamp battery entries and stops, and elapsedRealtime for drive and screen
 * durations. refresh must come first, since secondsSinceStart measures from runStartTime.
 * finishRun closes any open screen session and stamps the end, and sendStats then ships the object
 * from a new thread.
 */
package com.norderia.iOnRoad.stats;

import android.content.Context;
import android.os.SystemClock;

import com.norderia.iOnRoad.service.StatsClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The statistics of one run: who runs it on what, with which settings, and what happened. The
 * service fills it through its other name, DeviceInfo, and sends it at run end; the data holders
 * it hands out are kept in its lists and go out with it.
 */
public class StatsCollector {

    /** The launcher apps as "label|package" entries joined by commas, sent with every report. */
    public static String installedApps = "";

    public String userId;
    public String deviceId;
    public String appVersion;
    public String deviceModel;
    public String osVersion;
    public String cpuSpec;
    public long maxMemory;
    public String screenSize;
    public String previewSize;
    public String fieldOfView;
    public String accountName;
    public String accountType;

    public boolean bubbleAlertEnabled;
    public boolean ldwAlertEnabled;
    public boolean activeSoundEnabled;
    public boolean useSpeaker;
    public float yellowAlertDistance;
    public float redAlertDistance;
    public float bubbleAlertTime;
    public int batteryHigh;
    public int batteryLow;
    public int hoodVisibility;
    public int distanceChange;
    public String saveParkingMode;
    public boolean parkingNotification;
    public boolean summaryNotification;
    public int speedLimit;
    public boolean testMode;
    public String alertMode;
    public float initialBearing;
    public boolean oppositeDisplay;

    /** Epoch millis of the run's start and of its last known point. */
    public long runStartTime;
    public long runEndTime;
    public MountState mountState = MountState.NotSet;
    public boolean startedByUser;
    public boolean startedInBackground;
    public boolean cameraOn;

    public float longAverage;
    public float shortAverage;
    public float safetyPoints;
    public int speedWarningCount;
    public int snapshotCount;
    public String snapshotData;

    /** Frame counters, reset whenever a screen attaches. */
    public int frameCount;
    public int algorithmCount;
    public int activeCount;
    public int carCount;
    public int laneCount;

    /**
     * recordSpeed adds to this, and a lastSpeedTime of 0 marks that no fix has arrived yet.
     */
    private long driveTimeMs;
    private float maxSpeed;
    private long lastSpeedTime;
    private float lastSpeed;
    private float followTimeSum;
    private int followTimeCount;
    private long screenTimeMs;
    /**
     * A screenStart of 0 marks that no screen session is open.
     */
    private long screenStart;

    /**
     * Records are added here when created, so these lists only grow for the life of the run.
     */
    private final List<RouteSegment> routeSegments = new ArrayList<RouteSegment>();
    private final List<SensorEvent2> locations = new ArrayList<SensorEvent2>();
    private final List<SensorReading> laneAlerts = new ArrayList<SensorReading>();
    private final List<AlertRecord> alerts = new ArrayList<AlertRecord>();
    private final List<TimeRange> stops = new ArrayList<TimeRange>();
    private final List<float[]> battery = new ArrayList<float[]>();

    /** The collector of the current run, or null while no service runs. */
    public static StatsCollector getInstance() {
        return DeviceInfo.get();
    }

    public static void setInstalledApps(String apps) {
        // installedApps is static, so it is shared by every collector and kept when
        // DeviceInfo.create replaces the current one.
        installedApps = apps;
    }

    /** Marks the start of collection now. */
    public final void refresh() {
        runStartTime = System.currentTimeMillis();
        // The end equals the start until finishRun, so a run sent early has zero length rather
        // than a negative one.
        runEndTime = runStartTime;
    }

    /** noUi: no screen was attached when tracking started. */
    public final void onStart(boolean userInteraction, boolean noUi, boolean useCamera) {
        startedByUser = userInteraction;
        startedInBackground = noUi;
        cameraOn = useCamera;
    }

    public final void setCameraOn(boolean on) {
        cameraOn = on;
    }

    /** Starts a screen session: the frame counters begin again. */
    public final void resetCounters() {
        frameCount = 0;
        algorithmCount = 0;
        activeCount = 0;
        carCount = 0;
        laneCount = 0;
        screenStart = SystemClock.elapsedRealtime();
    }

    /** Ends a screen session: its time joins the run's screen time. */
    public final void updateRunStats() {
        // The zero check means a second call, or a call with no resetCounters before it, adds
        // nothing.
        if (screenStart > 0) {
            screenTimeMs += SystemClock.elapsedRealtime() - screenStart;
            screenStart = 0;
        }
    }

    public final void finishRun() {
        // The open screen session is counted before the run end is stamped.
        updateRunStats();
        runEndTime = System.currentTimeMillis();
    }

    /** analysed: the frame went through the detector rather than the slow path. */
    public final void recordFrame(boolean analysed) {
        frameCount++;

        if (analysed) {
            algorithmCount++;
        }
    }

    public final void recordActive(boolean active) {
        if (active) {
            activeCount++;
        }
    }

    public final void recordCar(boolean detected) {
        if (detected) {
            carCount++;
        }
    }

    public final void recordLane(boolean detected) {
        if (detected) {
            laneCount++;
        }
    }

    /** followTime: seconds to the car ahead at the current speed. */
    public final void recordFollowTime(float followTime) {
        followTimeSum += followTime;
        followTimeCount++;
    }

    /**
     * The time since the previous fix counts as drive time when that fix was above 2 km/h, the
     * speed below which the service counts a stop.
     */
    public final void recordSpeed(float speed) {
        long now = SystemClock.elapsedRealtime();

        // The previous fix's speed decides. A fix at 10 km/h at 1000 ms followed by any fix at
        // 4000 ms adds 3000 ms. The first fix adds nothing, because lastSpeedTime is still 0.
        if (lastSpeedTime > 0 && lastSpeed > 2) {
            driveTimeMs += now - lastSpeedTime;
        }

        lastSpeedTime = now;
        lastSpeed = speed;

        if (speed > maxSpeed) {
            maxSpeed = speed;
        }
    }

    /** Milliseconds driven above 2 km/h so far. */
    public final long getDriveTime() {
        return driveTimeMs;
    }

    public final void logBatteryState(float percent, float temperature, boolean plugged) {
        // Each entry holds, in order, the seconds since start, the percent, the temperature, and 1
        // if plugged in or 0 if not.
        battery.add(new float[] { secondsSinceStart(), percent, temperature, plugged ? 1 : 0 });
    }

    public final RouteSegment startRouteSegment() {
        // Every call adds a new segment; the caller keeps and fills the returned object.
        RouteSegment segment = new RouteSegment(this);
        routeSegments.add(segment);
        return segment;
    }

    public final SensorEvent2 startSensorEvent() {
        SensorEvent2 event = new SensorEvent2(this);
        locations.add(event);
        return event;
    }

    public final SensorReading startLaneRecord() {
        SensorReading record = new SensorReading(this);
        laneAlerts.add(record);
        return record;
    }

    public final AlertRecord startAlertRecord() {
        AlertRecord record = new AlertRecord(this);
        alerts.add(record);
        return record;
    }

    /** A stop that begins now; it joins the run through addTimeRange when it ends. */
    public final TimeRange startTimeRange() {
        // The range is not in stops yet, so a stop that never reaches addTimeRange is never sent.
        TimeRange range = new TimeRange(this);
        range.start = secondsSinceStart();
        return range;
    }

    public final void addTimeRange(TimeRange range) {
        // end is stamped on adding, so a stop lasts the whole seconds between the two calls.
        // Adding the same range twice lists it twice, both entries with the later end.
        range.end = secondsSinceStart();
        stops.add(range);
    }

    /**
     * Sends this run to the stats server in the background; the caller has checked the user's
     * opt-out.
     */
    public final void sendStats(Context context) {
        // The client is built on the calling thread, which holds the context; only the upload runs
        // on the new thread.
        final StatsClient client = new StatsClient(context);

        new Thread() {
            public void run() {
                client.sendStats(StatsCollector.this);
            }
        }.start();
    }

    private int secondsSinceStart() {
        // Integer division truncates, so 61999 ms after start gives 61.
        return (int) ((System.currentTimeMillis() - runStartTime) / 1000);
    }
}
