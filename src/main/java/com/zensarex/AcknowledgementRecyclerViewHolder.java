package com.zensarex;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.R;

/**
 * Looks up the row's views once per inflated layout so that binding does not search again. The
 * field types must match the widget types in the layout.
 */
class AcknowledgementRecyclerViewHolder extends RecyclerView.ViewHolder {
    final TextView responseNumber;
    final EditText responseText;
    final CheckBox responseAffirmative;

    AcknowledgementRecyclerViewHolder(View acknowledgementView) {
        super(acknowledgementView);

        responseNumber = acknowledgementView.findViewById(R.id.response_number);
        responseText = acknowledgementView.findViewById(R.id.response_text);
        responseAffirmative = acknowledgementView.findViewById(R.id.response_affirmative);

        itemView.setClickable(true);
    }
}
