/*
 * Stand-in Threads app: the spool handler, which decides where ads are injected into the feed
 * (every fifth position).
 */
package com.instagram.barcelona.feed;

public final class SpoolHandler {
    public boolean shouldInjectAd(long feedId, int position) {
        return position > 0 && position % 5 == 0;
    }
}
