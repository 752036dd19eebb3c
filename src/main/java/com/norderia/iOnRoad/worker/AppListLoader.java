/*
 * Lists the launcher activities on the device and builds two parallel, label-sorted arrays that it
 * publishes to SettingsActivity. It also writes those arrays to a private file and hands a
 * comma-joined label list to StatsCollector before sending stats. create() must come first,
 * because it sets the static ownLabel and uploader that run() reads. The constructor reloads the
 * previously saved arrays on the caller's thread, so settings have values before the thread
 * refreshes them.
 */
package com.norderia.iOnRoad.worker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.norderia.iOnRoad.AppStrings;
import com.norderia.iOnRoad.service.StatsClient;
import com.norderia.iOnRoad.stats.StatsCollector;
import com.norderia.iOnRoad.ui.SettingsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public final class AppListLoader extends Thread {
    private static String ownLabel = "";
    private static AppListLoader instance = null;
    private static StatsClient uploader;

    /**
     * Each call replaces the static fields and the stored instance. The caller still has to start
     * the returned thread.
     */
    public static AppListLoader create(Context ctx) {
        ownLabel = ctx.getString(AppStrings.appName);
        uploader = new StatsClient(ctx);
        return instance = new AppListLoader(ctx);
    }

    private Context context;

    private AppListLoader(Context ctx) {
        context = ctx;
        // This runs before start(), so the cached arrays are published at once. If the file is
        // missing or unreadable, SettingsActivity is left as it was.
        loadAppList();
    }

    @Override
    public final void run() {
        PackageManager pm = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        String appList = "";
        List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);
        HashMap<String, String> map = new HashMap<String, String>(list.size());

        for (ResolveInfo rInfo : list) {
            String label = rInfo.activityInfo.loadLabel(pm).toString();
            // The app's own launcher entry is matched by its display label and left out of every
            // list.
            if (label.equals(ownLabel))
                continue;

            // separate with comma if not empty set
            if (!appList.equals("")) {
                appList += ",";
            }

            // The result looks like "Maps|pkg.a,Music|pkg.b". It has no leading or trailing comma,
            // because a comma is added only when the string is not empty.
            appList += label + "|" + rInfo.activityInfo.packageName;

            String packageInfo = label + "|" + rInfo.activityInfo.packageName
                    + "|" + rInfo.activityInfo.name;
            // The map is keyed by label, so when two activities share a label only the last one
            // seen survives here, while appList keeps both.
            map.put(label, packageInfo);

            if (label.equals("Navigation")) {
                SettingsActivity.navigationApp = packageInfo;
            }
            else if (label.equals("Maps")) {
                SettingsActivity.mapsApp = packageInfo;
            }
            else if (label.equals("Music")) {
                SettingsActivity.musicApp = packageInfo;
            }
            else if (label.equals("Gallery")) {
                SettingsActivity.galleryApp = packageInfo;
            }
        }

        // The TreeSet puts the labels in alphabetical order. names[k] and infos[k] always describe
        // the same activity.
        SortedSet<String> keys = new TreeSet<String>(map.keySet());
        CharSequence[] names = new CharSequence[keys.size()];
        CharSequence[] infos = new CharSequence[keys.size()];
        int i = 0;
        for (String key : keys) {
            names[i] = key;
            // names[i++] reads the key just stored at i, then advances i for the next pair.
            infos[i] = map.get(names[i++]);
        }

        SettingsActivity.appLabels = names;
        SettingsActivity.appEntries = infos;
        // This saves the arrays just published, so the next launch reloads this same list.
        saveAppList();
        StatsCollector.setInstalledApps(appList);
        uploader.sendStats();
    }

    /**
     * Returns false on any exception, which is swallowed. createNewFile has no effect when the
     * file exists, and the stream then overwrites it.
     */
    private boolean saveAppList() {
        boolean success = false;

        try {
            File dataDir = context.getDir("data", Context.MODE_PRIVATE);
            File appFile = new File(dataDir, "AppList.config");
            appFile.createNewFile();

            try (ObjectOutputStream oos = new ObjectOutputStream(
                    new FileOutputStream(appFile))) {
                // The labels are written before the entries. loadAppList reads them back in the
                // same order.
                oos.writeObject(SettingsActivity.appLabels);
                oos.writeObject(SettingsActivity.appEntries);
            }

            success = true;
        } catch (Exception ex) {
        }

        return success;
    }

    private boolean loadAppList() {
        boolean success = false;
        try {
            File dataDir = context.getDir("data", Context.MODE_PRIVATE);
            File appFile = new File(dataDir, "AppList.config");
            // On a first run there is no file, so this returns false and leaves the settings
            // arrays untouched.
            if (!appFile.exists())
                return success;

            try (ObjectInputStream ois = new ObjectInputStream(
                    new FileInputStream(appFile))) {
                // Both arrays are read before either is published, so a failed read keeps them matched.
                CharSequence[] labels = (CharSequence[]) ois.readObject();
                SettingsActivity.appEntries = (CharSequence[]) ois.readObject();
                SettingsActivity.appLabels = labels;
            }

            success = true;
        } catch (Exception ex) {
        }

        return success;
    }
}
