/*
 * Stand-in Threads app: the ids of the app's own resources that the module looks up by name.
 */
package com.instagram.barcelona;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int menu_hide = 0x7f080101;
        public static final int menu_copy_link = 0x7f080102;
        public static final int menu_report = 0x7f080103;
        public static final int menu_download = 0x7f080104;

        private drawable() {
        }
    }
}
