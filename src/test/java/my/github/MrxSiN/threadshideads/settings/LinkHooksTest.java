/*
 * Tapped and shared links, from the start and from the found cache after a restart, and the
 * Cleaner's rules: redirector links unwrapped, tracking keys dropped (Meta's only on Meta hosts),
 * fragments kept, no dangling "?", and when a link goes outside Threads.
 */
package my.github.MrxSiN.threadshideads.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import my.github.MrxSiN.threadshideads.bridge.NativeCore;
import my.github.MrxSiN.threadshideads.bridge.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.ThreadsHost;

/**
 * Switch 4 is on from the start and cleans links. Switch 5, turned on after the restart, opens
 * cleaned web links outside Threads through a VIEW intent instead of the in-app browser.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkHooksTest {

    @Test
    public void linksAreCleanedAndOpenOutsideWhenSwitchedOn() throws Exception {
        // The redirector link carries its target URL-encoded in u along with an h key. The shared
        // post link carries igsh and utm_source.
        String out = ThreadsHost.run(
                "tap-link https://l.facebook.com/l.php?u=https%3A%2F%2Fexample.com%2Fa%3Fid%3D1&h=AT",
                "post-link https://www.instagram.com/p/1/?igsh=2&utm_source=ig",
                "restart", "switch 5 on", "tap-link https://example.com/b?fbclid=3",
                "tap-link https://www.threads.net/@a?xmt=4",
                "switch 4 off", "switch 5 off", "tap-link https://example.com/c?fbclid=5",
                "post-link https://www.instagram.com/p/1/?igsh=6");
        // After the restart, both hooks are resolved from the found cache rather than searched.
        assertTrue(out, out.contains("Found cache hit for app version 1/1: browser_launcher"));
        assertTrue(out, out.contains("Found cache hit for app version 1/1: post_link_parser"));
        assertTrue(out, out.contains("link: https://example.com/a?id=1\n"
                + "in-app browser: https://example.com/a?id=1\n"));
        assertTrue(out, out.contains("post link: https://www.instagram.com/p/1/ (Shared post)"));
        // With switch 5 on, the cleaned link leaves the app through a VIEW intent.
        assertTrue(out, out.contains("link: https://example.com/b\n"
                + "android.intent.action.VIEW intent: https://example.com/b\n"));
        // A Threads link stays in the in-app browser even with switch 5 on, though its xmt key is
        // stripped.
        assertTrue(out, out.contains("in-app browser: https://www.threads.net/@a\n"));
        // With both switches off, links pass through unchanged, tracking keys and all.
        assertTrue(out, out.contains("link: https://example.com/c?fbclid=5\n"
                + "in-app browser: https://example.com/c?fbclid=5\n"));
        assertTrue(out, out.contains("post link: https://www.instagram.com/p/1/?igsh=6"));
    }

    @Test
    public void cleanerUnwrapsRedirectsAndDropsTrackingKeys() {
        LinkHooks.Cleaner cleaner = new LinkHooks.Cleaner(new Policy(NativeCore.load(null)));
        // The target in u is decoded, so its query and #top fragment come through whole, and the
        // wrapper's e key goes with the wrapper.
        assertEquals("https://example.com/x?a=1#top", cleaner.strip(
                "https://l.instagram.com/?u=https%3A%2F%2Fexample.com%2Fx%3Fa%3D1%23top&e=AT"));
        // Only web targets are unwrapped.
        assertEquals("https://l.facebook.com/l.php?u=javascript%3Ax",
                cleaner.strip("https://l.facebook.com/l.php?u=javascript%3Ax"));
        // Keys are matched after decoding, so utm%5Fsource is dropped as utm_source, while igsh
        // survives on an outside host.
        assertEquals("https://example.com/p?igsh=1&q=2",
                cleaner.strip("https://example.com/p?igsh=1&utm%5Fsource=x&q=2"));
        // On one of the app's own hosts, igsh counts as tracking and is dropped.
        assertEquals("https://m.instagram.com/p?q=2",
                cleaner.strip("https://m.instagram.com/p?igsh=1&q=2"));
        // Meta's keys are prefixes there.
        assertEquals("https://www.threads.net/@a?q=2",
                cleaner.strip("https://www.threads.net/@a?ref_src=share&q=2"));
        // The fragment is kept, and a query emptied of fbclid leaves no "?" behind.
        assertEquals("https://example.com/p#s", cleaner.strip("https://example.com/p?fbclid=1#s"));
        assertEquals("https://example.com/p",
                cleaner.strip("https://example.com/p?utm_source=a&utm_medium=b"));
    }

    @Test
    public void onlyWebLinksOffMetaHostsGoOutsideWhenAsked() {
        LinkHooks.Cleaner cleaner = new LinkHooks.Cleaner(new Policy(NativeCore.load(null)));
        // The second argument is the switch. Being true is not enough for a Threads link or for a
        // non-web scheme.
        assertTrue(cleaner.outside("https://example.com/", true));
        assertFalse(cleaner.outside("https://example.com/", false));
        assertFalse(cleaner.outside("https://www.threads.net/@a", true));
        assertFalse(cleaner.outside("mailto:a@example.com", true));
    }
}
