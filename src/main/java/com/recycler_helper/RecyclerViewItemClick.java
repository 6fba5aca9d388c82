package com.recycler_helper;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gives a RecyclerView row clicks: each attached row gets a click listener that reports its adapter position.
 */
public class RecyclerViewItemClick {
    private final RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = mRecyclerView.getChildViewHolder(v).getAdapterPosition();
            // A row whose position is not known yet (pending adapter change) is ignored.
            if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                mOnItemClickListener.onItemClicked(mRecyclerView, position, v);
            }
        }
    };

    private RecyclerViewItemClick(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        // The RecyclerView's own tag is used by nothing else; it lets addTo reuse this instance.
        mRecyclerView.setTag(this);
        mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(mOnClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static RecyclerViewItemClick addTo(RecyclerView view) {
        if (view.getTag() instanceof RecyclerViewItemClick) {
            return (RecyclerViewItemClick) view.getTag();
        }
        return new RecyclerViewItemClick(view);
    }

    public RecyclerViewItemClick setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}
