/*
 * Looks up a template row's views once per inflated row, so binding does not search the layout
 * again. The fields are package-visible so the adapter can read them directly.
 */
package com.zensarex;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.R;

class TemplateRecyclerViewHolder extends RecyclerView.ViewHolder {

    public final TextView templateId;
    final TextView templateName;
    final TextView templateDetails;
    final ImageButton templateButton;
    final LinearLayout listRow;

    TemplateRecyclerViewHolder(View view) {
        super(view);
        templateId = view.findViewById(R.id.id);
        templateName = view.findViewById(R.id.content);
        templateDetails = view.findViewById(R.id.details);
        templateButton = view.findViewById(R.id.imageView);
        listRow = view.findViewById(R.id.list_row);
        // The whole row is made clickable, although the adapter attaches a click listener only to
        // templateButton.
        itemView.setClickable(true);

    }
}
