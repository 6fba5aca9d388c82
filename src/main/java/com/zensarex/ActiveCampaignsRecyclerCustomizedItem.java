package com.zensarex;

/**
 * Class for holding the Active Campaign list view customized items
 */

public class ActiveCampaignsRecyclerCustomizedItem {
    /**
     * Immutable campaign data shown by ActiveCampaignsCustomAdapter.
     */
    private final String mCampaignMessage, mSenderName, mSentDate, mCampaignId;

    //Constructor
    public ActiveCampaignsRecyclerCustomizedItem(String sentDate, String senderName, String campaignMessage, String campaignId) {
        mSentDate = sentDate;
        mSenderName = senderName;
        mCampaignMessage = campaignMessage;
        mCampaignId = campaignId;
    } //end constructor

    String getSentDate() {
        return mSentDate;
    } //end getSentDate()

    String getSenderName() {
        return mSenderName;
    } //end getSenderName()

    String getCampaignMessage() {
        return mCampaignMessage;
    } //end getCampaignMessage()

    String getCampaignId() {
        return mCampaignId;
    } //end getCampaignId()
} //end ActiveCampaignsRecyclerCustomizedItem
