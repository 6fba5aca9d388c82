/*
 * Fills a ListView with recipient rows showing user id, user name, last name, group and an
 * optional company name, reusing recycled rows through a holder kept in each view's tag. The
 * company line is hidden when its text is blank, so the row shrinks. Rows alternate between white
 * and the tint by position.
 */
package com.zensarex;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.utility.BlankAndNullCheck;

import java.util.ArrayList;

/**
 * Custom adapter class for filling data in the list view
 */

public class RecipientsCustomAdapter extends ArrayAdapter<RecipientsCustomizedItem> {
    private final ArrayList<RecipientsCustomizedItem> mRecipientsArray;
    private final int colorAlternate;

    //Constructor
    public RecipientsCustomAdapter(Context context, ArrayList<RecipientsCustomizedItem> contactsArrayList) {
        super(context, R.layout.activity_recipients_row_item, contactsArrayList);
        this.mRecipientsArray = contactsArrayList;
        colorAlternate = ContextCompat.getColor(context, R.color.erms_list_view_row); //the alternate row color
    } //end constructor

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    } //end getItemId()

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;

        if(view==null){
            //setView to inflate the customer row
            //Define which layout to use to inflate the item
            @SuppressWarnings("ConstantConditions")
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.activity_recipients_row_item, parent, false);
            holder = new ViewHolder();

            holder.mUserId = view.findViewById(R.id.userId);
            holder.mUserName = view.findViewById(R.id.userName);
            holder.mLastName = view.findViewById(R.id.lastName);
            holder.mCompanyName = view.findViewById(R.id.companyName);
            holder.mGroupName = view.findViewById(R.id.userGroup);
            view.setTag(holder); //storing recipients
        } //end if
        else
            holder = (ViewHolder) view.getTag();

            //Contacts & Group data setup
            holder.mUserId.setText(mRecipientsArray.get(position).getUserId());
            holder.mUserName.setText(mRecipientsArray.get(position).getUserName());
            holder.mLastName.setText(mRecipientsArray.get(position).getLastName());
            holder.mGroupName.setText(mRecipientsArray.get(position).getGroupName());
            String companyNameString = mRecipientsArray.get(position).getCompanyName();
            // Visibility is set in both branches because a recycled row may have hidden or shown
            // the line for a previous recipient; GONE applies whenever isNullOrBlank reports the
            // company value blank.
            if (!BlankAndNullCheck.isNullOrBlank(companyNameString)) holder.mCompanyName.setVisibility(View.VISIBLE);
            else holder.mCompanyName.setVisibility(View.GONE);
            // The text is set even when hidden, so a blank value still replaces the previous
            // recipient's company.
            holder.mCompanyName.setText(mRecipientsArray.get(position).getCompanyName());

            //Alternate row colors in ListView
            if (position % 2 == 1) view.setBackgroundColor(Color.WHITE);
            else view.setBackgroundColor(colorAlternate);

        return view;
    } //end getView()

    /**
     * Holds one row's five looked-up TextViews between calls.
     */
    private static class ViewHolder
    {
        private TextView mCompanyName;
        private TextView mGroupName;
        private TextView mLastName;
        private TextView mUserId;
        private TextView mUserName;
    }
} //end RecipientsCustomAdapter
