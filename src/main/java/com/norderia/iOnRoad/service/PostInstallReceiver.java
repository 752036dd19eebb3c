/*
 * On a broadcast with a referrer extra, reports the install with hardware id, app id, device model
 * and OS release, then asks the launcher to add a home-screen shortcut to the main activity.
 * Analytics calls follow. Any exception, such as missing extras, ends the handler quietly and
 * skips the remaining steps.
 */
package com.norderia.iOnRoad.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import com.norderia.iOnRoad.AppStrings;
import com.norderia.iOnRoad.DrawableIds;
import com.norderia.iOnRoad.iOnRoad;

public class PostInstallReceiver extends BroadcastReceiver {
	   public void onReceive(Context context, Intent intent) {
	      try {
	         String data = intent.getExtras().getString("referrer");
	         // The referrer value is sent with a "referral=" prefix.
	         String referrer = "referral=" + data;
	         String hwid = DetectorService.getHardwareId(context, PreferenceManager.getDefaultSharedPreferences(context));
	         StatsClient client = new StatsClient(referrer);
	         String appid = DetectorService.getAppId(context);
	         client.reportInstall(hwid, appid, Build.MODEL, Build.VERSION.RELEASE);
	         Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
	         shortcutIntent.setClassName(context.getPackageName(), iOnRoad.class.getName());
	         shortcutIntent.setAction(Intent.ACTION_MAIN);
	         // The shortcut starts the main activity in a new task and clears any activities above
	         // it.
	         shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	         shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	         Intent installShortcut = new Intent();
	         installShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
	         installShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(AppStrings.appName));
	         Intent.ShortcutIconResource resIconInt = Intent.ShortcutIconResource.fromContext(context, DrawableIds.appIcon);
	         installShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, resIconInt);
	         // The shortcut request is a broadcast that launchers handle with this action.
	         installShortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
	         context.sendBroadcast(installShortcut);
	         // Google Analytics
	         com.google.android.apps.analytics.easytracking.a.a().e();
	         com.google.android.apps.analytics.easytracking.a.a().a(data);
	         com.google.android.apps.analytics.easytracking.a.a().d();
	         com.google.android.apps.analytics.easytracking.a.a().f();
	      } catch (Exception e) {
	      }
	   }
}
