package com.recycler_helper;

import android.widget.AbsListView;

/**
 * Asks for the next page when a list is scrolled within visibleThreshold rows of its end, once per page.
 */
public abstract class RecyclerEndlessScrollListener implements AbsListView.OnScrollListener {
    private final int mVisibleThreshold;
    private final int mStartingPageIndex;
    private int mCurrentPage;
    private int mPreviousTotalItemCount = 0;
    private boolean isLoading = true;

    public RecyclerEndlessScrollListener(int visibleThreshold, int startPage) {
        mVisibleThreshold = visibleThreshold;
        mStartingPageIndex = startPage;
        mCurrentPage = startPage;
    }

    /**
     * Loads the given page. Returning true marks a load as under way until the list grows.
     */
    public abstract boolean onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A shorter list (refresh or new search) starts the paging over.
        if (totalItemCount < mPreviousTotalItemCount) {
            mCurrentPage = mStartingPageIndex;
            mPreviousTotalItemCount = totalItemCount;
            isLoading = totalItemCount == 0;
        }
        // A longer list means the load under way has finished.
        if (isLoading && totalItemCount > mPreviousTotalItemCount) {
            isLoading = false;
            mPreviousTotalItemCount = totalItemCount;
            mCurrentPage++;
        }
        if (!isLoading && firstVisibleItem + visibleItemCount + mVisibleThreshold >= totalItemCount) {
            isLoading = onLoadMore(mCurrentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
