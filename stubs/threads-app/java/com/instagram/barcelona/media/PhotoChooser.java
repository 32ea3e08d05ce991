/*
 * Stand-in Threads app: picks the photo size to load for a view of a given width: the narrowest
 * candidate at least that wide (the widest when none is), never wider than an optional limit.
 */
package com.instagram.barcelona.media;

import java.util.List;

public final class PhotoChooser {
    private PhotoChooser() {
    }

    public static ImageUrl choose(Integer limit, List<ImageUrl> candidates, int width) {
        ImageUrl best = null;
        for (ImageUrl candidate : candidates) {
            if (limit != null && candidate.width > limit) continue;
            boolean fits = candidate.width >= width;
            if (best == null
                    || (fits && (best.width < width || candidate.width < best.width))
                    || (!fits && best.width < width && candidate.width > best.width)) {
                best = candidate;
            }
        }
        return best;
    }
}
