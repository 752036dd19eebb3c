/*
 * Gson target for the analytics reply; sendAnalyticsEvent returns data.complete, or false when the
 * reply or its data is missing.
 */
package com.norvetec.models;

public class AnalyticsResponse extends ServerResponse {
    public AnalyticsStatus data;
    
    @Override
    protected Object getData() {
        return data;
    }

    public static class AnalyticsStatus {
        public boolean complete;

        @Override
        public String toString() {
            return String.format("<AnalyticsStatus: Successful: %b>", complete);
        }
    }
}
