/*
 * Stand-in Threads app: a Pando response of the feed timeline, its entries kept as field maps as
 * parsed from the server's tree, handed out by List accessors.
 */
package com.instagram.barcelona.pando;

import com.instagram.barcelona.collect.FrozenList;

import java.util.List;
import java.util.Map;

public final class FeedTimelineResponse {
    private final FrozenList<Map<String, Object>> edges;
    private final List<String> cursors;

    public FeedTimelineResponse(List<Map<String, Object>> edges, List<String> cursors) {
        this.edges = FrozenList.copyOf(edges);
        this.cursors = List.copyOf(cursors);
    }

    public List<Map<String, Object>> getEdges() {
        return edges;
    }

    public List<String> getCursors() {
        return cursors;
    }
}
