/*
 * Stand-in Threads app: loads the ads shown under an opened post (its permalink).
 */
package com.instagram.barcelona.permalink;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public final class PermalinkAdsLoader {
    private final List<String> loaded = new ArrayList<>();

    public static Object fetchAds(PermalinkAdsLoader loader, String postId) {
        loader.loaded.add("ad under " + postId);
        return Unit.INSTANCE;
    }

    public int loadedCount() {
        return loaded.size();
    }
}
