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
        public static final int nav_back = 0x7f080201;
        public static final int settings_invite = 0x7f080202;
        public static final int settings_bell = 0x7f080203;
        public static final int settings_lock = 0x7f080204;
        public static final int settings_person = 0x7f080205;
        public static final int settings_help = 0x7f080206;
        public static final int settings_info = 0x7f080207;
        public static final int settings_shield = 0x7f080208;

        private drawable() {
        }
    }
}
