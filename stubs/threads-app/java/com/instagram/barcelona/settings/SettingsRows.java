/*
 * Stand-in Threads app: the settings screen's static row builders (a text row with an optional
 * icon and a row under a section title) and the screen's drawing of its rows, which calls the
 * builders through the framework's call path.
 */
package com.instagram.barcelona.settings;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import com.instagram.barcelona.R;

import standin.framework.CallPath;

public final class SettingsRows {

    private static final Class<?>[] TEXT_ROW = {SettingsList.class, String.class, Integer.class,
            Function0.class, int.class, int.class, int.class, int.class, boolean.class};
    private static final Class<?>[] TITLE_ROW = {SettingsList.class, String.class, String.class,
            String.class, Function0.class, int.class, int.class, int.class, boolean.class};

    private SettingsRows() {
    }

    /** A row with a label and an optional icon. */
    public static void row(SettingsList list, String label, Integer icon, Function0<Unit> onClick,
                           int paddingStart, int paddingTop, int paddingEnd, int paddingBottom,
                           boolean chevron) {
        list.add(label, icon, onClick).setPaddingRelative(paddingStart, paddingTop, paddingEnd, paddingBottom);
    }

    /** A row under a section title, with a subtitle below its label. */
    public static void row(SettingsList list, String label, String section, String subtitle,
                           Function0<Unit> onClick, int paddingStart, int paddingEnd, int lines,
                           boolean chevron) {
        SettingsList.Row row = list.add(label, null, onClick);
        row.setText(section + ": " + label + " (" + subtitle + ")");
        row.setPaddingRelative(paddingStart, 0, paddingEnd, 0);
        row.setMaxLines(lines);
    }

    /** Draws Threads' settings rows into the list; clicking one opens its screen. */
    public static void draw(SettingsList list) {
        String[] labels = {"Follow and invite friends", "Notifications", "Privacy", "Account", "Help", "About"};
        int[] icons = {R.drawable.settings_invite, R.drawable.settings_bell, R.drawable.settings_lock,
                R.drawable.settings_person, R.drawable.settings_help, R.drawable.settings_info};
        for (int i = 0; i < labels.length; i++) {
            String label = labels[i];
            Function0<Unit> click = () -> {
                list.opened = label;
                return Unit.INSTANCE;
            };
            CallPath.call(SettingsRows.class, "row", TEXT_ROW, null, list, label, icons[i], click, 16, 12, 16, 12, true);
        }
        Function0<Unit> center = () -> {
            list.opened = "Accounts Center";
            return Unit.INSTANCE;
        };
        CallPath.call(SettingsRows.class, "row", TITLE_ROW, null, list, "Accounts Center", "Meta",
                "Password, security, personal details", center, 16, 16, 2, true);
    }
}
