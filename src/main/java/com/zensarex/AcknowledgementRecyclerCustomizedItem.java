package com.zensarex;

/**
 * Class for holding the acknowledgement list view customized items
 */

public class AcknowledgementRecyclerCustomizedItem {
    /**
     * Immutable row data. The getters are package-private, so only the adapters in this package
     * read them.
     */
    private final String mResponseNumber, mResponseText;
    private final boolean mResponseAffirmative;

    //Constructor
    public AcknowledgementRecyclerCustomizedItem(String responseNumber, String responseText, boolean responseAffirmative) {
        mResponseNumber = responseNumber;
        mResponseText = responseText;
        mResponseAffirmative = responseAffirmative;
    } //end constructor

    /**
     * This is shown as is in the number column.
     */
    String getResponseNumber() {
        return mResponseNumber;
    } //end getResponseNumber()

    String getResponseText() {
        return mResponseText;
    } //end getResponseText()

    boolean getResponseAffirmative() {
        return mResponseAffirmative;
    } //end getResponseAffirmative()
} //end AcknowledgementRecyclerCustomizedItem
