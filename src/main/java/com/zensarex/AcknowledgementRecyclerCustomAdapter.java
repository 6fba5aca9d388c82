/*
 * Binds acknowledgement response rows, each a number label, an editable response text capped at
 * 256 characters and a yes/no check box, to a RecyclerView, and reports user actions as local
 * broadcasts instead of writing them back into the item list. Each text change, check toggle and
 * first touch on a response field goes through broadcastValueUpdated, which builds an intent
 * carrying a string list of action type, row position and value. A receiver registered for that
 * intent action must therefore keep its own copy of the edits. The two touch flags are shared by
 * all rows.
 */
package com.zensarex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.fenrelia.ermsmessenger.R;

import java.util.ArrayList;

public class AcknowledgementRecyclerCustomAdapter extends RecyclerView.Adapter<AcknowledgementRecyclerViewHolder> {
    private final ArrayList<AcknowledgementRecyclerCustomizedItem> mAcknowledgementList;
    private final Context mContext;
    private final int colorAlternate;

    /**
     * Set once the first touch on an empty response field has been broadcast as "add"; it is
     * shared by every row and not reset in this class, so later touches on any empty field send
     * nothing.
     */
    private boolean wasEmptyMessageBroadcastSent;
    /**
     * Same rule for the first touch on a non-empty field, which is broadcast as "edit".
     */
    private boolean wasExistingMessageBroadcastSent;

    //Constructor
    public AcknowledgementRecyclerCustomAdapter(Activity context, ArrayList<AcknowledgementRecyclerCustomizedItem> acknowledgementList) {
        this.mAcknowledgementList = acknowledgementList;
        // Keeps the application context, so the adapter holds no reference to the Activity after
        // construction; it is only used to reach the LocalBroadcastManager.
        mContext = context.getApplicationContext();
        colorAlternate = ContextCompat.getColor(context, R.color.erms_list_view_row); //the alternate row color

        wasEmptyMessageBroadcastSent = false;
        wasExistingMessageBroadcastSent = false;
    } //end constructor

    @Override
    public AcknowledgementRecyclerViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_acknowledgement_row, parent, false);
        return new AcknowledgementRecyclerViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(final AcknowledgementRecyclerViewHolder viewHolder, int position) {
        final AcknowledgementRecyclerCustomizedItem item = mAcknowledgementList.get(position);

        viewHolder.responseNumber.setText(item.getResponseNumber());

        viewHolder.responseText.setText(item.getResponseText());
        viewHolder.responseText.setTag(viewHolder.getAdapterPosition());
        InputFilter[] filters = new InputFilter[1];
        // LengthFilter(256) rejects input that would make the text longer than 256 characters, so
        // each "EditText" broadcast carries at most 256 characters.
        filters[0] = new InputFilter.LengthFilter(256);
        viewHolder.responseText.setFilters(filters);
        viewHolder.responseText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Sends the whole current text as the value; for example, typing into row 2
                // broadcasts ["EditText", "2", full text].
                broadcastValueUpdated("EditText", viewHolder.getAdapterPosition(), false, s.toString());
            } //end afterTextChanged()

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            } //end beforeTextChanged()

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            } //end onTextChanged()
        }); //end TextWatcher()
        viewHolder.responseText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditText editTextValue = (EditText) v;

                //Check for a message present or not
                if (editTextValue.getText().toString().equals("")) {
                    //For a Single Touch & Empty Message String
                    if (!wasEmptyMessageBroadcastSent) {
                        broadcastValueUpdated("EditTextTouched", viewHolder.getAdapterPosition(), false, "add");
                        wasEmptyMessageBroadcastSent = true;
                    } //end if
                } //end if
                else {
                    //For a Single Touch & Not Empty Message String
                    if (!wasExistingMessageBroadcastSent) {
                        broadcastValueUpdated("EditTextTouched", viewHolder.getAdapterPosition(), false, "edit");
                        wasExistingMessageBroadcastSent = true;
                    } //end if
                } //end else

                // Returning false leaves the event unconsumed, so the EditText still takes focus
                // and places the cursor.
                return false;
            } //end onTouch()
        }); //end setOnTouchListener()
        viewHolder.responseAffirmative.setChecked(item.getResponseAffirmative());
        viewHolder.responseAffirmative.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // For example, checking row 3 broadcasts ["CheckBox", "3", "true"].
                broadcastValueUpdated("CheckBox", viewHolder.getAdapterPosition(), isChecked, "");
            } //end onCheckedChanged()
        }); //end OnCheckedChangeListener()

        // Odd adapter positions get white and even ones the alternate color, e.g. row 0 is tinted
        // and row 1 is white.
        if (viewHolder.getAdapterPosition() % 2 == 1) viewHolder.itemView.setBackgroundColor(Color.WHITE);
        else viewHolder.itemView.setBackgroundColor(colorAlternate);
    } //end onBindViewHolder()

    @Override
    public int getItemCount() {
        return mAcknowledgementList.size();
    } //end getItemCount()

    /**
     * Packs the type, the row position and one type-specific value into an ArrayList<String> in
     * that fixed order, and receivers read them by index, so the order must stay. A type not
     * listed in the switch sends only the first two entries.
     */
    private void broadcastValueUpdated(String type, int rowPosition, boolean isChecked, String operation) {
        Intent intentBasicInfo = new Intent("com.fenrelia.ermsmessenger.basic_intent");
        ArrayList<String> acknowledgementResponseValues = new ArrayList<>();

        acknowledgementResponseValues.add(type);
        acknowledgementResponseValues.add(String.valueOf(rowPosition));
        switch (type) {
            case "CheckBox":
                acknowledgementResponseValues.add(String.valueOf(isChecked));
                break;
            case "EditText":
            case "EditTextTouched":
            case "EditTextLongPress":
                acknowledgementResponseValues.add(operation);
                break;
        } //end switch

        //Add the values to the intent
        intentBasicInfo.putExtra("com.fenrelia.ermsmessenger.acknowledgement_response_actions", acknowledgementResponseValues);

        //Send the broadcast
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentBasicInfo);
    } //end broadcastValueUpdated()
} //end AcknowledgementRecyclerCustomAdapter
