/*
 * Fills a ListView with device rows using the holder pattern: a row is inflated and its seven
 * TextViews looked up only when no recycled view is passed in, and the holder is stored in the
 * view's tag for reuse. Binding styles the device name around its last hyphen and renders the HTML
 * message as trimmed plain text. It colors name and message red or black from the over-limit flag,
 * with blue for the audio-message placeholder. Rows alternate between white and the tint by
 * position.
 */
package com.zensarex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.utility.BlankAndNullCheck;
import com.fenrelia.ermsmessenger.utility.Common;

import java.util.ArrayList;

/**
 * Custom adapter class for filling data in list view
 */

public class DeviceListCustomAdapter extends ArrayAdapter<DeviceListCustomizedItem> {
    private final ArrayList<DeviceListCustomizedItem> mDeviceItemsArray;
    private final int colorAlternate;

    //Constructor
    public DeviceListCustomAdapter(Context context, ArrayList<DeviceListCustomizedItem> itemsArrayList) {
        super(context, R.layout.activity_device_listview_row, itemsArrayList);
        this.mDeviceItemsArray = itemsArrayList;
        colorAlternate = ContextCompat.getColor(context, R.color.erms_list_view_row); //the alternate row color
    } //end constructor

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids are not stable when the list changes.
        return position;
    } //end getItemId()

    @Override
    @SuppressLint("NewApi")
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;

        if (view == null) {
            //Define which layout to use to inflate the item
            @SuppressWarnings("ConstantConditions")
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.activity_device_listview_row, parent, false);
            holder = new ViewHolder();
            holder.mOverLimitState = view.findViewById(R.id.device_over_limit_state);
            holder.mDeviceName = view.findViewById(R.id.device_name);
            holder.mDeviceId = view.findViewById(R.id.device_id_concatenated);
            holder.mDeviceLanguage = view.findViewById(R.id.device_language);
            holder.mDeviceMessage = view.findViewById(R.id.device_html_message);
            holder.mDeviceMessageOriginal = view.findViewById(R.id.device_html_message_original_format);
            holder.mDeviceAcknowledgeQuestion = view.findViewById(R.id.device_acknowledge_question);
            view.setTag(holder); //storing devices
        } //end if
        else holder = (ViewHolder) view.getTag();

            //Object of device name
            String deviceNameString = mDeviceItemsArray.get(position).getDeviceName();
            // Stays 0 when there is no hyphen; a hyphen at index 0 also gives 0, so both cases
            // fall through to plain text.
            int indexOfLastHyphenFound = 0;
            //For finding error messages and different styles
            if (deviceNameString.contains("-")) indexOfLastHyphenFound = deviceNameString.lastIndexOf("-");
            //Set the device parts into spanned spannableString
            if (indexOfLastHyphenFound > 0) {
                SpannableString spannableStringDeviceTitle = new SpannableString(deviceNameString);
                //Set the valid customer's text to bold
                spannableStringDeviceTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, indexOfLastHyphenFound, 0);
                //Set the error info text to italics
                spannableStringDeviceTitle.setSpan(new StyleSpan(Typeface.ITALIC), indexOfLastHyphenFound + 1, deviceNameString.length(), 0);
                //Change error text's color to black
                spannableStringDeviceTitle.setSpan(new ForegroundColorSpan(Color.BLACK), indexOfLastHyphenFound + 1, deviceNameString.length(), 0);
                holder.mDeviceName.setText(spannableStringDeviceTitle);
            } //end if
            else holder.mDeviceName.setText(deviceNameString);

            holder.mDeviceLanguage.setText(mDeviceItemsArray.get(position).getDeviceLanguage());
            holder.mDeviceId.setText(mDeviceItemsArray.get(position).getDeviceId());
            holder.mDeviceAcknowledgeQuestion.setText(mDeviceItemsArray.get(position).getDeviceAcknowledgeQuestion());
            holder.mDeviceMessageOriginal.setText(mDeviceItemsArray.get(position).getDeviceMessageOriginal());
            // The flag is written as "true" or "false" into a TextView and read back below to pick
            // the text colors.
            holder.mOverLimitState.setText(String.valueOf(mDeviceItemsArray.get(position).getDeviceOverLimitState()));

            //HTML message
            String messageString = mDeviceItemsArray.get(position).getDeviceMessage();
            if (!BlankAndNullCheck.isNullOrBlank(messageString)) {
                holder.mDeviceMessage.setVisibility(View.VISIBLE);

                //Formatting the html string in Android N and later
                Spanned spannedMessageString;
                // The one-argument fromHtml is deprecated from N on, and FROM_HTML_MODE_LEGACY
                // keeps the same block spacing it produced.
                if (Common.SDK_VERSION_CURRENT >= Build.VERSION_CODES.N)
                    spannedMessageString = Html.fromHtml(messageString, Html.FROM_HTML_MODE_LEGACY);
                else
                    //noinspection deprecation
                    spannedMessageString = Html.fromHtml(messageString);
                // Converting to a String drops the spans, so only plain text is shown; trim
                // removes the whitespace and line breaks the HTML conversion leaves at the ends.
                String messageStringWithOutExtraSpace = spannedMessageString.toString().trim();
                holder.mDeviceMessage.setText(messageStringWithOutExtraSpace);
            } //end if
            else
                holder.mDeviceMessage.setVisibility(View.GONE);

            //Make over limit devices highlighted
            if (Boolean.valueOf(holder.mOverLimitState.getText().toString())) {
                holder.mDeviceName.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                holder.mDeviceMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            } //end if
            else {
                holder.mDeviceName.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                holder.mDeviceMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            } //end else

            // Runs after the red/black choice, so when the shown message matches the audio
            // placeholder string it turns blue even on an over-limit device.
            if (holder.mDeviceMessage.getText().equals(getContext().getResources().getString(R.string.audio_message_file)))
                holder.mDeviceMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));

            //Alternate row colors in ListView
            if (position % 2 == 1) view.setBackgroundColor(Color.WHITE);
            else view.setBackgroundColor(colorAlternate);

        return view;
    } //end getView()

        /**
         * Holds the lookups for one inflated row and lives in that row's tag.
         */
        private static class ViewHolder {
            private TextView mDeviceAcknowledgeQuestion, mDeviceId, mDeviceLanguage, mDeviceMessage;
            private TextView mDeviceName, mOverLimitState, mDeviceMessageOriginal;
        }
} //end DeviceListCustomAdapter
