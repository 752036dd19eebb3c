/*
 * HTTP client built on HttpURLConnection in which every call goes through request. request adds
 * serverUrl to the path, writes an optional body, and returns the body of a 200 reply or null.
 * sendStats serialises the collector with a Gson that skips StatsCollector-typed fields.
 * reportInstall posts a form on its own thread. requestPermission parses the answer and stamps the
 * time on it.
 */
package com.norderia.iOnRoad.service;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.norderia.iOnRoad.stats.PermissionData;
import com.norderia.iOnRoad.stats.StatsCollector;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Speaks with the app's stats server: run and app-list stats (POST /stats), the install report
 * (POST /install) and the licence check (GET /permission). The server's address is the system
 * property "ionroad.stats_server", default http://127.0.0.1:8090.
 */
public class StatsClient {
	private final Context context;
	/**
	 * Null for the context constructor; reportInstall puts it first in the form without encoding
	 * it.
	 */
	private final String referrer;

	private static final Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
		// A data holder's owner is the collector that lists it; following it would never end.
		public boolean shouldSkipField(FieldAttributes f) {
			return f.getDeclaredClass() == StatsCollector.class;
		}

		public boolean shouldSkipClass(Class<?> c) {
			return false;
		}
	}).serializeSpecialFloatingPointValues().create();

	public StatsClient(Context context) {
		this.context = context;
		this.referrer = null;
	}

	/** For the install report, which is sent before the app has ever run. */
	public StatsClient(String referrer) {
		this.context = null;
		this.referrer = referrer;
	}

	static String serverUrl() {
		// Read on every request, so a changed system property takes effect on the next call.
		return System.getProperty("ionroad.stats_server", "http://127.0.0.1:8090");
	}

	/** Sends the installed apps with the current run's stats, or with the user id alone while no service runs. */
	public boolean sendStats() {
		return sendStats(StatsCollector.getInstance());
	}

	public boolean sendStats(StatsCollector stats) {
		JsonObject report;

		if (stats != null) {
			// The collector's fields form the top level of the report, and installedApps is added
			// next to them.
			report = gson.toJsonTree(stats).getAsJsonObject();
		} else {
			report = new JsonObject();
			report.addProperty("userId", DetectorService.getUserId(context, PreferenceManager.getDefaultSharedPreferences(context)));
		}

		report.addProperty("installedApps", StatsCollector.installedApps);
		return request("POST", "/stats", "application/json", report.toString().getBytes()) != null;
	}

	/** The report goes out on its own thread, as the install broadcast arrives on the main one. */
	public void reportInstall(String hardwareId, String appId, String model, String osVersion) {
		try {
			// For example, referrer "ref=x" and model "A B" give "ref=x&hw=…&model=A+B…", since
			// URLEncoder turns a space into a plus sign.
			final String form = referrer + "&hw=" + URLEncoder.encode(hardwareId, "UTF-8") + "&app=" + URLEncoder.encode(appId, "UTF-8")
					+ "&model=" + URLEncoder.encode(model, "UTF-8") + "&os=" + URLEncoder.encode(osVersion, "UTF-8");

			new Thread() {
				public void run() {
					request("POST", "/install", "application/x-www-form-urlencoded", form.getBytes());
				}
			}.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the server's decision, stamped with the time it came, or null when there is no
	 * usable answer (no connection, an error status, or a decision for another user or device).
	 */
	public PermissionData requestPermission(String userId, String deviceId, boolean dontSendStats) {
		try {
			byte[] answer = request("GET", "/permission?user=" + URLEncoder.encode(userId, "UTF-8") + "&device="
					+ URLEncoder.encode(deviceId, "UTF-8") + "&nostats=" + (dontSendStats ? 1 : 0), null, null);

			if (answer == null) {
				return null;
			}

			PermissionData pd = PermissionData.parse(answer, answer.length, userId, deviceId);

			if (pd != null) {
				// Only a parsed decision is stamped, with wall-clock milliseconds.
				pd.verifiedTime = System.currentTimeMillis();
			}

			return pd;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The encoding of the cached permission file: each byte is XORed with a mask that depends on
	 * its position, in place, so a second pass gives the original back.
	 */
	public static void scramble(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			// The mask depends only on i: position 0 uses 0x5A, position 1 uses 0x79, and the byte
			// cast wraps larger sums, so position 6 gives 0x5A + 186 = 276, which becomes 0x14.
			data[i] ^= (byte)(0x5A + i * 31);
		}
	}

	/** Returns the answer's body for a 200 status, otherwise null. */
	static byte[] request(String method, String path, String contentType, byte[] body) {
		HttpURLConnection connection = null;

		try {
			connection = (HttpURLConnection)new URL(serverUrl() + path).openConnection();
			// Ten-second connect and read limits stop a silent server from holding the calling
			// thread without end.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod(method);

			if (body != null) {
				// setDoOutput must come before getOutputStream, and only requests with a body send
				// a Content-Type.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}

			// Any other status, including other 2xx codes, counts as a failure.
			if (connection.getResponseCode() != 200) {
				return null;
			}

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];

			for (int n; (n = in.read(buffer)) > 0;) {
				answer.write(buffer, 0, n);
			}

			in.close();
			return answer.toByteArray();
		} catch (Exception e) {
			// Every I/O error, timeout or bad URL ends in null, so callers only need to test for
			// null.
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
