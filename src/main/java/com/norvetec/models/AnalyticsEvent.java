/*
 * Holds an event's name, its duration in milliseconds and its free-form arguments, as public
 * fields the JSON encoder reads directly.
 */
package com.norvetec.models;

import java.util.Map;

/**
 * One event as Analytics sends it to api/analytics/log_event, encoded as JSON.
 */
public class AnalyticsEvent {
    public String name;
    
    /**
     * Milliseconds from logTimedEvent to endTimedEvent; 0 for an event logged at once.
     */
    public long duration;
    
    public Map<String, Object> arguments;
}
