/*
 * Stand-in Threads app: the actions for the post menu and its Download row. `post-menu NAME`
 * opens the menu of a sample post (text, video, image, carousel, shared) and prints its rows;
 * `menu-tap LABEL` taps a row of the open menu and prints the downloads it enqueued, the toast it
 * showed and whether the menu closed. `menus-held` collects garbage and prints how many of the
 * menus opened so far can still be reached.
 */
package com.instagram.barcelona.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.net.Uri;

import com.instagram.barcelona.media.MediaTree;
import com.instagram.barcelona.media.Post;
import com.instagram.barcelona.menu.Compose;
import com.instagram.barcelona.menu.PostMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function0;

import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import standin.framework.CallPath;

final class PostMenuScreen {
    private static final String CDN = "https://cdn.example.com/";

    private PostMenuScreen() {
    }

    static void register(Server server) {
        Object[] open = new Object[2];
        List<WeakReference<PostMenu>> opened = new ArrayList<>();
        server.on("post-menu", name -> {
            Post post = posts().get(name);
            if (post == null) return "no post " + name;
            PostMenu menu = new PostMenu(post, server.app);
            Compose.Scope scope = new Compose.Scope();
            CallPath.call(PostMenu.class.getMethod("invoke", Compose.Scope.class, int.class), menu, scope, 0);
            open[0] = menu;
            opened.add(new WeakReference<>(menu));
            open[1] = scope;
            StringBuilder rows = new StringBuilder("menu:");
            for (Compose.Row row : scope.rows) rows.append(rows.length() > 5 ? " | " : " ").append(row.label);
            return rows.toString();
        });
        server.on("menu-tap", label -> {
            if (open[1] == null) return "no menu open";
            for (Compose.Row row : ((Compose.Scope) open[1]).rows) {
                if (row.label.equals(label)) return tap(server, (PostMenu) open[0], row);
            }
            return "no row " + label;
        });
        server.on("menus-held", ignored -> {
            // Only the open menu is reachable once the collector has run, unless something holds
            // the others.
            for (int tries = 0; tries < 20 && held(opened) > 1; tries++) {
                System.gc();
                Thread.sleep(10);
            }
            return "menus held: " + held(opened);
        });
    }

    private static int held(List<WeakReference<PostMenu>> opened) {
        int held = 0;
        for (WeakReference<PostMenu> menu : opened) if (menu.get() != null) held++;
        return held;
    }

    private static String tap(Server server, PostMenu menu, Compose.Row row) {
        ShadowDownloadManager downloads = shadowOf(server.app.getSystemService(DownloadManager.class));
        int before = downloads.getRequestCount();
        int toasts = ShadowToast.shownToastCount();
        ((Function0<?>) row.click.onClick).invoke();
        StringBuilder out = new StringBuilder();
        for (int id = before; id < downloads.getRequestCount(); id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            List<String> to = shadowOf(request).getDestination().getPathSegments();
            out.append("download ").append(shadowOf(request).getUri()).append(" -> ")
                    .append(String.join("/", to.subList(Math.max(0, to.size() - 3), to.size()))).append('\n');
        }
        if (ShadowToast.shownToastCount() > toasts) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.append(menu.closed() ? "menu closed" : "menu open").toString();
    }

    /** The sample posts by name. */
    private static Map<String, Post> posts() {
        Post image = new Post(image("photo_1440.jpg", "photo_320.jpg"), "https://www.threads.net/@a/post/1",
                null, null);
        Post video = new Post(MediaTree.of("video_versions", List.of(url("clip_720.mp4")),
                "image_versions", MediaTree.of("candidates", List.of(url("clip_cover.jpg")))),
                "https://www.threads.net/@a/post/2", null, null);
        List<MediaTree> pageTrees = List.of(image("page_1.jpg"), MediaTree.of("video_versions",
                List.of(url("page_2.mp4"))), image("page_3.jpg"));
        List<Post> pages = List.of(new Post(pageTrees.get(0), null, null, null),
                new Post(pageTrees.get(1), null, null, null), new Post(pageTrees.get(2), null, null, null));
        Post carousel = new Post(MediaTree.of("carousel_media", pageTrees), "https://www.threads.net/@a/post/3",
                pages, null);
        Post quoted = new Post(image("quoted_1080.jpg"), "https://www.threads.net/@b/post/4", null, null);
        return Map.of(
                "text", new Post(MediaTree.of("caption", "Just words"), "https://www.threads.net/@a/post/5",
                        null, null),
                "image", image, "video", video, "carousel", carousel,
                "shared", new Post(MediaTree.of("caption", "Look at this"), "https://www.threads.net/@a/post/6",
                        null, quoted));
    }

    /** An image node whose candidates are the given files, best first. */
    private static MediaTree image(String... files) {
        MediaTree[] candidates = new MediaTree[files.length];
        for (int i = 0; i < files.length; i++) candidates[i] = url(files[i]);
        return MediaTree.of("image_versions", MediaTree.of("candidates", List.of(candidates)));
    }

    private static MediaTree url(String file) {
        return MediaTree.of("url", CDN + file);
    }
}
