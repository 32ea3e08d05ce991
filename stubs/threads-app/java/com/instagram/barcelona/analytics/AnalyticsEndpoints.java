/*
 * Stand-in Threads app: where analytics events are sent, the default address and the address
 * builder for batched or single events.
 */
package com.instagram.barcelona.analytics;

import standin.framework.CallPath;

public final class AnalyticsEndpoints {
    private AnalyticsEndpoints() {
    }

    public static String defaultAddress() {
        return "https://graph.analytics.example";
    }

    public static String buildUrl(String path, boolean batch) {
        String address = (String) CallPath.call(AnalyticsEndpoints.class, "defaultAddress",
                new Class<?>[0], null);
        return address + (batch ? "/logging/batch" : "/logging/events") + path;
    }
}
