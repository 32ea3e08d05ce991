/*
 * Controls from the start: switch 14 keeps the screen capture callback unregistered and Threads'
 * screenshot detector quiet, switch 11 keeps a swipe on the feed; and the core's control rules.
 */
package my.github.MrxSiN.threadshideads.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import my.github.MrxSiN.threadshideads.bridge.NativeCore;
import my.github.MrxSiN.threadshideads.bridge.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.ThreadsHost;

/**
 * Each event runs twice, first with both switches on and then with both off, so the log shows it
 * once with the controls acting and once without.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlHooksTest {

    @Test
    public void switchesTurnScreenshotDetectionAndSwipeToSearchOff() throws Exception {
        String out = ThreadsHost.run("switch 14 on", "switch 11 on", "screenshot", "swipe",
                "switch 14 off", "switch 11 off", "screenshot", "swipe");
        // With switch 14 on, both parts act: the capture callback is never registered, so it is
        // told of no capture, and the detector reports nothing.
        assertTrue(out, out.contains("> screenshot\n"
                + "[ThreadsHideAds] Feature acted: screen capture callback not registered\n"
                + "[ThreadsHideAds] Feature acted: screenshot not reported\n"
                + "screen capture callback not registered, told of 0 capture(s)\n"
                + "screenshot detector reported: nothing\n"));
        assertTrue(out, out.contains("Feature acted: swipe to search kept on the feed\n"
                + "swipe from feed_page: showing feed_page\n"));
        // Once the switch is off, the callback is registered and told of one capture, and the
        // detector reports it.
        assertTrue(out, out.contains("screen capture callback registered, told of 1 capture(s)\n"
                + "screenshot detector reported: screenshot_taken\n"));
        assertTrue(out, out.contains("swipe from feed_page: showing search_page\n"));
    }

    @Test
    public void screenshotAndSwipeRulesHookOnlyOneCandidate() {
        // Passing null to NativeCore.load is enough here, since these rules touch no views.
        Policy policy = new Policy(NativeCore.load(null));
        // For rules 6 and 7, only candidate 1 of the three is accepted, so each hook lands on
        // exactly one method.
        for (int rule : new int[]{6, 7}) {
            assertEquals("rule " + rule, "false true false",
                    policy.featureRule(rule, 0) + " " + policy.featureRule(rule, 1) + " " + policy.featureRule(rule, 2));
        }
    }
}
