/*
 * Suggested content through the start: suggested-account units out of feed lists (switch 2),
 * related threads under replies emptied (switch 3), spam replies dropped (switch 8), and the
 * schema types found through their parsers when a name is missing.
 */
package my.github.MrxSiN.threadshideads.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

import my.github.MrxSiN.threadshideads.bridge.NativeCore;
import my.github.MrxSiN.threadshideads.bridge.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.luckypray.dexkit.DexKitBridge;
import org.robolectric.RobolectricTestRunner;

import standin.host.ThreadsHost;

@RunWith(RobolectricTestRunner.class)
public class SuggestionHooksTest {

    private static final String PAGE = "replies reply nice photo | reply see www.example.com"
            + " | preview look at this | reply Check my bio | reply agreed | related t1 | related t2";

    @Test
    public void suggestedAccountUnitsLeaveFeedListsWhileSwitch2IsOn() throws Exception {
        String out = ThreadsHost.run("feed-suggested a s1:suggested b", "restart",
                "feed-suggested a s2:suggested b", "switch 2 off", "feed-suggested a s3:suggested b");
        String[] starts = out.split("> restart");
        assertTrue(out, starts[0].contains("Removed 1 ad item(s) from suggested accounts in argument 2"
                + " of public void com.instagram.barcelona.feed.FeedPageLoader.onPage("));
        assertTrue(out, starts[0].contains("feed: a b\n"));
        // After a restart of the same version the unit comes from the found cache, before the
        // replies hook goes in and before any search.
        assertTrue(out, starts[1].contains("Suggested accounts unit: "
                + "com.instagram.barcelona.suggested.SuggestedUsersUnit\n"
                + "[ThreadsHideAds] Suggested threads filter installed"));
        String[] pages = starts[1].split("switch 2 = off");
        assertTrue(out, pages[0].contains("feed: a b\n"));
        assertTrue(out, pages[1].contains("feed: a s3 b\n"));
    }

    @Test
    public void relatedThreadsUnderRepliesAreEmptiedWhileSwitch3IsOn() throws Exception {
        String out = ThreadsHost.run("replies reply hi | related t1 | related t2", "switch 3 off",
                "replies reply hi | related t1 | related t2");
        assertTrue(out, out.contains("Suggested threads filter installed on "
                + "com.instagram.barcelona.replies.RepliesResponse, lists 2"));
        assertTrue(out, out.contains("Removed 2 ad item(s) from suggested threads under replies"));
        String[] pages = out.split("switch 3 = off");
        assertTrue(out, pages[0].contains("replies: hi\nrelated threads: (none)"));
        assertTrue(out, pages[1].contains("replies: hi\nrelated threads: t1 | t2"));
    }

    @Test
    public void repliesWithLinksOrSpamWordsAreDroppedWhileSwitch8IsOn() throws Exception {
        String out = ThreadsHost.run(PAGE, "switch 8 on", PAGE);
        String[] pages = out.split("switch 8 = on");
        assertTrue(out, pages[0].contains("replies: nice photo | see www.example.com"
                + " | look at this | Check my bio | agreed\n"));
        assertTrue(out, pages[1].contains("Removed 3 ad item(s) from spam replies"));
        assertTrue(out, pages[1].contains("replies: nice photo | agreed\n"));
    }

    @Test
    public void schemaTypesFallBackToTheParsersThatBuildThem() throws Exception {
        String jar = System.getProperty("threads.app.jar");
        ClassLoader loader = new URLClassLoader(new URL[]{Path.of(jar).toUri().toURL()});
        Policy policy = new Policy(NativeCore.load(null));
        DexKitBridge bridge = DexKitBridge.create(jar);
        // Feature string 32 names no class, so each lookup goes to the parsers using the keys.
        assertEquals("com.instagram.barcelona.replies.Reply",
                SchemaTypes.find(policy, bridge, loader, 32, 53, true).getName());
        assertEquals("com.instagram.barcelona.replies.RelatedThreadModel",
                SchemaTypes.find(policy, bridge, loader, 32, 54, false).getName());
        // The response parser builds the response through the call path: no widest constructor.
        assertNull(SchemaTypes.find(policy, bridge, loader, 32, 52, false));
        assertNull(SchemaTypes.find(policy, null, loader, 32, 53, true));
    }
}
