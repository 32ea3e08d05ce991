/*
 * Stand-in Threads app: the actions for feed lists, items and the Pando responses. Items are
 * given on the line as Items specs ("a b:marker c:label d:unit e:injected"); each action answers
 * with what the feed cache, the response or the loader ends with.
 */
package com.instagram.barcelona.server;

import com.instagram.barcelona.collect.FrozenList;
import com.instagram.barcelona.feed.FeedCache;
import com.instagram.barcelona.feed.FeedCacheHandler;
import com.instagram.barcelona.feed.FeedItem;
import com.instagram.barcelona.feed.FeedPageLoader;
import com.instagram.barcelona.feed.Items;
import com.instagram.barcelona.feed.SpoolHandler;
import com.instagram.barcelona.pando.FeedTimelineResponse;
import com.instagram.barcelona.permalink.PermalinkAdsLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.framework.CallPath;

final class FeedScreen {
    private FeedScreen() {
    }

    static void register(Server server) {
        FeedCache cache = new FeedCache();
        FeedCacheHandler handler = new FeedCacheHandler(cache);
        FeedPageLoader loader = new FeedPageLoader(cache);
        server.on("feed", args -> {
            CallPath.call(FeedPageLoader.class, "onPage",
                    new Class<?>[]{int.class, int.class, List.class}, loader,
                    1, 0, new ArrayList<>(Items.parseAll(args)));
            return "feed: " + cache.describe();
        });
        server.on("feed-frozen", args -> {
            CallPath.call(FeedCache.class, "storeFrozen", new Class<?>[]{FrozenList.class}, cache,
                    FrozenList.copyOf(Items.parseAll(args)));
            return "feed: " + cache.describe();
        });
        server.on("feed-cached", args -> {
            handler.save(args.trim().split("\\s+"));
            Object page = CallPath.call(FeedCacheHandler.class, "readCached", new Class<?>[0],
                    handler);
            return "read from disk: " + page;
        });
        server.on("feed-pando", args -> {
            List<Map<String, Object>> edges = new ArrayList<>();
            for (String spec : args.trim().split("\\s+")) edges.add(edge(spec));
            FeedTimelineResponse response = new FeedTimelineResponse(edges, List.of("next"));
            List<?> shown = (List<?>) CallPath.call(FeedTimelineResponse.class, "getEdges",
                    new Class<?>[0], response);
            StringBuilder ids = new StringBuilder("pando edges:");
            for (Object edge : shown) ids.append(' ').append(((Map<?, ?>) edge).get("id"));
            return ids.toString();
        });
        server.on("item-write", args -> {
            CallPath.call(FeedCache.class, "writeOne",
                    new Class<?>[]{FeedItem.class, FeedCache.class}, null, Items.parse(args),
                    cache);
            return "feed: " + cache.describe();
        });
        server.on("item-insert", args -> {
            Object at = CallPath.call(FeedCacheHandler.class, "insertItem",
                    new Class<?>[]{FeedItem.class, int.class}, handler, Items.parse(args), 0);
            return (at == null ? "not inserted" : "inserted at " + at) + "; feed: "
                    + cache.describe();
        });
        server.on("ad-injection", args -> "inject an ad at position " + args + ": "
                + CallPath.call(SpoolHandler.class, "shouldInjectAd",
                        new Class<?>[]{long.class, int.class}, new SpoolHandler(),
                        1L, Integer.parseInt(args.trim())));
        server.on("permalink", args -> {
            PermalinkAdsLoader ads = new PermalinkAdsLoader();
            CallPath.call(PermalinkAdsLoader.class, "fetchAds",
                    new Class<?>[]{PermalinkAdsLoader.class, String.class}, null, ads, args);
            return "permalink " + args + " opened; ads loaded: " + ads.loadedCount();
        });
    }

    /** A Pando edge as parsed from the server's tree, ads flagged as an item spec says. */
    private static Map<String, Object> edge(String spec) {
        int colon = spec.indexOf(':');
        String kind = colon < 0 ? "" : spec.substring(colon + 1);
        Map<String, Object> edge = new LinkedHashMap<>();
        edge.put("id", colon < 0 ? spec : spec.substring(0, colon));
        edge.put("is_sponsored", kind.equals("marker"));
        edge.put("label", kind.equals("label") ? "Sponsored" : "");
        edge.put("unit_type", kind.equals("unit") ? FeedItem.UnitType.AD : FeedItem.UnitType.POST);
        return edge;
    }
}
