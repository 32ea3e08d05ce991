/*
 * Stand-in Threads app: the feed's list container. Each row is a card, a LinearLayout holding a
 * header with the label TextView and a badge whose content description is bound with it. Rows are
 * bound and recycled the way a list binds them, and every call the module hooks (setText,
 * setContentDescription, addView) goes through the framework's call path.
 */
package com.instagram.barcelona.feed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import standin.framework.CallPath;

public class FeedListView extends LinearLayout {
    /** A card's height in pixels, as its row layout sets it. */
    static final int CARD_HEIGHT = 120;

    public FeedListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /** A new card, as its row layout inflates it: the label's text is set without a bind. */
    public View inflateCard(CharSequence text) {
        LinearLayout card = new LinearLayout(getContext());
        card.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, CARD_HEIGHT));
        LinearLayout header = new LinearLayout(getContext());
        TextView label = new TextView(getContext());
        label.setText(text);
        header.addView(label);
        header.addView(new ImageView(getContext()));
        card.addView(header);
        return card;
    }

    /** Row N, with new cards added until there is one. */
    public View row(int position) {
        while (getChildCount() <= position) add(inflateCard(""));
        return getChildAt(position);
    }

    public void add(View card) {
        CallPath.call(ViewGroup.class, "addView", new Class<?>[]{View.class}, this, card);
    }

    /** Binds a card's label text and badge description. */
    public void bind(View card, CharSequence text, CharSequence description) {
        ViewGroup header = (ViewGroup) ((ViewGroup) card).getChildAt(0);
        CallPath.call(TextView.class, "setText", new Class<?>[]{CharSequence.class},
                header.getChildAt(0), text);
        CallPath.call(View.class, "setContentDescription", new Class<?>[]{CharSequence.class},
                header.getChildAt(1), description);
    }

    /** Takes row N out, binds it while it is detached, and adds it back in its place. */
    public void recycle(int position, CharSequence text) {
        View card = row(position);
        removeView(card);
        bind(card, text, null);
        CallPath.call(ViewGroup.class, "addView", new Class<?>[]{View.class, int.class}, this, card, position);
    }

    /** Each card's label, visibility and height. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < getChildCount(); i++) {
            View card = getChildAt(i);
            TextView label = (TextView) ((ViewGroup) ((ViewGroup) card).getChildAt(0)).getChildAt(0);
            int visibility = card.getVisibility();
            out.append("card ").append(i).append(" (").append(label.getText()).append("): ")
                    .append(visibility == VISIBLE ? "VISIBLE" : visibility == GONE ? "GONE" : "INVISIBLE")
                    .append(", height ").append(card.getLayoutParams().height).append('\n');
        }
        return out.toString().trim();
    }
}
