/*
 * Stand-in Threads app: Threads' own screenshot detection. When the media store changes it queries
 * the newest image and reports a screenshot when that image is one; a row it cannot read is
 * reported as a parse failure.
 */
package com.instagram.barcelona.screenshot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class ScreenshotDetector {
    /** The stand-in media store: a query's newest row, as "name|seconds added". */
    private final Function<String, String> mediaStore;
    /** What the detector reported, oldest first. */
    public final List<String> reports = new ArrayList<>();

    public ScreenshotDetector(Function<String, String> mediaStore) {
        this.mediaStore = mediaStore;
    }

    public void onMediaChanged() {
        String row = mediaStore.apply("screenshot_media_query");
        try {
            String[] parts = row.split("\\|");
            if (Long.parseLong(parts[1]) > 0 && parts[0].startsWith("Screenshot_")) {
                reports.add("screenshot_taken");
            }
        } catch (RuntimeException unreadable) {
            reports.add("screenshot_row_parse_failed");
        }
    }
}
