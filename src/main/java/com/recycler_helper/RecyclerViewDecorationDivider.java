package com.recycler_helper;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * Draws the theme's list divider between rows; orientation is LinearLayoutManager's VERTICAL (1) or HORIZONTAL (0).
 */
public class RecyclerViewDecorationDivider extends DividerItemDecoration {
    public RecyclerViewDecorationDivider(Context context, int orientation) {
        super(context, orientation);
    }
}
