/*
 * The core's rendered-view rules: which ancestor is the card, retrying a card search before the
 * label alone is collapsed, and restoring only once no marker is left under the hidden view.
 */
package my.github.MrxSiN.threadshideads.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import my.github.MrxSiN.threadshideads.ui.AndroidViews;

/**
 * The views come from Robolectric's application context, so real Android view classes are judged
 * without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewOpsTest {

    private final Policy policy = new Policy(NativeCore.load(new AndroidViews()));

    @Test
    public void cardIsTheAncestorDirectlyInAListBelowTheRootThatFitsTheScreen() {
        // The arrays hold one entry per ancestor, nearest first: its list flag, a second flag
        // array, its width and its height. The screen width, screen height and density follow
        // them.
        boolean[] list = {false, false, true, false};
        int[] width = {300, 320, 320, 320};
        // Index 1 is picked because its parent at index 2 is the list, and at 320 by 120 it fits
        // the 320 by 470 screen.
        assertEquals(1, policy.uiCard(list, new boolean[4], width, new int[]{40, 120, 470, 470}, 320, 470, 1f));
        // A card taller than the screen, or a list past the window root, gives no card.
        assertEquals(Policy.CARD_NONE, policy.uiCard(list, new boolean[4], width, new int[]{40, 900, 470, 470}, 320, 470, 1f));
        assertEquals(Policy.CARD_NONE, policy.uiCard(list, new boolean[]{false, true, false, false}, width, new int[4], 320, 470, 1f));
        // uiViewClass gives two flags per view: a ListView sets the first, a LinearLayout neither.
        assertArrayEquals(new boolean[]{true, false}, policy.uiViewClass(new ListView(RuntimeEnvironment.getApplication())));
        assertArrayEquals(new boolean[]{false, false}, policy.uiViewClass(new LinearLayout(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void cardSearchIsRetriedThenOnlyTheLabelCollapses() {
        // uiHide returns {action, attempt}. A found card is hidden at once. Without one, the
        // search is retried with the attempt raised by one, and after three attempts only the
        // label collapses.
        assertArrayEquals(new int[]{Policy.HIDE_CARD, 0}, policy.uiHide(true, true, 0, false));
        assertArrayEquals(new int[]{Policy.HIDE_RETRY, 1}, policy.uiHide(true, false, 0, false));
        assertArrayEquals(new int[]{Policy.HIDE_RETRY, 3}, policy.uiHide(true, false, 2, false));
        assertArrayEquals(new int[]{Policy.HIDE_LABEL, 0}, policy.uiHide(true, false, 3, false));
        // No retry could be scheduled.
        assertArrayEquals(new int[]{Policy.HIDE_LABEL, 0}, policy.uiHide(true, false, 0, true));
        // With the first flag false there is nothing to hide.
        assertArrayEquals(new int[]{Policy.HIDE_NONE, 0}, policy.uiHide(false, false, 0, false));
    }

    @Test
    public void hiddenViewIsRestoredOnceNoMarkerIsLeftUnderIt() {
        LinearLayout card = new LinearLayout(RuntimeEnvironment.getApplication());
        LinearLayout header = new LinearLayout(RuntimeEnvironment.getApplication());
        TextView label = new TextView(RuntimeEnvironment.getApplication());
        card.addView(header);
        header.addView(label);
        label.setText(" sponsored ");
        // The scan descends through the header to the label and matches its padded, lowercase
        // text.
        assertSame(label, policy.uiScan(card, true));
        assertEquals(Policy.UI_HIDE, policy.uiTextEvent(false, label));
        // The restore is refused while the flags still report a marker, as they do right after the
        // hide.
        assertFalse(policy.uiRestore(true, true));
        label.setText("Sponsored by a friend");
        header.setContentDescription("Sponsored");
        // A content description counts as a marker too, so the header is found even after the
        // label's text stopped matching.
        assertSame(header, policy.uiScan(card, true));
        header.setContentDescription(null);
        assertNull(policy.uiScan(card, true));
        // Once no marker is left under the card, the same text event asks for a restore, and
        // uiRestore agrees when both flags are false.
        assertEquals(Policy.UI_RESTORE, policy.uiTextEvent(false, label));
        assertTrue(policy.uiRestore(false, false));
    }
}
