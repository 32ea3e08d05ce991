/*
 * The look features through the start: exact post times, the largest photo size, pure black
 * palettes and night windows, the ghost post row left out and the feed video held, each only
 * with its switch on; then the rules they rest on.
 */
package my.github.MrxSiN.threadshideads.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import my.github.MrxSiN.threadshideads.bridge.NativeCore;
import my.github.MrxSiN.threadshideads.bridge.Policy;
import standin.host.ThreadsHost;

/**
 * Runs the same look commands through ThreadsHost before and after turning on five switches and a
 * restart, and checks each half of the output. It also checks the pure-black palette choice and
 * the core's feature rules through Policy. Output is matched by whole lines, by regex, or by
 * position around the restart echo.
 */
@RunWith(RobolectricTestRunner.class)
public class LookHooksTest {

    /**
     * Played once before the switches go on and once after the restart, so each feature's two
     * outputs come from the same input. The day window and the media_viewer video show the same
     * result in both halves.
     */
    private static final String[] LOOK = {
            "post-time 1700000000", "photo 150 320,640,1440", "palette static", "window night",
            "window day", "ghost-row", "video feed", "video media_viewer",
    };

    @Test
    public void lookFeaturesActOnlyWithTheirSwitches() throws Exception {
        List<String> lines = new ArrayList<>(Arrays.asList(LOOK));
        // The switches change only after the first run of LOOK, so none of them affect the first
        // half of the output.
        for (int n : new int[]{10, 12, 13, 15, 18}) lines.add("switch " + n + " on");
        lines.add("restart");
        lines.addAll(Arrays.asList(LOOK));
        String out = ThreadsHost.run(lines.toArray(new String[0]));
        // Both halves are cut at the first restart echo. If the host never prints it, indexOf
        // gives -1 and substring throws before any assert runs.
        String off = out.substring(0, out.indexOf("> restart"));
        String on = out.substring(out.indexOf("> restart"));

        // (?s) lets the dot cross newlines so matches() can test the whole output, and the
        // trailing \n pins the number-plus-w time to the end of its line.
        assertTrue(out, off.matches("(?s).*post time \\d+w\n.*"));
        assertTrue(out, contains(off, "photo photo_320.jpg (320 wide)", "background FF121212",
                "window background FF121212", "window background FFFFFFFF",
                "rows [header, ghost_posts_tray, posts]", "feed video playing, muted",
                "media_viewer video playing"));

        assertTrue(out, on.matches("(?s).*post time Nov 1[45], 2023 \\d+:\\d\\d.*"));
        assertTrue(out, contains(on, "photo photo_1440.jpg (1440 wide)", "background FF000000",
                "window background FF000000", "window background FFFFFFFF", "rows [header, posts]",
                "feed video held, muted", "media_viewer video playing"));
    }

    @Test
    public void pureBlackNeedsTheDarkColourInAMostlyDarkOpaquePalette() throws Exception {
        String out = ThreadsHost.run("switch 15 on",
                "palette FF121212,FFFFFFFF,FF202020",
                "palette FF121212,FFFFFFFF",
                "palette FF121212,FFFFFFFF,FFEEEEEE",
                "palette FF121212,FFFFFFFF,80000000,80101010",
                "palette FF202020,FF303030,FFFFFFFF");
        // Keeps the background lines in output order, one per palette command. A sixth one would
        // overflow the array, and a missing one leaves a null that fails its assertEquals.
        String[] lines = out.split("\n");
        String[] backgrounds = new String[5];
        for (int i = 0, n = 0; i < lines.length; i++) {
            if (lines[i].startsWith("background ")) backgrounds[n++] = lines[i];
        }
        // Only the first palette turns black: it has three opaque colours, two of them dark. Each
        // other palette keeps its first colour: one dark and one light, one dark among two light,
        // half-transparent colours, or no FF121212 at all.
        assertEquals(out, "background FF000000", backgrounds[0]);
        assertEquals(out, "background FF121212", backgrounds[1]);
        assertEquals(out, "background FF121212", backgrounds[2]);
        assertEquals(out, "background FF121212", backgrounds[3]);
        assertEquals(out, "background FF202020", backgrounds[4]);
    }

    @Test
    public void searchesAcceptOneCandidateAndHoldOnlyFeedAutoplay() {
        Policy policy = new Policy(NativeCore.load(null));
        assertTrue(policy.featureRule(8, 1, 1));
        assertFalse(policy.featureRule(8, 2, 0));
        assertFalse(policy.featureRule(9, 1, 0));
        assertTrue(policy.featureRule(10, 1));
        assertFalse(policy.featureRule(10, 2));
        assertTrue(policy.featureRule(12, 2, 1));
        assertFalse(policy.featureRule(12, 1, 2));
        assertFalse(policy.featureRule(12, 0, 0));
        assertTrue(policy.featureRule(14, 1, 1));
        assertFalse(policy.featureRule(14, 1, 0));
        assertFalse(policy.featureRule(11, 0, 1, 1));
        assertTrue(policy.featureRule(15, 1, 1, 0));
        assertFalse(policy.featureRule(15, 1, 1, 1));
        assertFalse(policy.featureRule(15, 1, 0, 0));
    }

    /**
     * Compares whole lines, not substrings, so each wanted line must equal an output line exactly.
     * With nothing wanted it returns true.
     */
    private static boolean contains(String out, String... wanted) {
        List<String> lines = Arrays.asList(out.split("\n"));
        for (String line : wanted) if (!lines.contains(line)) return false;
        return true;
    }
}
