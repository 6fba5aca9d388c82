/*
 * Holds a template's id, name and details, fixed at construction, plus a selection flag used by
 * TemplateRecyclerCustomAdapter in two-pane mode. The flag's accessors are package-private, so
 * only classes in com.zensarex can change it.
 */
package com.zensarex;

public class TemplateRecyclerCustomizedItem {

    private final String mTemplateId;
    private final String mTemplateName;
    private final String mTemplateDetails;
    /**
     * This is false until the adapter's setSelectedRow sets it.
     */
    private boolean mSelectedRow;

    public TemplateRecyclerCustomizedItem(String id,
                                          String name,
                                          String details) {

        this.mTemplateName = name;

        this.mTemplateId = id;

        this.mTemplateDetails = details;

    }

    boolean isRowSelected() {

        return mSelectedRow;

    }

    void setSelectedRow(boolean selectedRow) {

        mSelectedRow = selectedRow;

    }

    public String getTemplateId() {

        return mTemplateId;

    }

    public String getTemplateName() {

        return mTemplateName;

    }

    public String getTemplateDetails() {

        return mTemplateDetails;

    }
}
