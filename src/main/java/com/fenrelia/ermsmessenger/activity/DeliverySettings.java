/*
 * Shows a message template's delivery settings as a read-only table and lets the user send the
 * template. onCreate reads the template id and name from shared preferences, restores the HTML
 * message lists from the launching intent or saved state, binds the views and calls
 * downloadOrganizationInfo with the home-activity trigger tag. Everything after that is driven by
 * mMessageReceiver, which is registered in onResume and unregistered in onPause. When a sendable
 * result carrying that tag arrives, it builds the device-name map and requests the recipient count
 * and the template. Later broadcasts fill the option rows and step the progress dialog and alerts
 * through the send flow.
 */
package com.fenrelia.ermsmessenger.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.utility.AlertGenerator;
import com.fenrelia.ermsmessenger.utility.BlankAndNullCheck;
import com.fenrelia.ermsmessenger.utility.Common;
import com.fenrelia.ermsmessenger.utility.TimberDebugger;
import com.lordenex.JsonDownloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Most values on screen arrive only through mMessageReceiver, so a broadcast received while the
 * activity is paused is never applied here.
 */
public class DeliverySettings extends AppCompatActivity {

    /**
     * Keys accepted by colorBackground; any other string leaves the view's background unchanged.
     */
    private static final String greenColor = "green";
    private static final String redColor = "red";
    /**
     * Static drawables are reloaded on every onCreate, and colorBackground hands the same instance
     * to several text views.
     */
    private static Drawable greenBackground;
    private static Drawable redBackground;
    /**
     * Static template id, read from preferences in onCreate with an empty-string default; the send
     * alert, navigation extras and every download or upload call use it.
     */
    private static String mTemplateId;
    /**
     * Preferences handle; the receiver also reads the stored stakeholder JSON through it, so
     * onCreate must assign it before any broadcast can arrive.
     */
    private static SharedPreferences mPreferences;
    /**
     * Set in onCreate from mTemplateId; when it is false, generateDeviceMap builds the map but
     * requests no recipient count or template.
     */
    private static boolean isTemplateIdAvailable;
    /**
     * Shown in onCreate and again when a send starts, hidden when options arrive or a send ends,
     * and dismissed in onPause.
     */
    private ProgressDialog mDownloadDataProgressDialog;
    /**
     * Parsed by the receiver from stored preferences; generateDeviceMap reads it, so it must be
     * set before that call.
     */
    private JSONArray stakeHolderJsonArray;
    /**
     * Maps each stakeholder Name to its Alias so that DeviceOrder entries, which are names, can be
     * shown as aliases; a later duplicate name replaces the earlier alias.
     */
    private Map<String, String> mContactDevicesMap;
    /**
     * Both HTML message lists are only carried through here: they are restored in onCreate, saved
     * in onSaveInstanceState and passed back in goToTemplateDetailsActivity.
     */
    private ArrayList<String> mHtmlMessageListOriginal;
    private ArrayList<String> mHtmlMessageList;
    /**
     * Built in onCreate with this activity and the progress dialog; every network call in this
     * class goes through it.
     */
    private JsonDownloader jsonDownloader;
    /**
     * The scroll view is made visible only once the campaign options JSON has been received.
     */
    private ScrollView mScrollView;

    private TextView mConfirmationAuthenticationTextView;
    private TextView mPriorityCampaignTextView;
    private TextView mRetryPeriodTextView;
    private TextView mRetryAttemptsTextView;
    private TextView mDeviceDepthTextView;
    private TextView mNumberOfRespondersTextView;
    private TableRow mNumberOfRespondersTableRow;
    private TextView mContactDesignatedBackupsTextView;
    private TextView mResourceDepthTextView;
    private TableRow mResourceDepthRow;
    private TextView mReplyTextView;
    private TextView mReturnToMenuTextView;
    private TextView mDeliveryConsolidationTextView;
    private TextView mOverrideSuspendTextView;
    private TextView mMoveToHistoryTimeTextView;
    private String mTemplateName;
    private TextView mNumberOfRecipientsTextView;
    private TextView mCampaignCyclesTextView;
    private TextView mMinutesBetweenCampaignCyclesTextView;
    private TableRow mMinutesBetweenCampaignCyclesTableRow;
    private TextView mCampaignDurationTextView;
    private TextView mCampaignDurationTimeTextView;
    private TextView mOnlyDeliverToSelectLanguageTextView;

    private TextView mLanguageHeaderTextView;
    private TextView mNumberOfLanguagesTextView;
    private TableLayout mLanguageListTableLayout;
    private TableLayout mDeviceOrderTableLayout;

