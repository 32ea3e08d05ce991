/*
 * A hot reload hands the module's state to the next generation: same package and class loader,
 * the model hooks requested directly, the old generation's foreign hooks taken off, and its
 * collapsed cards restored by the new one.
 */
package my.github.MrxSiN.threadshideads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.ThreadsHost;

/**
 * Each test runs the host through a script of commands and checks the combined log it returns, so
 * every expected string must match the host's and the module's log text exactly.
 */
@RunWith(RobolectricTestRunner.class)
public class HotReloadTest {

    @Test
    public void nextGenerationTakesOverAndRestoresTheOldGenerationsCards() throws Exception {
        // Card 0 is collapsed as Sponsored by the first generation and relabelled only after the
        // reload, so only the new generation can bring it back, using the records that
        // HiddenViewRegistry.export handed over and adopt took in.
        String out = ThreadsHost.run("card 0 label Hello", "card 0 label Sponsored", "hot-reload",
                "card 0 label Ordinary post", "cards");
        // Only the log from the reload command onward is searched, so lines from the first start
        // cannot satisfy the reload checks.
        String reloaded = out.substring(out.indexOf("> hot-reload"));
        assertTrue(out, reloaded.contains("loading in process com.instagram.barcelona"));
        assertTrue(out, reloaded.contains("Initialization attempt 1 via hot reload"));
        // Splitting with limit -1 keeps trailing empty strings, so the piece count minus one is
        // the exact number of occurrences, even one at the very end. The guard is installed once
        // by the first generation and not again on reload.
        assertEquals(out, 1, out.split("Application attach guard installed", -1).length - 1);
        Matcher released = Pattern.compile("Hot reloaded; (\\d+) hook\\(s\\) of the previous generation taken off")
                .matcher(reloaded);
        // At least one hook of the old generation must be taken off. A failed find short-circuits
        // before group(1) is read.
        assertTrue(out, released.find() && Integer.parseInt(released.group(1)) >= 1);
        assertTrue(out, reloaded.contains("Restored recycled feed item after sponsored marker was rebound"));
        // The restored card is back to VISIBLE at height 120, the original visibility and height
        // the registry kept for it.
        assertTrue(out, reloaded.contains("card 0 (Ordinary post): VISIBLE, height 120"));
    }

    @Test
    public void secondaryProcessKeepsItsRenderedLabelHooksAcrossAHotReload() throws Exception {
        // A secondary process of the Threads package gets no model hooks, so the reload takes none
        // off. A label set after the reload still collapses card 0.
        String out = ThreadsHost.run("process com.instagram.barcelona:remote", "card 0 label Hello",
                "hot-reload", "card 0 label Sponsored", "cards");
        String reloaded = out.substring(out.indexOf("> hot-reload"));
        assertTrue(out, reloaded.contains("Hot reloaded; 0 hook(s) of the previous generation taken off"));
        assertTrue(out, reloaded.contains("card 0 (Sponsored): GONE, height 0"));
    }
}
