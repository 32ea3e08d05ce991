/*
 * Stand-in Threads app: the feed cache, holding the items the feed shows. It stores whole pages
 * (as a list or as the app's immutable list) and writes one item at a time.
 */
package com.instagram.barcelona.feed;

import com.instagram.barcelona.collect.FrozenList;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public final class FeedCache {
    private final List<FeedItem> items = new ArrayList<>();

    public void store(List<FeedItem> page) {
        items.clear();
        items.addAll(page);
    }

    public void storeFrozen(FrozenList<FeedItem> page) {
        items.clear();
        items.addAll(page);
    }

    public static Object writeOne(FeedItem item, FeedCache cache) {
        cache.items.add(item);
        return Unit.INSTANCE;
    }

    /** Adds the item at index, or answers null for an index outside the list. */
    Integer insert(FeedItem item, int index) {
        if (index < 0 || index > items.size()) return null;
        items.add(index, item);
        return index;
    }

    /** The ids of the cached items, in order. */
    public String describe() {
        return items.isEmpty() ? "(empty)" : items.toString().replaceAll("[\\[\\],]", "");
    }
}
