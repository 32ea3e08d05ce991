/*
 * Stand-in Threads app: an item's media, its values kept by the hash of their key. Its own ad
 * check reads the value of the "injected_ad_story" key through a static helper.
 */
package com.instagram.barcelona.feed;

import java.util.HashMap;
import java.util.Map;

public final class Media {
    private final Map<Integer, Object> values = new HashMap<>();

    Media(boolean injected) {
        values.put(-334050488, injected);
    }

    public boolean isInjectedAd() {
        return injected(this);
    }

    /** The value of "injected_ad_story", whose hashCode is -334050488. */
    static boolean injected(Media media) {
        return Boolean.TRUE.equals(media.values.get(-334050488));
    }
}
