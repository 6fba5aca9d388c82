/*
 * Shows active campaigns in a RecyclerView, one row per item with sender, message, sent date and
 * campaign id. A tap on a row's cancel button becomes a local broadcast carrying that campaign's
 * id and the row's adapter position. The adapter does not remove the row itself; the list it was
 * given is read by index and has to be changed by whoever handles the broadcast.
 */
package com.zensarex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrelia.ermsmessenger.R;

import java.util.ArrayList;

public class ActiveCampaignsCustomAdapter extends RecyclerView.Adapter<ActiveCampaignsRecyclerViewHolder> {
    private final ArrayList<ActiveCampaignsRecyclerCustomizedItem> mActiveCampaignsList;
    private final int colorAlternate;
    /**
     * Used as given, only to reach the LocalBroadcastManager.
     */
    private final Context mContext;

    //Constructor
    public ActiveCampaignsCustomAdapter(Context context, ArrayList<ActiveCampaignsRecyclerCustomizedItem> activeCampaignsList) {
        this.mActiveCampaignsList = activeCampaignsList;
        mContext = context;
        colorAlternate = ContextCompat.getColor(context, R.color.erms_list_view_row); //the alternate row color
    } //end constructor

    @Override
    public ActiveCampaignsRecyclerViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_active_campaign_recycler_row, parent, false);
        return new ActiveCampaignsRecyclerViewHolder(rowView);
    } //end onCreateViewHolder()

    @Override
    public void onBindViewHolder(final ActiveCampaignsRecyclerViewHolder viewHolder, int i) {
        final ActiveCampaignsRecyclerCustomizedItem campaign = mActiveCampaignsList.get(i);

        viewHolder.senderName.setText(campaign.getSenderName());
        viewHolder.message.setText(campaign.getCampaignMessage());
        viewHolder.sentDate.setText(campaign.getSentDate());
        viewHolder.campaignId.setText(campaign.getCampaignId());

        // The listener captures this bind's campaign, so the id sent is the one shown; the
        // position is read at tap time and can differ from the bind position if rows have moved
        // since.
        viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                broadcastCancelTapped(campaign.getCampaignId(), viewHolder.getAdapterPosition());
            } //end onClick()
        }); //end setOnClickListener()

        // Odd positions are white and even positions tinted, e.g. position 4 uses the alternate
        // color.
        if (viewHolder.getAdapterPosition() % 2 == 1) viewHolder.itemView.setBackgroundColor(Color.WHITE);
        else viewHolder.itemView.setBackgroundColor(colorAlternate);
    } //end onBindViewHolder()

    @Override
    public int getItemCount() {
        return mActiveCampaignsList.size();
    } //end getItemCount()

    /**
     * Both extras ride on the shared basic intent action, under the campaign-cancel key and the
     * current-row key.
     */
    private void broadcastCancelTapped(String campaignId, int position) {
        Intent intentBasicInfo = new Intent("com.fenrelia.ermsmessenger.basic_intent");

        intentBasicInfo.putExtra("com.fenrelia.ermsmessenger.campaign_cancel_value", campaignId);
        intentBasicInfo.putExtra("com.fenrelia.ermsmessenger.selected_device_current_row", position);

        //Send the broadcast
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentBasicInfo);
    } //end broadcastCancelTapped()
} //end ActiveCampaignsCustomAdapter
