/*
 * Stand-in Threads app: the result of an advertising-id fetch, the id and whether the user limited
 * ad tracking.
 */
package com.instagram.barcelona.privacy;

public final class AdvertisingIdResult {
    private final String id;
    private final boolean limitAdTracking;

    public AdvertisingIdResult(String id, boolean limitAdTracking) {
        this.id = id;
        this.limitAdTracking = limitAdTracking;
    }

    public String getId() {
        return id;
    }

    public boolean isLimitAdTrackingEnabled() {
        return limitAdTracking;
    }
}
