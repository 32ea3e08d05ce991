/*
 * Stand-in Threads app: the post time formatter. A post's time (seconds since the epoch) is shown
 * as its age in the largest whole unit: "now", "5m", "3h", "2d", "6w".
 */
package com.instagram.barcelona.time;

import android.content.Context;

import java.util.Date;

public final class PostTimes {
    private PostTimes() {
    }

    public static String format(Context context, double seconds) {
        Date posted = new Date((long) (seconds * 1000));
        long age = Math.max(0, (System.currentTimeMillis() - posted.getTime()) / 1000);
        if (age < 60) return "now";
        if (age < 3600) return age / 60 + "m";
        if (age < 86400) return age / 3600 + "h";
        if (age < 7 * 86400) return age / 86400 + "d";
        return age / (7 * 86400) + "w";
    }
}
