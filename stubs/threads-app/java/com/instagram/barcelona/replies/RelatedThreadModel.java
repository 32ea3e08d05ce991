/*
 * Stand-in Threads app: a parsed related thread, suggested under a post's replies.
 */
package com.instagram.barcelona.replies;

import com.instagram.barcelona.pando.MapTree;

import java.util.Map;

public final class RelatedThreadModel implements RelatedThread {
    private final String id;
    private final MapTree tree;

    RelatedThreadModel(String id, MapTree tree) {
        this.id = id;
        this.tree = tree;
    }

    public static RelatedThreadModel parseFromJson(Map<String, Object> json) {
        return new RelatedThreadModel((String) json.get("thread_id"), new MapTree(json));
    }

    @Override
    public String toString() {
        return id;
    }
}
