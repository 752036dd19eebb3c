/*
 * Shares one GPS location subscription among many listeners, each asking for its own update
 * interval, and keeps the subscription at the smallest interval still requested. Register and
 * unregister only post messages to a Handler on this thread's own Looper, so the listener map and
 * currentInterval are changed only on that thread. The platform delivers location and provider
 * callbacks on that same thread, because the updates are requested from it. Each callback is
 * wrapped in a Runnable and posted to callbackHandler, which was built on the thread that
 * constructed the tracker, so create() needs a thread with a Looper. shutdown() quits the loop and
 * drops callbacks still waiting for delivery.
 */
package com.norderia.iOnRoad.worker;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norderia.iOnRoad.DebugLogger;

import java.util.HashMap;

public final class GpsTracker extends Thread implements LocationListener {

    /** The Constant UPDATE_LOCATION. */
    private static final int UPDATE_LOCATION = 10001;

    /** The Constant REMOVE_LOCATION. */
    private static final int REMOVE_LOCATION = 10002;

    /** The Constant QUIT_THREAD. */
    private static final int QUIT_THREAD = 10003;

    /** The Constant LOCATION_CHANGED. */
    private static final int LOCATION_CHANGED = 10004;

    /** The Constant PROVIDER_ENABLED. */
    private static final int PROVIDER_ENABLED = 10005;

    /** The Constant PROVIDER_DISABLED. */
    private static final int PROVIDER_DISABLED = 10006;

    /** The instance. */
    private static GpsTracker instance = null;

    /**
     * Creates the tracker and starts its thread.
     * 
     * @param ctx the ctx
     * @return the gps tracker
     */
    public static GpsTracker create(Context ctx) {
        // The constructor starts the thread and returns only once the thread's handler exists.
        instance = new GpsTracker(ctx);
        return instance;
    }

    /**
     * Gets the single instance of GpsTracker.
     * 
     * @return single instance of GpsTracker
     */
    public static GpsTracker getInstance() {
        return instance;
    }

    /** The listeners. */
    HashMap<LocationListener, Integer> listeners = new HashMap<LocationListener, Integer>();

    /** The location manager. */
    LocationManager locationManager;

    /** The handler. */
    private volatile Handler handler;

    /** The callback handler. */
    private Handler callbackHandler = new Handler(
            new Handler.Callback() {

                @Override
                public boolean handleMessage(
                        android.os.Message msg) {
                    // Every message here carries a Runnable built by one of the three callback
                    // methods below, and running it calls the listener on the constructing thread.
                    // Returning false passes the message to the Handler's default handleMessage,
                    // which does nothing here.
                    Runnable r = (Runnable) msg.obj;
                    r.run();
                    return false;
                }
            });

    /** The current interval. */
    int currentInterval;

    /**
     * Does nothing when no tracker exists. Otherwise it asks the loop to quit, waits at most 5
     * seconds for the thread to end, then removes listener callbacks still queued on
     * callbackHandler and clears the instance.
     */
    public static void shutdown() {
        if (instance == null)
            return;

        GpsTracker gpsThread = instance;
        // handler cannot be null here, because the constructor waited for run() to assign it.
        gpsThread.handler.sendEmptyMessage(QUIT_THREAD);
        try {
            gpsThread.join(5000);
        } catch (InterruptedException e) {
        }
        gpsThread.callbackHandler.removeMessages(LOCATION_CHANGED);
        gpsThread.callbackHandler.removeMessages(PROVIDER_ENABLED);
        gpsThread.callbackHandler.removeMessages(PROVIDER_DISABLED);
        instance = null;
    }

