/*
 * Builds a list's rows from two parallel arrays, pairing the name at index i with the image
 * resource at index i, and reuses the row views the list hands back.
 */
package com.zensarex;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.R;

/**
 * Fills the home screen menu: one row per entry, its icon beside its name, paired by index.
 */
public class HomeActivityCustomAdapter extends ArrayAdapter<String> {
    private final Activity mContext;
    private final String[] mItemName;
    private final Integer[] mImageId;

    /**
     * Only the names array sets the item count through ArrayAdapter, so the image array needs at
     * least as many entries or getView fails on the extra rows.
     */
    public HomeActivityCustomAdapter(Activity context, String[] itemName, Integer[] imageId) {
        super(context, R.layout.activity_home_list_row, itemName);
        mContext = context;
        mItemName = itemName;
        mImageId = imageId;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        // A null convertView means there is no recycled row. Inflating with attachToRoot false
        // leaves adding the row to the list itself.
        if (row == null) {
            row = mContext.getLayoutInflater().inflate(R.layout.activity_home_list_row, parent, false);
        }
        ((ImageView) row.findViewById(R.id.home_list_row_image)).setImageResource(mImageId[position]);
        ((TextView) row.findViewById(R.id.home_list_row_text)).setText(mItemName[position]);
        return row;
    }
}
