/*
 * Runs one permission check on its own thread. After a one-second pause it reads and checks a
 * cached permission record, then asks the server for a fresh one through StatsClient, caches it,
 * and acts on it. Outcomes reach the given handler as MessageCodes messages, and most are sent
 * only while DetectorService.serviceRunning is set. Two timestamp files limit how often expiry
 * reminders and update requests appear across runs.
 */
package com.norderia.iOnRoad.worker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.norderia.iOnRoad.DebugLogger;
import com.norderia.iOnRoad.MessageCodes;
import com.norderia.iOnRoad.service.DetectorService;
import com.norderia.iOnRoad.service.StatsClient;
import com.norderia.iOnRoad.stats.PermissionData;
import com.norderia.iOnRoad.stats.StatsCollector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class PermissionWorker extends Thread {

    /**
     * Set true on construction and cleared when run() ends, the early return after a rejected
     * cached permission included, so the next run checks again.
     */
    public static boolean running;

    private final StatsClient statsClient;

    private static int CHECK_INTERVAL_MS = 180000; // 3min

    private final Context context;

    private final Handler handler;

    private final boolean autoSend;

    public PermissionWorker(Context ctx, Handler handler, boolean idleUpdate) {
        statsClient = new StatsClient(ctx);
        context = ctx;
        this.handler = handler;
        this.autoSend = idleUpdate;
        // This is set on the creating thread before start(), so running is already true by the
        // time run() begins.
        PermissionWorker.running = true;
    }

    public final void run() {
        try {
            Thread.sleep(1000);
        } catch (Exception ex) {
        }

        // Returns null when there is no file, or when reading or parsing fails, since every
        // exception is swallowed.
        PermissionData permission = readPermissionData();

        if (permission != null) {
            // A cached record that is denied or expired, or any record while the service is not
            // running, ends the run without contacting the server.
            boolean isOK = handlePermissionData(permission);

            if (!isOK) {
                PermissionWorker.running = false;
                return;
            }
        }

        PermissionData pd = null;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        StatsCollector stats = StatsCollector.getInstance();
        // The request is made only when preferences and a StatsCollector instance both exist. It
        // passes the dont_send_stats setting, which defaults to false.
        if (prefs != null && stats != null) {
            pd = statsClient.requestPermission(stats.userId, stats.deviceId,
                    prefs.getBoolean("dont_send_stats", false));
            if (pd != null) {
                // A successful reply is cached before it is handled, so the next run starts from
                // it.
                writePermissionData(pd);
            }
        }

        // Reached when the request failed or was skipped. If autoSend is set and there is no
        // cached record, or the record was verified more than 7 days ago, permissionCheckFailed is
        // sent at once. Otherwise permissionRetry is scheduled for three minutes later. When
        // autoSend is false, the retry path is always taken.
        if (pd == null) {
            if (autoSend
                    && (permission == null || permission.verifiedTime < System
                            .currentTimeMillis()
                            - DebugLogger.daysToMillis(7))) {
                if (DetectorService.serviceRunning)
                    handler.sendMessage(handler
                            .obtainMessage(MessageCodes.permissionCheckFailed));
            } else {
                if (DetectorService.serviceRunning)
                    handler.sendMessageDelayed(
                            handler.obtainMessage(MessageCodes.permissionRetry),
                            CHECK_INTERVAL_MS);
            }
        } else {
            // The result is not needed here, since the run ends either way.
            handlePermissionData(pd);
        }

        PermissionWorker.running = false;
    }

    private boolean writePermissionData(PermissionData pd) {
        boolean success = false;
        try {
            File dataDir = context.getDir("data", Context.MODE_PRIVATE);
            File permFile = new File(dataDir, "PermissionData.dat");
            permFile.createNewFile();

            // The serialized text is encoded with the platform default charset and passed through
            // StatsClient.scramble in place. readPermissionData applies the same call to the bytes
            // it reads before parsing.
            byte[] res = pd.serialize().getBytes();
            StatsClient.scramble(res);
            FileOutputStream fos = new FileOutputStream(permFile);
            fos.write(res);
            fos.close();

            success = true;
        } catch (Exception ex) {
        }

        return success;
    }

    private PermissionData readPermissionData() {
        PermissionData pd = null;
        try {
            File dataDir = context.getDir("data", Context.MODE_PRIVATE);
            File permFile = new File(dataDir, "PermissionData.dat");

            if (!permFile.exists())
                return pd;

            // The buffer is sized to the file. The byte count from this single read is passed to
            // parse as the number of valid bytes.
            byte[] res = new byte[(int) permFile.length()];
            int bytesRead;

            FileInputStream fis = new FileInputStream(permFile);
            bytesRead = fis.read(res);
            fis.close();
            StatsClient.scramble(res);
            // If there is no StatsCollector instance, the resulting exception is caught and the
            // method returns null.
            StatsCollector stats = StatsCollector.getInstance();
            pd = PermissionData.parse(res, bytesRead, stats.userId, stats.deviceId);
        } catch (Exception ex) {
        }

        return pd;
    }

    /**
     * Returns false when the caller should stop, which happens when the service is not running,
     * the permission is denied, or it has expired. An expiryTime of 0 or less means the permission
     * never expires.
     */
    private boolean handlePermissionData(PermissionData permission) {
        if (!DetectorService.serviceRunning)
            return false;

        if (!permission.granted) {
            handler.sendMessage(handler.obtainMessage(MessageCodes.permissionDenied));
            return false;
        }

        if (permission.expiryTime > 0) {
            long nowMs = System.currentTimeMillis();

            if (permission.expiryTime < nowMs) {
                handler.sendMessage(handler.obtainMessage(MessageCodes.permissionDenied));
                return false;
            }

            long timeLeft = permission.expiryTime - nowMs;

            if (timeLeft < DebugLogger.daysToMillis(7)) {
                boolean showNotification = false;
                // loadTimestamp returns 0 when nothing is saved, so the first reminder always
                // shows.
                long lastNotificationTime = loadTimestamp("NotificationTime.dat");

                // With at least 3 days left, a reminder is sent at most every 4 days. With less,
                // one is sent at most daily. For example, with 5 days left and the last reminder 2
                // days ago, nothing is shown. If the last reminder was 5 days ago,
                // permissionExpiring is sent with the days left in arg1.
                if (timeLeft >= DebugLogger.daysToMillis(3)) {
                    if (nowMs - lastNotificationTime > DebugLogger
                            .daysToMillis(4))
                        showNotification = true;
                } else {
                    if (nowMs - lastNotificationTime > DebugLogger
                            .daysToMillis(1))
                        showNotification = true;
                }

                if (showNotification) {
                    handler.sendMessage(handler.obtainMessage(
                            MessageCodes.permissionExpiring, DebugLogger
                                    .millisToDays(timeLeft), 0));

                    saveTimestamp("NotificationTime.dat", nowMs);
                    // A reminder ends the check early, so the update-request check is skipped on
                    // this run.
                    return true;
                }
            }
        }

        // When updateIntervalDays is positive, updateRequest is sent at most once per that many
        // days, tracked in its own timestamp file.
        if (permission.updateIntervalDays > 0) {
            long nowMs = System.currentTimeMillis();
            long lastRequestTime = loadTimestamp("UpdateRequestTime.dat");

            if (nowMs - lastRequestTime > DebugLogger
                    .daysToMillis(permission.updateIntervalDays)) {
                handler.sendMessage(handler
                        .obtainMessage(MessageCodes.updateRequest));

                saveTimestamp("UpdateRequestTime.dat", nowMs);
            }
        }

        return true;
    }

    /**
     * Writes the time with ObjectOutputStream.writeLong, which loadTimestamp reads back with
     * readLong. Returns false if anything fails.
     */
    private boolean saveTimestamp(String name, long time) {
        boolean success = false;

        try {
            File dataDir = context.getDir("data", Context.MODE_PRIVATE);
            File file = new File(dataDir, name);
            file.createNewFile();

            ObjectOutputStream oos = new ObjectOutputStream(
                    new FileOutputStream(file));
            oos.writeLong(time);
            oos.close();

            success = true;
        } catch (Exception ex) {
        }

        return success;
    }

    /**
     * Any failure yields 0, which makes the caller treat the event as long overdue.
     */
    private long loadTimestamp(String name) {
        long time = 0;
        try {
            File dataDir = context.getDir("data", Context.MODE_PRIVATE);
            File file = new File(dataDir, name);

            if (!file.exists())
                return time;

            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
                    file));
            time = ois.readLong();
            ois.close();
        } catch (Exception ex) {
        }

        return time;
    }
}
