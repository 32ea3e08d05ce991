/*
 * Sponsored cards in the stand-in app's rendered feed: collapsed when bound, once attached, or when
 * added under the list, and restored to their former state when rebound with an ordinary post.
 */
package my.github.MrxSiN.threadshideads.ui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.ThreadsHost;

@RunWith(RobolectricTestRunner.class)
public class RenderedCardsTest {

    @Test
    public void sponsoredCardsCollapseAndComeBackWhenRebound() throws Exception {
        String out = ThreadsHost.run(
                "card 0 label Hello", "card 1 label Hello", "card 2 label Hello",
                "card 1 label Sponsored", "card 2 description Sponsored",
                "recycle 0 Sponsored", "add-card Sponsored", "cards",
                "card 1 label Ordinary post", "card 2 label Another", "cards");
        assertTrue(out, out.contains("Collapsed sponsored feed item android.widget.LinearLayout"));
        String collapsed = out.substring(out.indexOf("> cards"));
        assertTrue(out, collapsed.contains("card 0 (Sponsored): GONE, height 0\n"
                + "card 1 (Sponsored): GONE, height 0\n"
                + "card 2 (): GONE, height 0\n"
                + "card 3 (Sponsored): GONE, height 0\n"));
        assertTrue(out, out.contains("Restored recycled feed item after sponsored marker was rebound"));
        assertTrue(out, out.substring(out.lastIndexOf("> cards")).contains(
                "card 1 (Ordinary post): VISIBLE, height 120\n"
                + "card 2 (Another): VISIBLE, height 120\n"));
    }
}