    private GpsTracker(Context ctx) {
        locationManager = (LocationManager) ctx
                .getSystemService(Context.LOCATION_SERVICE); //$NON-NLS-1$
        // handler is assigned only inside run(), so the constructor waits for the thread to
        // reach that point before register, unregister or shutdown can use it.
        this.start();
        // The loop rechecks handler after every wake-up. If run() has already notified before this
        // wait, the condition is already false and the constructor does not block.
        synchronized (this) {
            while (handler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    @Override
    public final void run() {
        // Looper.prepare() must come before the Handler is created, because the Handler binds to
        // the current thread's Looper.
        Looper.prepare();
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                case UPDATE_LOCATION:
                    addListener((LocationListener) msg.obj, msg.arg1);
                    break;
                case REMOVE_LOCATION:
                    removeListener((LocationListener) msg.obj);
                    break;
                case QUIT_THREAD:
                    // quit() discards the messages still queued, so a register or unregister sent
                    // after shutdown never runs. The platform subscription is still removed within
                    // this same message.
                    Looper.myLooper().quit();
                    removeAllListeners();
                    break;
                }
                return false;
            }

        });
        synchronized (this) {
            notifyAll();
        }
        // Blocks and dispatches messages until QUIT_THREAD ends the loop.
        Looper.loop();
    }

    /**
     * Clears every listener at once. When none are registered there is no subscription to remove.
     */
    private void removeAllListeners() {
        if (!listeners.isEmpty()) {
            locationManager.removeUpdates(this);
            listeners.clear();
        }
    }

    /**
     * Registering a listener that is already present replaces its interval. The first listener
     * starts the subscription at its own interval. A later one only changes the rate if it asks
     * for a shorter interval. For example, with A at 1000 ms, adding B at 5000 keeps 1000, while
     * adding C at 500 switches to 500.
     */
    private void addListener(LocationListener listener, int interval) {
        DebugLogger.log(String.format("G,reg,%s,%d", listener.getClass()
                .getName(), interval));
        listeners.put(listener, interval);
        if (listeners.size() == 1) {
            DebugLogger.log(String.format("G,on,%s,%d", listener.getClass()
                    .getName(), interval));
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, interval, 0, this);
            currentInterval = interval;
        } else if (interval < currentInterval) {
            updateInterval(interval);
        }

        // tell the new listener the current provider state right away
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            listener.onProviderEnabled(LocationManager.GPS_PROVIDER);
        } else {
            listener.onProviderDisabled(LocationManager.GPS_PROVIDER);
        }
    }

    /**
     * A listener that was never registered is ignored. Otherwise the rate may slow to the fastest
     * listener left. For example, with A at 500 and B at 2000, removing A moves the subscription
     * to 2000. Removing the last listener cancels updates entirely.
     */
    private void removeListener(LocationListener listener) {
        Integer interval = listeners.remove(listener);
        if (interval == null)
            return;

        DebugLogger.log(String.format("G,unreg,%s,%d", listener.getClass()
                .getName(), interval));
        if (!listeners.isEmpty()) {
            int minInterval = Integer.MAX_VALUE;
            for (Integer value : listeners.values()) {
                if (value < minInterval) {
                    minInterval = value;
                }
            }
            // the current rate is faster than any listener still registered needs; slow down
            // to the fastest one still registered
            if (currentInterval < minInterval) {
                updateInterval(minInterval);
            }
            return;
        }

        DebugLogger.log(String.format("G,off,%s,%d", listener.getClass()
                .getName(), interval));
        locationManager.removeUpdates(this);
    }

    /**
     * This only posts a message, so the listener is not yet registered when the call returns. The
     * interval is passed as the minimum time in milliseconds, with a minimum distance of 0.
     */
    public final void register(LocationListener listener, int interval) {
        handler.sendMessage(handler.obtainMessage(UPDATE_LOCATION, interval, 0,
                listener));
    }

    public final void unregister(LocationListener listener) {
        handler.sendMessage(handler.obtainMessage(REMOVE_LOCATION, listener));
    }

    /**
     * Reads the provider state directly on the caller's thread.
     */
    public final boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Update interval.
     * 
     * @param minUpdateTime the min update time
     */
    private void updateInterval(int minUpdateTime) {
        // Drops the current subscription, requests a new one at the given minimum time and a
        // minimum distance of 0, and records that time. addListener and removeListener compare
        // against this recorded value.
        DebugLogger.log(String.format("G,change,%d", minUpdateTime));
        locationManager.removeUpdates(this);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                minUpdateTime, 0, this);
        currentInterval = minUpdateTime;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.location.LocationListener#onLocationChanged(android.location.Location
     * )
     */
    @Override
    public final void onLocationChanged(Location location) {
        // Runs on the tracker thread. Each listener gets its own message, and init copies the
        // loop's listener and this location into the Runnable's fields before returning it.
        DebugLogger.log("G,location");

        for (LocationListener listener : listeners.keySet()) {
            callbackHandler.sendMessage(callbackHandler.obtainMessage(
                    LOCATION_CHANGED, new Runnable() {

                        private LocationListener listener;
                        private Location location;

                        @Override
                        public void run() {
                            listener.onLocationChanged(location);

                        }

                        private Runnable init(LocationListener l,
                                Location loc) {
                            listener = l;
                            location = loc;
                            return this;
                        }

                    }.init(listener, location)));
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.location.LocationListener#onProviderDisabled(java.lang.String)
     */
    @Override
    public final void onProviderDisabled(String provider) {
        // Each listener is told through callbackHandler, the same way as location updates.
        DebugLogger.log("G,disabled");

        for (LocationListener listener : listeners.keySet()) {
            callbackHandler.sendMessage(callbackHandler.obtainMessage(
                    PROVIDER_DISABLED, new Runnable() {

                        private LocationListener listener;
                        private String provider;

                        @Override
                        public void run() {
                            listener.onProviderDisabled(provider);
                        }

                        private Runnable init(LocationListener l,
                                String p) {
                            listener = l;
                            provider = p;
                            return this;
                        }

                    }.init(listener, provider)));
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.location.LocationListener#onProviderEnabled(java.lang.String)
     */
    @Override
    public final void onProviderEnabled(String provider) {
        // Uses the same per-listener Runnable scheme as onProviderDisabled.
        DebugLogger.log("G,enabled");

        for (LocationListener listener : listeners.keySet()) {
            callbackHandler.sendMessage(callbackHandler.obtainMessage(
                    PROVIDER_ENABLED, new Runnable() {

                        private LocationListener listener;
                        private String provider;

                        @Override
                        public void run() {
                            listener.onProviderEnabled(provider);
                        }

                        private Runnable init(LocationListener l,
                                String p) {
                            listener = l;
                            provider = p;
                            return this;
                        }

                    }.init(listener, provider)));
        }
    }

    /*
     * (non-Javadoc)
     * @see android.location.LocationListener#onStatusChanged(java.lang.String,
     * int, android.os.Bundle)
     */
    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
        // Status changes are only logged and are not passed on to listeners.
        DebugLogger.log(String.format("G,status,%d", status));
    }

}