    /**
     * The progress dialog is created before the downloader because the downloader takes it as a
     * constructor argument.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_settings_table);

        // The same preference file is opened again further down; both assignments give the same
        // handle.
        mPreferences = getSharedPreferences("com.fenrelia.ermsmobile.pref", Context.MODE_PRIVATE);
        mContactDevicesMap = new HashMap<>();

        mDownloadDataProgressDialog = new ProgressDialog(this);
        // getWindow can be null, so the gravity is only set when a window exists.
        if (mDownloadDataProgressDialog.getWindow() != null)
            mDownloadDataProgressDialog.getWindow().setGravity(Gravity.CENTER);
        mDownloadDataProgressDialog.setMessage(getString(R.string.checking));
        mDownloadDataProgressDialog.show();

        // The second constructor argument is passed as null here.
        jsonDownloader = new JsonDownloader(this, null, mDownloadDataProgressDialog);

        // Devices at or above the SDK 21 constant load the drawables through ContextCompat, and
        // older ones use the deprecated Resources.getDrawable.
        if (Common.SDK_VERSION_CURRENT >= Common.SDK_VERSION_21) {
            greenBackground = ContextCompat.getDrawable(this, R.drawable.custom_outline_green_background);
            redBackground = ContextCompat.getDrawable(this, R.drawable.custom_outline_red_background);
        } else {
            greenBackground = getResources().getDrawable(R.drawable.custom_outline_green_background);
            redBackground = getResources().getDrawable(R.drawable.custom_outline_red_background);
        }

        mPreferences = getSharedPreferences("com.fenrelia.ermsmobile.pref", MODE_PRIVATE);
        // A missing name or id becomes an empty string, which also makes isTemplateIdAvailable
        // false on the next line.
        mTemplateName = mPreferences.getString("com.fenrelia.ermsmessenger.template_name", "");
        mTemplateId = mPreferences.getString("com.fenrelia.ermsmessenger.template_id", "");
        isTemplateIdAvailable = !BlankAndNullCheck.isNullOrBlank(mTemplateId);

        // Instance fields are still null at this point, so both lists start empty and stay empty
        // unless the extras or saved state replace them.
        if (mHtmlMessageList == null)
            mHtmlMessageList = new ArrayList<>();

        if (mHtmlMessageListOriginal == null)
            mHtmlMessageListOriginal = new ArrayList<>();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Only the original-list key is checked; the modified list is read under its own key
            // and, following Bundle rules, becomes null if that key is absent.
            if (extras.containsKey("com.fenrelia.ermsmessenger.original.html_message")) {
                mHtmlMessageListOriginal = extras.getStringArrayList("com.fenrelia.ermsmessenger.original.html_message");
                mHtmlMessageList = extras.getStringArrayList("com.fenrelia.ermsmessenger.modified.html_message");
            }
        }
        // Runs after the intent extras, so on recreation the saved lists win over those in the
        // launching intent.
        if (savedInstanceState != null) {
            mHtmlMessageListOriginal = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.original.html_message");
            mHtmlMessageList = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.modified.html_message");
        }

        // This tag is the same string the receiver compares whoTriggered against to decide to
        // build the device map.
        jsonDownloader.downloadOrganizationInfo("com.fenrelia.ermsmessenger.other_triggered_home_activity");

        // Plants the debug tree only when no tree exists yet, so recreating the activity does not
        // add duplicate loggers.
        if (Timber.treeCount() == 0) Timber.plant(new TimberDebugger());

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_device_list);
            // Shows the home icon, the up arrow and the custom layout together; the title TextView
            // comes from that custom layout.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_CUSTOM);

            actionBar.show();
            TextView actionBarTitle = findViewById(R.id.device_listview_title);

            // The title format receives only the template id, not the name.
            if (actionBarTitle != null)
                actionBarTitle.setText(String.format(getString(R.string.title_activity_summary_send_table), mTemplateId));
        }

        // Binds the view fields that the receiver later writes to; a broadcast handled before this
        // call would reach null fields.
        generateAllViews();
    }

    /**
     * A single send action is added; its title is reset from a string resource after inflation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_with_send_action, menu);

        menu.findItem(R.id.action_send).setTitle(R.string.action_send);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The confirmation text is formatted with the template name first and then the id, and
            // the alert receives an intent that points back at this same activity.
            case R.id.action_send:

                String messageTitle = String.format(getString(R.string.send_template_question),
                        mTemplateName, mTemplateId);

                Intent intent = new Intent(DeliverySettings.this, DeliverySettings.class);

                showFragmentAlert(Common.KEY_SENDER_IS_UPLOAD_FROM_DELIVERY_SETTINGS, messageTitle, getString(R.string.action_yes),
                        getString(R.string.action_cancel), getString(R.string.action_review), intent,
                        mTemplateId);

                break;

            // The up button follows the same path as the back button.
            case android.R.id.home:
                goToTemplateDetailsActivity();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        // Returning true marks the send and home items as handled; other items fall through to the
        // superclass.
        return true;

    }

    /**
     * super is not called, so back never just finishes this activity; it always starts the
     * template details or template list screen.
     */
    @Override
    public void onBackPressed() {
        goToTemplateDetailsActivity();
    }

