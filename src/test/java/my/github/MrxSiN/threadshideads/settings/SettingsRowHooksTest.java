/*
 * The module's row in Threads' settings: it follows the anchor row and opens the page of
 * switches, whose switches persist and gate their features; the core's checks of the row
 * builders' shapes, the anchor label and the search's counts.
 */
package my.github.MrxSiN.threadshideads.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import my.github.MrxSiN.threadshideads.bridge.NativeCore;
import my.github.MrxSiN.threadshideads.bridge.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.ThreadsHost;

/**
 * Opens Threads' settings in ThreadsHost, taps the module's row, flips a switch and restarts to
 * check that the switch persisted. It also asks Policy about method shapes found by reflection on
 * Builders, plus the anchor label and the search counts. Each Builders overload is a target for
 * shape checks only and never runs.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowHooksTest {

    @Test
    public void modulePageSwitchPersistsAndGatesItsFeature() throws Exception {
        String out = ThreadsHost.run("settings", "settings-tap Hide ads", "settings-switch 20",
                "restart", "post-menu carousel");
        // The module's row with its shield icon comes right after Privacy and before Account.
        assertTrue(out, out.contains("settings row: Privacy <settings_lock>\n"
                + "settings row: Hide ads <settings_shield>\nsettings row: Account"));
        assertTrue(out, out.contains("<nav_back> Hide ads\nHide ads in the feed [on]\n"));
        String page = out.substring(out.indexOf("<nav_back>"), out.indexOf("> settings-switch"));
        // The page runs from the back-arrow title up to the switch command: one title line and
        // seventeen switch lines. Adding or removing a switch changes this count.
        assertEquals(page, 1 + 17, page.split("\n").length);
        assertTrue(out, out.contains("Download row in the post menu [off]\n> settings-switch 20\n"
                + "Download row in the post menu [on]\n"));
        // The post menu is opened only after the restart, so the Download row shows switch 20
        // stayed on.
        assertTrue(out, out.contains("menu: Hide | Copy link | Download | Report"));
    }

    @Test
    public void coreAcceptsOnlyTheBuilderShapesTheAnchorAndOnePair() throws Exception {
        Policy policy = new Policy(NativeCore.load(null));
        Method text = builder(Object.class, String.class, Integer.class, Function0.class,
                int.class, int.class, int.class, int.class, boolean.class);
        Method title = builder(Object.class, String.class, String.class, String.class,
                Function0.class, int.class, int.class, int.class, boolean.class);
        // The text-row shape is accepted, but the title shape and the text shape with one extra
        // int are both rejected.
        assertTrue(policy.settingsTextRow(text));
        assertFalse(policy.settingsTextRow(title));
        assertFalse(policy.settingsTextRow(builder(Object.class, String.class, Integer.class,
                Function0.class, int.class, int.class, int.class, int.class, boolean.class, int.class)));
        // The title row is checked together with the text row. Only the overload whose list
        // parameter is Object passes.
        assertTrue(policy.settingsTitleRow(title, text));
        assertFalse(policy.settingsTitleRow(builder(String.class, String.class, String.class,
                String.class, Function0.class, int.class, int.class, int.class, boolean.class), text));

        // The anchor must equal the label exactly: other case or extra words fail.
        assertTrue(policy.settingsAnchor("Privacy"));
        assertFalse(policy.settingsAnchor("privacy"));
        assertFalse(policy.settingsAnchor("Privacy center"));

        assertTrue(policy.settingsDecision(2, 1, 1));
        assertFalse(policy.settingsDecision(0, 0, 0));
        assertFalse(policy.settingsDecision(3, 2, 2));
        assertFalse(policy.settingsDecision(2, 1, 0));
    }

    /**
     * Finds the Builders.row overload with exactly these parameter types. If none matches it
     * throws NoSuchMethodException, which the test lets pass out through its throws clause.
     */
    private static Method builder(Class<?>... types) throws NoSuchMethodException {
        return Builders.class.getDeclaredMethod("row", types);
    }

    /** Row builders of the shapes the core is asked about. */
    @SuppressWarnings("unused")
    private static final class Builders {
        /**
         * Shape of a text row.
         */
        static void row(Object list, String label, Integer icon, Function0<Unit> click,
                        int start, int top, int end, int bottom, boolean chevron) {}

        /**
         * Shape of a title row.
         */
        static void row(Object list, String label, String section, String subtitle,
                        Function0<Unit> click, int start, int end, int lines, boolean chevron) {}

        /**
         * Title shape with a String list.
         */
        static void row(String list, String label, String section, String subtitle,
                        Function0<Unit> click, int start, int end, int lines, boolean chevron) {}

        /**
         * Text shape plus one trailing int.
         */
        static void row(Object list, String label, Integer icon, Function0<Unit> click,
                        int start, int top, int end, int bottom, boolean chevron, int extra) {}
    }
}
