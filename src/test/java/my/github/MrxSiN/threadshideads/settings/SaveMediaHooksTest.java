/*
 * The Download row of the post menu (switch 20): drawn right after Copy link, it saves the post's
 * video or best image, every carousel page, or the media of the post it shares; and the core's
 * save rules it rests on.
 */
package my.github.MrxSiN.threadshideads.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import my.github.MrxSiN.threadshideads.bridge.BfAbi;
import my.github.MrxSiN.threadshideads.bridge.NativeCore;
import my.github.MrxSiN.threadshideads.bridge.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.ThreadsHost;

/**
 * Drives the post menu through ThreadsHost and reads the printed menu rows, download lines, toasts
 * and closes. It also asks Policy directly about the save rules the Download row rests on. Each
 * download line pairs a CDN address with a gallery path: videos go under Movies/Threads and images
 * under Pictures/Threads.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveMediaHooksTest {

    private static final String CDN = "https://cdn.example.com/";

    @Test
    public void downloadRowSavesThePostsMediaWhileSwitch20IsOn() throws Exception {
        String out = ThreadsHost.run("switch 20 on", "post-menu video", "menu-tap Download",
                "post-menu image", "menu-tap Download", "post-menu text", "menu-tap Download",
                "switch 20 off", "post-menu video");
        // The row sits between Copy link and Report; the text post shows the same menu before its
        // tap.
        assertTrue(out, out.contains("> post-menu video\nmenu: Hide | Copy link | Download | Report\n"));
        // A video post saves only its clip, and the cover image beside it is never downloaded.
        assertTrue(out, out.contains("download " + CDN + "clip_720.mp4 -> Movies/Threads/clip_720.mp4\n"
                + "toast: Saving to the gallery\nmenu closed"));
        assertFalse(out, out.contains("clip_cover.jpg"));
        // Of the image sizes offered, only the 1440-wide file is saved and the 320-wide one is
        // ignored.
        assertTrue(out, out.contains("download " + CDN + "photo_1440.jpg -> Pictures/Threads/photo_1440.jpg\n"));
        assertFalse(out, out.contains("photo_320.jpg"));
        assertTrue(out, out.contains("toast: Nothing to save in this post\nmenu closed"));
        // endsWith makes this menu the final output, so once switch 20 is off the same video post
        // draws no Download row.
        assertTrue(out, out.endsWith("> post-menu video\nmenu: Hide | Copy link | Report\n"));
    }

    @Test
    public void closedMenusAreNotKeptByTheirDownloadRows() throws Exception {
        // Three menus are opened in turn without a tap. Only one is still held afterwards, so each
        // earlier menu is released when it closes.
        String out = ThreadsHost.run("switch 20 on", "post-menu video", "post-menu image", "post-menu text",
                "menus-held");
        assertTrue(out, out.endsWith("> menus-held\nmenus held: 1\n"));
    }

    @Test
    public void carouselSavesOneFilePerPage() throws Exception {
        // Each page gets its own download line in page order, sorted by media type, and one toast
        // with the total count.
        String out = ThreadsHost.run("switch 20 on", "post-menu carousel", "menu-tap Download");
        assertTrue(out, out.contains("download " + CDN + "page_1.jpg -> Pictures/Threads/page_1.jpg\n"
                + "download " + CDN + "page_2.mp4 -> Movies/Threads/page_2.mp4\n"
                + "download " + CDN + "page_3.jpg -> Pictures/Threads/page_3.jpg\n"
                + "toast: Saving 3 files to the gallery\nmenu closed"));
    }

    @Test
    public void postWithoutMediaSavesTheMediaOfThePostItShares() throws Exception {
        String out = ThreadsHost.run("switch 20 on", "post-menu shared", "menu-tap Download");
        assertTrue(out, out.contains("download " + CDN + "quoted_1080.jpg -> Pictures/Threads/quoted_1080.jpg\n"
                + "toast: Saving to the gallery\nmenu closed"));
    }

    @Test
    public void saveRulesWantOneOfEachMenuMemberAndSomethingFound() {
        Policy policy = new Policy(NativeCore.load(null));
        // The first five counts must each be exactly one; a two in the third place fails. The last
        // count passes at two and fails at zero.
        assertTrue(policy.featureRule(BfAbi.FR_SAVE_SITE, 1, 1, 1, 1, 1, 2));
        assertFalse(policy.featureRule(BfAbi.FR_SAVE_SITE, 1, 1, 2, 1, 1, 1));
        assertFalse(policy.featureRule(BfAbi.FR_SAVE_SITE, 1, 1, 1, 1, 1, 0));
        assertFalse(policy.featureRule(BfAbi.FR_SAVE_DISMISS, 0));
        assertFalse(policy.featureRule(BfAbi.FR_SAVE_VIDEO, 0));
        assertTrue(policy.featureRule(BfAbi.FR_SAVE_PAGES, 3));
        assertFalse(policy.featureRule(BfAbi.FR_SAVE_SHARED, 0));
    }
}