    @Override
    public void onPause() {

        super.onPause();

        // dismiss rather than hide, so a dialog left showing on pause does not leak its window.
        mDownloadDataProgressDialog.dismiss();

        // Unregistering here pairs with the register call in onResume; broadcasts sent while
        // paused are lost, not queued.
        LocalBroadcastManager.getInstance(DeliverySettings.this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {

        super.onResume();

        //Register BroadcastReceiver
        LocalBroadcastManager.getInstance(DeliverySettings.this).registerReceiver(
                mMessageReceiver, new IntentFilter("com.fenrelia.ermsmessenger.basic_intent"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same keys that onCreate reads back from savedInstanceState.
        outState.putStringArrayList("com.fenrelia.ermsmessenger.original.html_message", mHtmlMessageListOriginal);
        outState.putStringArrayList("com.fenrelia.ermsmessenger.modified.html_message", mHtmlMessageList);
    }

    /**
     * Binds view references and fills only the template name and description from preferences;
     * every other value waits for the campaign options broadcast.
     */
    private void generateAllViews() {

        // Re-reads the same preference file as mPreferences; missing name or description keys
        // display as empty text.
        SharedPreferences preferences = getSharedPreferences("com.fenrelia.ermsmobile.pref", Context.MODE_PRIVATE);

        mScrollView = findViewById(R.id.scroll_view);

        //Advanced Options Page
        mConfirmationAuthenticationTextView = findViewById(R.id.confirmation_authentication_textValue);
        mPriorityCampaignTextView = findViewById(R.id.priority_campaign_textValue);
        mRetryPeriodTextView = findViewById(R.id.retry_period_textValue);
        mRetryAttemptsTextView = findViewById(R.id.retry_attempts_textValue);
        mDeviceDepthTextView = findViewById(R.id.device_depth_textValue);
        mNumberOfRespondersTextView = findViewById(R.id.number_of_responders_textValue);
        mNumberOfRespondersTableRow = findViewById(R.id.number_of_responders_row);
        mContactDesignatedBackupsTextView = findViewById(R.id.contact_backups_textValue);
        mResourceDepthTextView = findViewById(R.id.resource_depth_textValue);
        mResourceDepthRow = findViewById(R.id.resource_depth_row);
        mReplyTextView = findViewById(R.id.reply_textValue);
        mReturnToMenuTextView = findViewById(R.id.return_to_menu_textValue);
        mDeliveryConsolidationTextView = findViewById(R.id.delivery_consolidation_textValue);
        mOverrideSuspendTextView = findViewById(R.id.override_suspend_textValue);
        mMoveToHistoryTimeTextView = findViewById(R.id.move_to_history_duration);
        mNumberOfRecipientsTextView = findViewById(R.id.number_of_recipients_textValue);

        mCampaignCyclesTextView = findViewById(R.id.campaign_cycles_textView);
        mMinutesBetweenCampaignCyclesTextView = findViewById(R.id.minutes_between_cycles_textView);
        mMinutesBetweenCampaignCyclesTableRow = findViewById(R.id.minutes_between_cycles_row);
        mCampaignDurationTextView = findViewById(R.id.campaign_duration);
        mCampaignDurationTimeTextView = findViewById(R.id.campaign_duration_time);
        mOnlyDeliverToSelectLanguageTextView = findViewById(R.id.only_deliver_to_select_language_textValue);

        TextView templateNameTextView = findViewById(R.id.template_name_text);
        if (templateNameTextView != null) {
            templateNameTextView.setText(preferences.getString("com.fenrelia.ermsmessenger.template_name", ""));
        }

        TextView templateDescription = findViewById(R.id.template_description_text);
        if (templateDescription != null) {
            templateDescription.setText(preferences.getString("com.fenrelia.ermsmessenger.template_description", ""));
        }

        mLanguageHeaderTextView = findViewById(R.id.language_header);
        mNumberOfLanguagesTextView = findViewById(R.id.number_of_languages_textValue);
        mLanguageListTableLayout = findViewById(R.id.language_table);
        mDeviceOrderTableLayout = findViewById(R.id.device_order_table);

    }

    /**
     * Appends one row per item plus a divider row after each one, so n items add 2n rows; existing
     * rows are never removed, and a second call adds a duplicate set.
     */
    private void generateTableLayout(String[] itemsArray, TableLayout tableLayout,
                                     boolean shouldDisplayNumber) {

        // The divider colour is looked up once and reused for every divider in this call.
        int colorAlternate = ContextCompat.getColor(this, R.color.very_light_gray);

        TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.MATCH_PARENT);
        // Text cells get weight 4 so they take the width left over by the number column in the
        // device table.
        TableRow.LayoutParams tableRowParamsText = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.MATCH_PARENT, 4f);
        TableRow.LayoutParams tableRowParamsDivider = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                1);

        // Positions stay null unless the device table is numbered and holds more than one item;
        // null positions show as empty number cells.
        String[] deviceOrderPosition = new String[itemsArray.length];

        // Example: three devices with numbering on give "1", "2", "3"; a single device or the
        // placeholder row leaves the number column blank.
        if (tableLayout == mDeviceOrderTableLayout && shouldDisplayNumber && itemsArray.length > 1) {
            for (int i = 0; i < itemsArray.length; i++) {
                deviceOrderPosition[i] = String.valueOf(i + 1);
            }
        }

        for (int i = 0; i < itemsArray.length; i++) {

            TextView textViewTableRowText;
            TableRow tableRow = new TableRow(this);
            tableRow.setBackgroundColor(Color.TRANSPARENT);

            // Only the device order table gets a leading number column; the language table has the
            // text cell alone.
            if (tableLayout == mDeviceOrderTableLayout) {
                TextView textViewTableRowNumber = new TextView(this);
                generateTableRowTextView(textViewTableRowNumber, deviceOrderPosition, i);

                tableRow.addView(textViewTableRowNumber, tableRowParams);
            }

            textViewTableRowText = new TextView(this);
            generateTableRowTextView(textViewTableRowText, itemsArray, i);


            tableRow.addView(textViewTableRowText, tableRowParamsText);

            TableRow tableRowDivider = new TableRow(this);
            tableRowDivider.setBackgroundColor(Color.TRANSPARENT);

            // The divider is a plain 1-pixel-high view set to the light grey colour.
            View view = new View(this);
            view.setBackgroundColor(colorAlternate);

            tableRowDivider.addView(view, tableRowParamsDivider);

            // With a null layout the rows are built and then discarded, so a missing table in the
            // layout does not crash this method.
            if (tableLayout != null) {
                tableLayout.addView(tableRow, tableRowParams);
            }

            // The index is always below the length here, so the last row also gets a divider.
            if ((i < itemsArray.length) && (tableLayout != null)) {
                tableLayout.addView(tableRowDivider);
            }

        }

    }

    /**
     * Styles a cell as one ellipsized line with 40 px right and 10 px bottom padding; a null array
     * element shows as empty text.
     */
    private void generateTableRowTextView(@NonNull TextView textView, String[] array, @NonNull Integer i) {

        textView.setText(array[i]);
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setGravity(Gravity.START);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setHorizontallyScrolling(false);
        textView.setSingleLine(false);
        textView.setMaxLines(1);
        textView.setPadding(0, 0, 40, 10);

    }

    /**
     * Needs stakeHolderJsonArray to be set and mContactDevicesMap to exist; entries already in the
     * map are kept and overwritten by name.
     */
    private void generateDeviceMap() {
        JSONObject stakeHolderObject;
        try {
            for (int i = 0; i < stakeHolderJsonArray.length(); i++) {
                stakeHolderObject = stakeHolderJsonArray.getJSONObject(i);
                // getString throws if Name or Alias is missing; the loop then stops, the map stays
                // partial and neither download below is started.
                String name = stakeHolderObject.getString("Name");
                String alias = stakeHolderObject.getString("Alias");
                mContactDevicesMap.put(name, alias);
            }

            // The recipient count and template downloads are requested only after the map is
            // complete, and only when a non-blank template id was stored.
            if (isTemplateIdAvailable) {
                jsonDownloader.downloadRecipientCount(mTemplateId);
                jsonDownloader.downloadSingleTemplate(mTemplateId);
            }
        } catch (JSONException e) {
            Timber.e(new RuntimeException(e), "contactDevicesMap Error");
        }

    }

    /**
     * Cancels outstanding downloader work before leaving so that no result arrives for this screen
     * once it is gone.
     */
    private void goToTemplateDetailsActivity() {

        jsonDownloader.cancelJsonAction();
        // In two-pane layouts the details live inside the template list screen, so that screen is
        // the target instead of the details activity.
        boolean isTwoPaneMode = getResources().getBoolean(R.bool.isTwoPaneMode);

        Intent intent;

        if (!isTwoPaneMode) {
            intent = new Intent(DeliverySettings.this, TemplateDetailsActivity.class);
        } else {
            intent = new Intent(DeliverySettings.this, TemplateList.class);
        }

        intent.putExtra("com.fenrelia.ermsmessenger.template_id", mTemplateId);
        intent.putExtra("com.fenrelia.ermsmessenger.original.html_message", mHtmlMessageListOriginal);
        intent.putExtra("com.fenrelia.ermsmessenger.modified.html_message", mHtmlMessageList);
        // CLEAR_TOP returns to an existing instance of the target if it is already in the task,
        // dropping the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Only one alert exists at a time: any fragment tagged "dialog" is removed in the same
     * transaction that shows the new one.
     */
    private void showFragmentAlert(int sender, String message, String positiveResponse,
                                   String negativeResponse,
                                   String neutralResponse, Intent intent,
                                   String templateId) {

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialog");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (fragment != null)
            fragmentTransaction.remove(fragment);

        AlertGenerator.newInstance(sender, message, positiveResponse, negativeResponse,
                neutralResponse, intent, templateId, this).show(fragmentTransaction, "dialog");
    }

    /**
     * The SDK check keeps setBackground for Jelly Bean and later, while older devices use
     * setBackgroundDrawable; the lint suppression covers that branch.
     */
    @SuppressLint("NewApi")
    private void colorBackground(@NonNull TextView textView, @NonNull String color) {

        if (Common.SDK_VERSION_CURRENT < Build.VERSION_CODES.JELLY_BEAN) {
            switch (color) {
                case greenColor:
                    textView.setBackgroundDrawable(greenBackground);
                    break;
                case redColor:
                    textView.setBackgroundDrawable(redBackground);
                    break;
                default:
                    break;
            }
        } else {
            switch (color) {
                case greenColor:
                    textView.setBackground(greenBackground);
                    break;
                case redColor:
                    textView.setBackground(redBackground);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Each extras key is tested on its own, so one broadcast can update several parts of the
     * screen in the order below.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                //Show recipient count
                if (extras.containsKey("com.fenrelia.ermsmessenger.number_of_recipients")) {
                    // The count arrives as a string and is shown as it is.
                    mNumberOfRecipientsTextView.setText(
                            extras.getString("com.fenrelia.ermsmessenger.number_of_recipients"));
                }

                if (extras.containsKey("com.fenrelia.ermsmessenger.org_info_language_count")) {
                    // The language restriction row is shown only when more than one language is
                    // counted; nothing here ever hides it again.
                    if (extras.getInt("com.fenrelia.ermsmessenger.org_info_language_count") > 1) {
                        TableRow tableRow = findViewById(R.id.only_deliver_to_select_language_row);
                        if (tableRow != null) {
                            tableRow.setVisibility(View.VISIBLE);
                        }
                    }
                }

                if (extras.containsKey("com.fenrelia.ermsmessenger.acknowledge_campaign_options_json")) {

                    // hide rather than dismiss keeps the dialog object for reuse when a send
                    // starts.
                    mDownloadDataProgressDialog.hide();
                    mScrollView.setVisibility(View.VISIBLE);
                    String onValue = getString(R.string.set_on);
                    String offValue = getString(R.string.set_off);

                    try {
                        // Every getX call below throws if its key is missing or the wrong type;
                        // the catch then skips all later rows, leaving those already filled.
                        JSONObject campaignOptionsJson = new JSONObject(extras.getString("com.fenrelia.ermsmessenger.acknowledge_campaign_options_json"));

                        JSONArray jsonArray = campaignOptionsJson.getJSONArray("DeviceOrder");
                        String[] deviceOrder;
                        // An empty DeviceOrder shows one placeholder row without numbering instead
                        // of an empty table.
                        if (jsonArray.length() <= 0) {
                            deviceOrder = new String[1];
                            deviceOrder[0] = getString(R.string.device_order_no_value);

                            generateTableLayout(deviceOrder, mDeviceOrderTableLayout, false);

                        } else {
                            deviceOrder = new String[jsonArray.length()];

                            try {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // Each entry is looked up by name in mContactDevicesMap; a
                                    // name missing from the map gives a null alias and a blank
                                    // cell.
                                    deviceOrder[i] = mContactDevicesMap.get(
                                            jsonArray.get(i).toString());
                                }

                                generateTableLayout(deviceOrder, mDeviceOrderTableLayout, true);

                            } catch (Exception e) {
                                Timber.e(new RuntimeException(e), "deviceOrder Error");
                            }
                        }

                        JSONArray languagesJsonArray = campaignOptionsJson.getJSONArray("Languages");
                        int languageCount = languagesJsonArray.length();

                        mNumberOfLanguagesTextView.setText(String.valueOf(languageCount));

                        // The plural form of the header is chosen from the same count, so one
                        // language and several languages get different header wording.
                        String languageHeaderText = getResources().getQuantityString(R.plurals.language_header, languageCount);
                        mLanguageHeaderTextView.setText(languageHeaderText);

                        String[] languageListArray = new String[languageCount];

                        try {
                            for (int i = 0; i < languagesJsonArray.length(); i++) {
                                // Each language shows as its name followed by the tag in brackets,
                                // e.g. Name "English" and Bcp47 "en-US" give "English (en-US)".
                                languageListArray[i] = languagesJsonArray.getJSONObject(i).getString("Name")
                                        + " (" + languagesJsonArray.getJSONObject(i).getString("Bcp47") + ")";
                            }
                            generateTableLayout(languageListArray, mLanguageListTableLayout, false);

                        } catch (Exception e) {
                            Timber.e(new RuntimeException(e), "languagesJson Error");
                        }

                        //Only Deliver to Selected Language
                        boolean onlyDeliverToSelectedLanguage = campaignOptionsJson.getBoolean("ForceLanguage");

                        // ForceLanguage drives the same green/on and red/off pattern that the
                        // later boolean options use.
                        if (onlyDeliverToSelectedLanguage) {
                            colorBackground(mOnlyDeliverToSelectLanguageTextView, greenColor);
                            mOnlyDeliverToSelectLanguageTextView.setText(onValue);
                        } else {
                            colorBackground(mOnlyDeliverToSelectLanguageTextView, redColor);
                            mOnlyDeliverToSelectLanguageTextView.setText(offValue);
                        }

                        TextView notificationType = findViewById(R.id.notification_type_textValue);
                        String numberOfResponders = null;

                        // "0" means contact all; any other non-blank value means first to respond,
                        // and that value is kept for the responders row. A missing or blank value
                        // leaves the notification type text unchanged.
                        if (campaignOptionsJson.has("Responders") &&
                                !BlankAndNullCheck.isNullOrBlank(campaignOptionsJson.getString("Responders"))) {

                            if (!campaignOptionsJson.getString("Responders").equals("0")) {
                                numberOfResponders = campaignOptionsJson.getString("Responders");
                                notificationType.setText(getString(R.string.notification_type_first_to_respond));
                            } else {
                                notificationType.setText(getString(R.string.notification_type_contact_all));
                            }
                        }

                        // Confirmation Authentication
                        boolean confirmationAuthentication = campaignOptionsJson.getBoolean("Authenticate");

                        if (confirmationAuthentication) {
                            colorBackground(mConfirmationAuthenticationTextView, greenColor);
                            mConfirmationAuthenticationTextView.setText(onValue);
                        } else {
                            colorBackground(mConfirmationAuthenticationTextView, redColor);
                            mConfirmationAuthenticationTextView.setText(offValue);
                        }

                        // Priority Campaign.
                        boolean isCampaignPriority = campaignOptionsJson.getBoolean("Priority");

                        if (isCampaignPriority) {
                            colorBackground(mPriorityCampaignTextView, greenColor);
                            mPriorityCampaignTextView.setText(onValue);
                        } else {
                            colorBackground(mPriorityCampaignTextView, redColor);
                            mPriorityCampaignTextView.setText(offValue);
                        }

                        //Retry Period
                        String retryPeriod = campaignOptionsJson.getString("RetryPeriod");
                        // A blank retry period is shown as empty text.
                        if (BlankAndNullCheck.isNullOrBlank(retryPeriod))
                            retryPeriod = "";

                        mRetryPeriodTextView.setText(retryPeriod);

                        //Retry Attempts
                        String retryAttempts = campaignOptionsJson.getString("RetryAttempts");
                        mRetryAttemptsTextView.setText(retryAttempts);

                        //Device Order
                        if (campaignOptionsJson.getJSONArray("DeviceOrder") != null) {

                            // DeviceDepth is required here; if it is missing, the exception also
                            // skips the responders, backups and all later rows.
                            String deviceDepth = campaignOptionsJson.getString("DeviceDepth");
                            mDeviceDepthTextView.setText(deviceDepth);
                        }


                        // The responders row appears only when a non-zero Responders value was
                        // captured above; it is never hidden again.
                        if (!BlankAndNullCheck.isNullOrBlank(numberOfResponders)) {
                            mNumberOfRespondersTableRow.setVisibility(View.VISIBLE);
                            mNumberOfRespondersTextView.setText(numberOfResponders);

                        }

                        //Contact Backups
                        boolean contactBackups = campaignOptionsJson.getBoolean("ContactBackups");

                        if (contactBackups) {
                            colorBackground(mContactDesignatedBackupsTextView, greenColor);
                            mContactDesignatedBackupsTextView.setText(onValue);
                        } else {
                            colorBackground(mContactDesignatedBackupsTextView, redColor);
                            mContactDesignatedBackupsTextView.setText(offValue);
                        }

                        //Resource Depth
                        if (contactBackups) {
                            String resourceDepth = campaignOptionsJson.getString("ResourceDepth");

                            mResourceDepthRow.setVisibility(View.VISIBLE);
                            mResourceDepthTextView.setText(resourceDepth);
                        }

                        //Reply
                        boolean reply = campaignOptionsJson.getBoolean("Reply");

                        if (reply) {
                            colorBackground(mReplyTextView, greenColor);
                            mReplyTextView.setText(onValue);
                        } else {
                            colorBackground(mReplyTextView, redColor);
                            mReplyTextView.setText(offValue);
                        }

                        //Return to Menu
                        boolean returnToMenu = campaignOptionsJson.getBoolean("ReturnToMenu");

                        if (returnToMenu) {
                            colorBackground(mReturnToMenuTextView, greenColor);
                            mReturnToMenuTextView.setText(onValue);
                        } else {
                            colorBackground(mReturnToMenuTextView, redColor);
                            mReturnToMenuTextView.setText(offValue);
                        }

                        //Delivery Consolidation
                        boolean consolidate = campaignOptionsJson.getBoolean("Consolidate");

                        if (consolidate) {
                            colorBackground(mDeliveryConsolidationTextView, greenColor);
                            mDeliveryConsolidationTextView.setText(onValue);
                        } else {
                            colorBackground(mDeliveryConsolidationTextView, redColor);
                            mDeliveryConsolidationTextView.setText(offValue);
                        }

                        //Override Recipient Suspend
                        boolean overrideSuspend = campaignOptionsJson.getBoolean("OverrideSuspend");

                        if (overrideSuspend) {
                            colorBackground(mOverrideSuspendTextView, greenColor);
                            mOverrideSuspendTextView.setText(onValue);
                        } else {
                            colorBackground(mOverrideSuspendTextView, redColor);
                            mOverrideSuspendTextView.setText(offValue);
                        }

                        //Move to History After
                        String messageExpiry = campaignOptionsJson.getString("MessageExpiry");
                        if (BlankAndNullCheck.isNullOrBlank(messageExpiry))
                            messageExpiry = "";

                        // Unit names in singular or plural, lower or capitalised, map to localised
                        // labels; any other unit is shown as received. Example: "30" and "days"
                        // give the format filled with "30" and the days label.
                        String messageExpiryUnit = campaignOptionsJson.getString("MessageExpiryUnit");
                        if (BlankAndNullCheck.isNullOrBlank(messageExpiryUnit)) {
                            messageExpiryUnit = "";
                        } else
                        {
                            switch (messageExpiryUnit) {
                                case "Years":
                                case "years":
                                case "Year":
                                case "year":
                                    messageExpiryUnit = getString(R.string.years_label_text);
                                    break;
                                case "Months":
                                case "months":
                                case "Month":
                                case "month":
                                    messageExpiryUnit = getString(R.string.months_label_text);
                                    break;
                                case "Weeks":
                                case "weeks":
                                case "Week":
                                case "week":
                                    messageExpiryUnit = getString(R.string.weeks_label_text);
                                    break;
                                case "Days":
                                case "days":
                                case "Day":
                                case "day":
                                    messageExpiryUnit = getString(R.string.days_text_label_text);
                                    break;
                                case "Hours":
                                case "hours":
                                case "Hour":
                                case "hour":
                                    messageExpiryUnit = getString(R.string.hours_label_text);
                                    break;
                                default:
                                    break;
                            }
                        }

                        mMoveToHistoryTimeTextView.setText(String.format(getString(R.string.move_to_history_details),
                                messageExpiry, messageExpiryUnit));

                        String campaignCycles = campaignOptionsJson.getString("CampaignCycles");
                        mCampaignCyclesTextView.setText(campaignCycles);

                        // "3" shows the minutes-between-cycles row, while "1", "0", a blank or a
                        // non-numeric value leaves it as it was.
                        int maximumCampaignCycles = campaignOptionsJson.optInt("CampaignCycles");

                        if (maximumCampaignCycles > 1) {
                            // MinutesBetweenCycles is required only when there is more than one
                            // cycle; a blank value still shows the row, with empty text.
                            String minutesBetweenCampaignCycles = campaignOptionsJson.getString("MinutesBetweenCycles");
                            if (BlankAndNullCheck.isNullOrBlank(minutesBetweenCampaignCycles)) {
                                minutesBetweenCampaignCycles = "";
                            }
                            mMinutesBetweenCampaignCyclesTableRow.setVisibility(View.VISIBLE);
                            mMinutesBetweenCampaignCyclesTextView.setText(minutesBetweenCampaignCycles);
                        }

                        boolean isCampaignDurationEnabled;
                        // A blank StopDispatching turns campaign duration off and leaves the time
                        // view hidden; otherwise the duration and its unit, which is not
                        // localised, are formatted and shown.
                        String campaignDuration = campaignOptionsJson.getString("StopDispatching");

                        if (BlankAndNullCheck.isNullOrBlank(campaignDuration)) {
                            isCampaignDurationEnabled = false;
                        } else {

                            isCampaignDurationEnabled = true;
                            if (BlankAndNullCheck.isNullOrBlank(campaignDuration)) {
                                campaignDuration = "";
                            }
                            String campaignDurationUnit = campaignOptionsJson.getString("StopDispatchingUnit");

                            if (BlankAndNullCheck.isNullOrBlank(campaignDurationUnit)) {
                                campaignDurationUnit = "";
                            }

                            // Example: StopDispatching "2" with unit "Hours" fills the duration
                            // format with "2" and "Hours".
                            mCampaignDurationTimeTextView.setText(String.format(getString(R.string.campaign_duration_details),
                                    campaignDuration, campaignDurationUnit));
                            mCampaignDurationTimeTextView.setVisibility(View.VISIBLE);
                        }

                        //Campaign Duration
                        if (isCampaignDurationEnabled) {
                            colorBackground(mCampaignDurationTextView, greenColor);
                            mCampaignDurationTextView.setText(onValue);
                        } else {
                            colorBackground(mCampaignDurationTextView, redColor);
                            mCampaignDurationTextView.setText(offValue);
                        }

                    } catch (JSONException e) {
                        Timber.e(new RuntimeException(e), "Advanced Options Error");
                    }
                }

                // The same progress dialog is reused, now with a message naming the template being
                // sent.
                if (extras.containsKey("com.fenrelia.ermsmessenger.template_send_started")) {
                    mDownloadDataProgressDialog.setMessage(String.format(getString(R.string.send_template_started),
                            mTemplateName));
                    mDownloadDataProgressDialog.show();
                }

                if (extras.containsKey("com.fenrelia.ermsmessenger.template_send_completed")) {
                    if (mDownloadDataProgressDialog != null)
                        mDownloadDataProgressDialog.hide();

                    // On success the alert receives an intent to the template list screen.
                    Intent goToTemplateListActivity = new Intent(DeliverySettings.this, TemplateList.class);

                    showFragmentAlert(Common.KEY_SENDER_IS_UPLOAD_SUCCESSFUL_WITH_INTENT, String.format(
                            getResources().getString(R.string.send_template_success_with_intent), mTemplateName),
                            getString(R.string.action_yes),
                            getResources().getString(R.string.action_close), null,
                            goToTemplateListActivity, mTemplateId);
                }

                // Send permission is handled only when both the flag and the trigger tag are
                // present; the tag tells which earlier call the result belongs to.
                if (extras.containsKey("com.fenrelia.ermsmessenger.can_send_message") &&
                        extras.containsKey("com.fenrelia.ermsmessenger.who_is_the_trigger")) {

                    boolean isSendable = extras.getBoolean("com.fenrelia.ermsmessenger.can_send_message");
                    String whoTriggered = extras.getString("com.fenrelia.ermsmessenger.who_is_the_trigger");

                    if (whoTriggered != null) {
                        if (whoTriggered.equals("com.fenrelia.ermsmessenger.other_triggered_home_activity")) {

                            // With permission, the dialog stays up while the stored stakeholder
                            // JSON is parsed and the device map is built, which in turn requests
                            // the count and template.
                            if (isSendable) {
                                if (mDownloadDataProgressDialog != null) {
                                    mDownloadDataProgressDialog.show();
                                }

                                try {
                                    // A parse failure is logged and skips generateDeviceMap, so no
                                    // recipient count or template download is requested.
                                    stakeHolderJsonArray = new JSONArray(mPreferences.getString(
                                            "com.fenrelia.ermsmessenger.acknowledge_device_order_details_json", ""));

                                    generateDeviceMap();
                                } catch (JSONException e) {
                                    Timber.e(new RuntimeException(e), "Stakeholder Map Error");
                                }

                            } else {

                                // Without permission, the alert offers only a close button and
                                // carries an intent to the home screen.
                                if (mDownloadDataProgressDialog != null) {
                                    mDownloadDataProgressDialog.hide();
                                }

                                Intent goToHomeActivity = new Intent(DeliverySettings.this, Home.class);
                                showFragmentAlert(Common.KEY_SENDER_IS_VALIDATION_FAILED,
                                        getResources().getString(R.string.template_send_not_allowed),
                                        null,
                                        getString(R.string.action_close), null, goToHomeActivity, "");
                            }

                        } else if (whoTriggered.equals("com.fenrelia.ermsmessenger.other_triggered_upload")) {

                            // For an upload-tagged result with permission, the template upload
                            // starts at once; the dialog's send messages come from the later
                            // started and completed broadcasts.
                            if (isSendable) {
                                jsonDownloader.uploadTemplate(mTemplateId);

                            } else {

                                if (mDownloadDataProgressDialog != null) {
                                    mDownloadDataProgressDialog.hide();
                                }

                                Intent goToHomeActivity = new Intent(DeliverySettings.this, Home.class);
                                showFragmentAlert(Common.KEY_SENDER_IS_VALIDATION_FAILED,
                                        getResources().getString(R.string.template_send_not_allowed),
                                        null,
                                        getString(R.string.action_close), null, goToHomeActivity, "");
                            }

                        }
                    }
                }

                // A failed send only hides the dialog; no alert is shown for it here.
                if (extras.containsKey("com.fenrelia.ermsmessenger.template_send_failed")) {
                    if (mDownloadDataProgressDialog != null) {
                        mDownloadDataProgressDialog.hide();
                    }
                }
            }
        }
    };
}
