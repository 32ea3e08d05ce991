/*
 * Stand-in Threads app: the settings list that the row builders (SettingsRows) draw into, one
 * Row view per row, each keeping its icon id and its click.
 */
package com.instagram.barcelona.settings;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SettingsList extends LinearLayout {

    /** The label of the last of Threads' own rows clicked. */
    public String opened;

    /** One drawn row. */
    public static final class Row extends TextView {
        public final Integer icon;
        public final Function0<Unit> onClick;

        Row(Context context, String label, Integer icon, Function0<Unit> onClick) {
            super(context);
            setText(label);
            this.icon = icon;
            this.onClick = onClick;
        }
    }

    public SettingsList(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    Row add(String label, Integer icon, Function0<Unit> onClick) {
        Row row = new Row(getContext(), label, icon, onClick);
        addView(row);
        return row;
    }
}
