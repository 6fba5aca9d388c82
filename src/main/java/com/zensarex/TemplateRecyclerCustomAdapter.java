/*
 * A RecyclerView adapter for templates. It binds each template's id, name and details, and its row
 * button sends the details as a local broadcast. In single-pane mode rows alternate between two
 * colors. In two-pane mode only the row whose item is flagged as selected is highlighted.
 * setSelectedRow moves that flag and keeps the last selected position in shared preferences under
 * "position".
 */
package com.zensarex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrelia.ermsmessenger.R;

import java.util.ArrayList;

public class TemplateRecyclerCustomAdapter extends RecyclerView.Adapter<TemplateRecyclerViewHolder> {

    private final SharedPreferences mPreferences;
    private final ArrayList<TemplateRecyclerCustomizedItem> mTemplateList;
    /**
     * Colors are resolved once in the constructor rather than on every bind.
     */
    private final int selectedRowColor;
    private final int colorAlternate;
    private final Context mContext;
    private final boolean isTwoPaneMode;

    public TemplateRecyclerCustomAdapter(Context context, boolean isTwoPane,
                                         ArrayList<TemplateRecyclerCustomizedItem> itemsArrayList) {
        isTwoPaneMode = isTwoPane;
        mTemplateList = itemsArrayList;
        this.mContext = context;

        colorAlternate = ContextCompat.getColor(this.mContext, R.color.erms_list_view_row);
        selectedRowColor = ContextCompat.getColor(this.mContext, R.color.very_light_purple);
        // This is the same preference file ActiveCampaigns uses; the adapter itself only touches
        // the "position" key.
        mPreferences = context.getSharedPreferences("com.fenrelia.ermsmobile.pref", Context.MODE_PRIVATE);
    }

    @Override
    public TemplateRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View inflatedView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_template_list_recycler_row, parent, false);
        return new TemplateRecyclerViewHolder(inflatedView);
    }

    @Override
    public void onBindViewHolder(TemplateRecyclerViewHolder viewHolder, int position) {

        final TemplateRecyclerCustomizedItem template = mTemplateList.get(position);

        viewHolder.templateId.setText(template.getTemplateId());

        viewHolder.templateName.setText(template.getTemplateName());

        viewHolder.templateDetails.setText(template.getTemplateDetails());

        // A new listener is set on each bind and captures the template being bound, so a reused
        // holder always broadcasts its current row's details.
        viewHolder.templateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                broadcastTemplateDetailsListTapped(template.getTemplateDetails());

            }
        });

        if (!isTwoPaneMode) {

            // Odd adapter positions are white and even ones use colorAlternate; the whole itemView
            // is painted.
            if (viewHolder.getAdapterPosition() % 2 == 1) {

                viewHolder.itemView.setBackgroundColor(Color.WHITE);

            } else {

                viewHolder.itemView.setBackgroundColor(colorAlternate);

            }

        } else {

            // In two-pane mode the inner listRow is painted instead, using the item's selection
            // flag, so a recycled row loses any stale highlight.
            if (mTemplateList.get(position).isRowSelected()) {

                viewHolder.listRow.setBackgroundColor(selectedRowColor);

            } else {
                viewHolder.listRow.setBackgroundColor(Color.TRANSPARENT);
            }
        }

    }

    /**
     * Deselects the row stored in preferences when the list still has it, stores pos, then selects
     * pos. With one item nothing is stored and only pos is selected. Any exception, such as an
     * out-of-range pos, ends the call silently with no redraw.
     */
    public void setSelectedRow(int pos) {

        try {

            if (mTemplateList.size() > 1) {

                //Deselect the previously selected row, stored from a list that may have been longer
                if (mPreferences.getInt("position", 0) < mTemplateList.size()) {
                    // The stored position defaults to 0, so when nothing is stored yet, row 0 is
                    // deselected.
                    mTemplateList.get(mPreferences.getInt("position", 0)).
                            setSelectedRow(false);
                }

                mPreferences.edit(). // Save currently selected position in the shared preference
                        putInt("position", pos).apply();
            }

            mTemplateList.get(pos).setSelectedRow(true);

            // Redraws every row, so both the old and the new highlight update.
            notifyDataSetChanged();

        } catch (Exception ignore) {
        }
    }

    @Override
    public int getItemCount() {
        return mTemplateList.size();
    }

    /**
     * This uses the same action ActiveCampaigns registers for, so any resumed receiver on that
     * action gets it. ActiveCampaigns has no branch for the template_description key and ignores
     * it.
     */
    private void broadcastTemplateDetailsListTapped(String templateDetails) {

        Intent detailIntent = new Intent("com.fenrelia.ermsmessenger.basic_intent");

        detailIntent.putExtra("com.fenrelia.ermsmessenger.template_description", templateDetails);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(detailIntent);

    }
}
