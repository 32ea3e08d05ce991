/*
 * Ads kept out of Threads' feed models (list boundaries, the ad injector, the permalink ads
 * loader, one-item writes and inserts, Threads' own ad check) and Pando responses, with the
 * removal statistics, through the start.
 */
package my.github.MrxSiN.threadshideads.hook;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.ThreadsHost;

@RunWith(RobolectricTestRunner.class)
public class FeedModelHooksTest {

    @Test
    public void adItemsStayOutOfTheFeedModels() throws Exception {
        // Each token is an item id. A suffix names the kind of ad the host builds for that item:
        // marker, label, unit or injected.
        String out = ThreadsHost.run(
                "feed a b:marker c d:label e:unit f",
                "feed-frozen g h:label i",
                "feed-cached j k:unit l",
                "item-write m:marker",
                "item-insert n:label",
                "item-write o:injected",
                "ad-injection 5",
                "permalink p1",
                "switch 1 on",
                "item-write q:injected",
                "switch 0 off",
                "item-insert r:unit");
        assertTrue(out, out.contains("Hook initialization complete"));
        // The first feed command removes b, d and e in one event, so the counters start at
        // modelTotal=3, event=1.
        assertTrue(out, out.contains("Removed 3 ad item(s) from argument 2 of public void "
                + "com.instagram.barcelona.feed.FeedPageLoader.onPage(int,int,java.util.List)"
                + " [modelTotal=3, event=1]"));
        assertTrue(out, out.contains("feed: a c f\n"));
        assertTrue(out, out.contains("feed: g i\n"));
        assertTrue(out, out.contains("read from disk: [j, l]"));
        assertTrue(out, out.contains("not inserted; feed: g i\n"));
        // Each later command removes one ad: h, k, m and n bring the total to 7 over 5 events.
        assertTrue(out, out.contains("[modelTotal=7, event=5]"));
        // While switch 1 is off, o, marked only as injected, passes. Turning switch 1 on brings in
        // Threads' own ad check, which then removes q.
        assertTrue(out, out.contains("feed: g i o\n"));
        assertTrue(out, out.contains("inject an ad at position 5: false"));
        assertTrue(out, out.contains("permalink p1 opened; ads loaded: 0"));
        assertTrue(out, out.contains("Using Threads' own ad check: public boolean "
                + "com.instagram.barcelona.feed.Media.isInjectedAd()"));
        assertTrue(out, out.contains("> item-write q:injected\n[ThreadsHideAds] Removed 1 ad"
                + " item(s) from one-item write"));
        // With switch 0 off, model filtering stops and r is inserted at the front.
        assertTrue(out, out.contains("inserted at 0; feed: r g i o\n"));
    }

    @Test
    public void sponsoredEntriesLeavePandoResponses() throws Exception {
        String out = ThreadsHost.run("feed-pando m n:marker o:label p q:unit");
        // n, o and q go in one event of three removals, which leaves m and p.
        assertTrue(out, out.contains("Pando response hooks installed: 2"));
        assertTrue(out, out.contains("Removed 3 ad item(s) from Pando response list getEdges"
                + " [modelTotal=3, event=1]"));
        assertTrue(out, out.contains("pando edges: m p\n"));
    }
}
