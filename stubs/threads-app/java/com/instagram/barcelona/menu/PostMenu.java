/*
 * Stand-in Threads app: a post's overflow menu. Its invoke draws the rows (Hide, Copy link,
 * Report) into a Scope; every row's click closes the menu's sheet, and Copy link also copies the
 * post's link.
 */
package com.instagram.barcelona.menu;

import android.content.Context;

import com.instagram.barcelona.R;
import com.instagram.barcelona.media.Post;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PostMenu {
    private final Post post;
    private final Sheet sheet = new Sheet();
    private final Context context;

    public PostMenu(Post post, Context context) {
        this.post = post;
        this.context = context;
    }

    public boolean closed() {
        return sheet.closed;
    }

    public void invoke(Compose.Scope scope, int changed) {
        scope.tag = "post_overflow_menu";
        Compose.row(scope, Compose.clickable(Compose.BASE, Compose.role(0), new Close(sheet), "Hide", true),
                Compose.BASE, Compose.painter(scope, R.drawable.menu_hide), "Hide");
        Compose.row(scope, Compose.clickable(Compose.BASE, Compose.role(0), new CopyLink(sheet, post), "Copy link",
                true), Compose.BASE, Compose.painter(scope, R.drawable.menu_copy_link), "Copy link");
        Compose.row(scope, Compose.clickable(Compose.BASE, Compose.role(0), new Close(sheet), "Report", true),
                Compose.BASE, Compose.painter(scope, R.drawable.menu_report), "Report");
    }

    /** The bottom sheet the menu is shown in. */
    public static final class Sheet {
        boolean closed;
        String copied;
        String event;

        public void dismiss() {
            closed = true;
        }
    }

    static final class Close implements Function0<Unit> {
        private final Sheet sheet;

        Close(Sheet sheet) {
            this.sheet = sheet;
        }

        @Override
        public Unit invoke() {
            sheet.dismiss();
            return Unit.INSTANCE;
        }
    }

    static final class CopyLink implements Function0<Unit> {
        private final Sheet sheet;
        private final Post post;

        CopyLink(Sheet sheet, Post post) {
            this.sheet = sheet;
            this.post = post;
        }

        @Override
        public Unit invoke() {
            sheet.event = "post_menu_copy_link";
            sheet.copied = post.link;
            sheet.dismiss();
            return Unit.INSTANCE;
        }
    }
}
