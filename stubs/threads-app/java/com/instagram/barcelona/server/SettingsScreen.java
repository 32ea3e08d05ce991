/*
 * Stand-in Threads app: the actions for the settings list and the module's row (switches, settings).
 * `settings` opens Threads' settings and prints the rows drawn; `settings-tap LABEL` taps a row and
 * prints the page it opened; `settings-switch N` taps the switch tagged feature_N on that page.
 */
package com.instagram.barcelona.server;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.instagram.barcelona.AppResources;
import com.instagram.barcelona.settings.SettingsList;
import com.instagram.barcelona.settings.SettingsRows;

final class SettingsScreen {
    private static FrameLayout screen;
    private static SettingsList list;

    private SettingsScreen() {
    }

    static void register(Server server) {
        server.on("settings", args -> {
            screen = new FrameLayout(server.app);
            list = new SettingsList(server.app);
            screen.addView(list);
            SettingsRows.draw(list);
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < list.getChildCount(); i++) {
                SettingsList.Row row = (SettingsList.Row) list.getChildAt(i);
                out.append(i == 0 ? "" : "\n").append("settings row: ").append(row.getText())
                        .append(row.icon == null ? "" : " <" + server.app.getResources().getResourceEntryName(row.icon) + ">");
            }
            return out.toString();
        });
        server.on("settings-tap", args -> {
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                SettingsList.Row row = (SettingsList.Row) list.getChildAt(i);
                if (!row.getText().toString().equals(args)) continue;
                list.opened = null;
                row.onClick.invoke();
                if (list.opened != null) return "opened " + list.opened;
                View page = screen.getChildAt(screen.getChildCount() - 1);
                return page == list ? "nothing opened" : describe(page, new StringBuilder()).toString().trim();
            }
            return "no row " + args;
        });
        server.on("settings-switch", args -> {
            View toggle = screen == null ? null : screen.findViewWithTag("feature_" + args);
            if (toggle == null) return "no switch " + args;
            toggle.performClick();
            return describe((View) toggle.getParent(), new StringBuilder()).toString().trim();
        });
    }

    /** One line per group of plain views: texts, icons as <name>, switches as [on] or [off]. */
    private static StringBuilder describe(View view, StringBuilder out) {
        ViewGroup group = (ViewGroup) view;
        boolean leaves = true;
        for (int i = 0; i < group.getChildCount(); i++) leaves &= !(group.getChildAt(i) instanceof ViewGroup);
        if (!leaves) {
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof ViewGroup) describe(group.getChildAt(i), out);
            }
            return out;
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            String part = child.createAccessibilityNodeInfo().isCheckable()
                    ? (child.createAccessibilityNodeInfo().isChecked() ? "[on]" : "[off]")
                    : child instanceof TextView ? ((TextView) child).getText().toString()
                    : child instanceof ImageView && ((ImageView) child).getDrawable() instanceof AppResources.Named
                    ? "<" + ((AppResources.Named) ((ImageView) child).getDrawable()).name + ">" : "";
            if (!part.isEmpty()) line.append(line.length() == 0 ? "" : " ").append(part);
        }
        return out.append(line).append('\n');
    }
}
