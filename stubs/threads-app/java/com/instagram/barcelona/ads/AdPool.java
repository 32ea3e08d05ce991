/*
 * Stand-in Threads app: the pool of ads merged into feed pages, found only by the broad markers.
 */
package com.instagram.barcelona.ads;

import java.util.ArrayList;
import java.util.List;

public final class AdPool {
    private final List<Object> ads = new ArrayList<>();
    private String trace;

    public List<Object> merge(List<Object> page) {
        trace = "ad_pool_merge";
        List<Object> merged = new ArrayList<>(page);
        merged.addAll(ads);
        return merged;
    }

    public boolean shouldInsertAds() {
        trace = "ad_insertion_enabled";
        return !ads.isEmpty();
    }
}
