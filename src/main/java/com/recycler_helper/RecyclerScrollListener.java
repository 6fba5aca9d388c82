package com.recycler_helper;

import android.support.v7.widget.RecyclerView;

/**
 * The scroll listener the lists attach; it changes nothing, the screens read the scroll state themselves.
 */
public class RecyclerScrollListener extends RecyclerView.OnScrollListener {
}
