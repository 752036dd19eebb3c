/*
 * Sends usage events to the analytics endpoint in the background, using static state that
 * startAnalytics sets up. Plain events go out at once with zero duration. Timed events wait in two
 * name-keyed maps until endTimedEvent measures the elapsed time and sends them. Each send runs on
 * its own new thread through JsonServer's retrying HTTPS POST, so callers never wait on the
 * network.
 */
package com.norvetec.services;

import android.content.Context;

import com.norvetec.models.AnalyticsEvent;
import com.norvetec.models.AnalyticsResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Analytics {
    private static String sApiKey;
    private static JsonServer sServer;
    private static boolean sIsEnabled = true;
    private static Map<String, Date> sTimedEventStart = null;
    private static Map<String, Map<String, Object>> sTimedEventParams = null;

    /**
     * Must run first: it creates the server and both maps, which the timed-event methods
     * dereference directly.
     */
    public static void startAnalytics(Context context, String apiKey) {
        if (sIsEnabled) {
            sApiKey = apiKey;
            // Uses the norvetec.server system property as the base when it is set; the command
            // log_event is appended to this path later.
            sServer = new JsonServer(System.getProperty("norvetec.server", "http://www.norvetec.com") + "/api/analytics");
            
            sTimedEventStart = new LinkedHashMap<String, Date>();
            sTimedEventParams = new LinkedHashMap<String, Map<String, Object>>();
        }
    }

    public static void logEvent(String name, Map<String, Object> arguments) {
        if (sIsEnabled) {
            final AnalyticsEvent event = new AnalyticsEvent();

            event.name = name;
            event.duration = 0;
            event.arguments = arguments;
            
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendAnalyticsEvent(event);
                }
            }).start();
        }
    }

    public static void logTimedEvent(String name, Map<String, Object> arguments) {
        if (sIsEnabled) {
            // Logging the same name again overwrites its start time and arguments, which restarts
            // the timing.
            sTimedEventStart.put(name, new Date());
            sTimedEventParams.put(name, arguments);
        }
    }

    public static void endTimedEvent(String name) {
        // Names that were never started, or have already ended, are ignored.
        if (sIsEnabled
                && sTimedEventStart.containsKey(name)
                && sTimedEventParams.containsKey(name)) {
            final AnalyticsEvent event = new AnalyticsEvent();

            event.name = name;
            event.arguments = sTimedEventParams.get(name);
            // Elapsed milliseconds; for example, a start at 10,000 and an end at 12,500 give
            // 2,500.
            event.duration = new Date().getTime() - sTimedEventStart.get(name).getTime();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendAnalyticsEvent(event);
                }
            }).start();
            
            // The event already holds the arguments, so the entries can be dropped; a second end
            // for the same name then does nothing.
            sTimedEventStart.remove(name);
            sTimedEventParams.remove(name);
        }
    }
    
    static boolean sendAnalyticsEvent(AnalyticsEvent event) {
        List<NameValuePair> getCommandData = new ArrayList<NameValuePair>();
        getCommandData.add(new BasicNameValuePair("api_key", sApiKey));

        AnalyticsResponse response = sServer.sendCommand(
                "log_event",
                getCommandData,
                AnalyticsResponse.class,
                event,
                true);

        // After three failed attempts the response is null, which gives false; the spawning
        // threads ignore this return value.
        if (response != null && response.data != null) {
            return response.data.complete;
        } else {
            return false;
        }
    }
}
