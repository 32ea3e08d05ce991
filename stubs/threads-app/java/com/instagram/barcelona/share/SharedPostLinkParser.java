/*
 * Stand-in Threads app: parses a shared post's link from its JSON.
 */
package com.instagram.barcelona.share;

import org.json.JSONException;
import org.json.JSONObject;

public final class SharedPostLinkParser {
    private SharedPostLinkParser() {
    }

    /** The link, or null for JSON of another type. */
    public static Object parseFromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        if (!"SharedPostLink".equals(object.optString("__typename"))) return null;
        return new SharedPostLink(object.optString("link_url"), object.optString("title"));
    }
}
