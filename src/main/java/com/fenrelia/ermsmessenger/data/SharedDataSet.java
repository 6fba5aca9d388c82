/*
 * Holds the campaign upload maps and the response option lists in one process-wide instance, which
 * getInstance creates on first use. Setters keep the given list references as they are, and
 * getters return those references, or null until set.
 */
package com.fenrelia.ermsmessenger.data;

import java.util.List;
import java.util.Map;

public class SharedDataSet {
    private static SharedDataSet instance = null;

    private List<Map> mCampaignUploadData = null;
    private List<List> mResponseOptionsData = null;

    private SharedDataSet() {}

    /**
     * The first call creates the instance; every later call returns that same object.
     */
    public static SharedDataSet getInstance() {
        if(instance == null)
            instance = new SharedDataSet();

        return instance;
    }

    public void setResponseList(List<List> data) {
        mResponseOptionsData = data;
    }

    public void setCampaignUploadData(List<Map> data) {
        mCampaignUploadData = data;
    }

    public List<List> getResponseList() {
        return mResponseOptionsData;
    }

    public List<Map> getCampaignUploadData() {
        return mCampaignUploadData;
    }

}
