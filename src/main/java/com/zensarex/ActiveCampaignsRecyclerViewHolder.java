/*
 * Caches a campaign row's four text views and its cancel button once per inflated layout, so
 * binding does not search again; each id must name a widget of the matching type in the row
 * layout.
 */
package com.zensarex;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.R;

class ActiveCampaignsRecyclerViewHolder extends RecyclerView.ViewHolder {
    final TextView senderName, message, sentDate, campaignId;
    final ImageButton cancelButton;

    ActiveCampaignsRecyclerViewHolder(View activeCampaignView) {
        super(activeCampaignView);

        //Set all the Textviews and Buttons
        message = activeCampaignView.findViewById(R.id.campaign_message);
        senderName = activeCampaignView.findViewById(R.id.campaign_sender);
        sentDate = activeCampaignView.findViewById(R.id.campaign_date);
        campaignId = activeCampaignView.findViewById(R.id.campaign_id);
        cancelButton = activeCampaignView.findViewById(R.id.imageView);

        // Makes the whole row clickable, in addition to its cancel button.
        itemView.setClickable(true);
    } //end ActiveCampaignsRecyclerViewHolder()
} // end ActiveCampaignsRecyclerViewHolder
