/*
 * An immutable holder for one line of text, shown by TemplateDetailCustomAdapter.
 */
package com.zensarex;

public class TemplateDetailCustomizedItem {

    private final String optionItem;

    public TemplateDetailCustomizedItem(String item) {
        this.optionItem = item;
    }

    public String getItem() {
        return optionItem;
    }

}
