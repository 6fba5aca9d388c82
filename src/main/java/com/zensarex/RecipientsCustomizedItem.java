package com.zensarex;

/**
 * Class for holding the recipients list view custom items
 */

public class RecipientsCustomizedItem {
    /**
     * Immutable recipient data. The package-private getters are read only by
     * RecipientsCustomAdapter in this package.
     */
    private final String mUserId, mUserName, mLastName, mCompanyName, mGroupName;

    //Constructor
    public RecipientsCustomizedItem(String userId, String userName, String lastName, String companyName, String groupName) {
        this.mUserId = userId;
        this.mUserName = userName;
        this.mLastName = lastName;
        this.mCompanyName = companyName;
        this.mGroupName = groupName;
    } //end constructor

    String getUserId() {
        return mUserId;
    } //end Method getUserId()

    String getUserName() {
        return mUserName;
    } //end Method getUserName()

    String getLastName() {
        return mLastName;
    } //end Method getLastName()

    String getCompanyName() {
        return mCompanyName;
    } //end Method getCompanyName()

    String getGroupName() {
        return mGroupName;
    } //end Method getGroupName()
} //end RecipientsCustomizedItem class
