/*
 * Lays rows out top to bottom, not reversed, and replaces the stock smooth scroll with one that
 * aligns the target row with the top edge of the list.
 */
package com.recycler_helper;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

/**
 * A vertical list layout whose smooth scroll brings the target row to the top of the list.
 */
public class RecyclerViewSmoothScroller extends LinearLayoutManager {
    public RecyclerViewSmoothScroller(Context context) {
        super(context, VERTICAL, false);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A new scroller is built per call. SNAP_TO_START brings the target's top to the list's
        // top instead of scrolling only until the row is visible.
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
