/*
 * An ArrayAdapter that draws each item's text into one row layout. It reuses recycled rows through
 * a ViewHolder kept in the view's tag and alternates row background colors by position.
 */
package com.zensarex;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.R;

import java.util.ArrayList;

public class TemplateDetailCustomAdapter extends ArrayAdapter<TemplateDetailCustomizedItem> {

    private final ArrayList<TemplateDetailCustomizedItem> mItemsArrayList;

    public TemplateDetailCustomAdapter(Context context, ArrayList<TemplateDetailCustomizedItem> values) {
        super(context, R.layout.activity_template_detail_listview_row, values);
        this.mItemsArrayList = values;
    }

    @Override
    public long getItemId(int position)
    {
        // The position is used as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        ViewHolder viewHolder;
        // Inflates only when no recycled view is offered. Otherwise the holder stored in the tag
        // gives direct access to the TextView.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater
                    .inflate(R.layout.activity_template_detail_listview_row, parent, false);

            viewHolder = new ViewHolder();

            viewHolder.mOptionItem = convertView.findViewById(R.id.template_detail_list_view_data);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.mOptionItem.setText(mItemsArrayList.get(position).getItem());

        Context context = parent.getContext();

        // Odd positions get the navigation bar color and even ones the list row color; for
        // example, position 3 is odd. Both branches set a color because a recycled row keeps its
        // old background.
        if ((position % 2) == 1) {
            int color = ContextCompat.getColor(context, R.color.erms_navigation_bar);
            convertView.setBackgroundColor(color);
        } else {
            int color = ContextCompat.getColor(context, R.color.erms_list_view_row);
            convertView.setBackgroundColor(color);
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView mOptionItem;
    }
}
