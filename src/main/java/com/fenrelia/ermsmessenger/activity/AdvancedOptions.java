/*
 * Shows a read-only summary of one message template's campaign options and lets the user start
 * sending it. onCreate reads the template name and id from shared preferences and takes the
 * original and modified HTML message lists from the intent or saved state. It then shows a
 * progress dialog, binds the views in generateAllViews and calls downloadOrganizationInfo with a
 * trigger key. Everything after that is driven by mMessageReceiver, which is registered only
 * between onResume and onPause and fills the screen from the extras of local broadcasts on the
 * basic_intent action. The send action, back and home all hand both message lists on unchanged, so
 * this screen carries them through without editing them.
 */
package com.fenrelia.ermsmessenger.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.utility.AlertGenerator;
import com.fenrelia.ermsmessenger.utility.BlankAndNullCheck;
import com.fenrelia.ermsmessenger.utility.CheckBoxFormatter;
import com.fenrelia.ermsmessenger.utility.Common;
import com.fenrelia.ermsmessenger.utility.TimberDebugger;
import com.lordenex.JsonDownloader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The activity keeps no option values of its own: every check state and text shown comes from the
 * last broadcast the receiver handled.
 */
public class AdvancedOptions extends AppCompatActivity {

    /**
     * Each of these checkboxes gets setCheckBoxColor with false and a checked state copied from
     * one boolean in the campaign options JSON.
     */
    private CheckBox mConfirmationAuthenticationCheckBox, mPriorityCampaignCheckBox, mContactDesignatedBackupsCheckBox,
            mReplyCheckBox, mReturnToMenuCheckBox, mDeliveryConsolidationCheckBox, mOverrideSuspendCheckBox,
            mCampaignDurationCheckBox, mOnlyDeliverToSelectLanguageCheckBox;
    private TextView mRetryPeriodTextView, mRetryAttemptsTextView, mDeviceDepthTextView, mNumberOfRespondersTextView,
            mMinutesBetweenCampaignCyclesTextView, mResourceDepthTextView, mMoveToHistoryTimeTextView, mMoveToHistoryTypeTextView,
            mCampaignDurationTypeTextView, mCampaignDurationTimeTextView, mCampaignCyclesTextView, mNumberOfRecipientsTextView,
            mNumberOfLanguagesTextView, mLanguageHeaderTextView;
    /**
     * These rows are made visible only when the options call for it: a responders value other than
     * "0", contact backups on, or more than one cycle. Nothing in this class hides them again.
     */
    private TableRow mMinutesBetweenCampaignCyclesTableRow, mNumberOfRespondersTableRow, mResourceDepthRow;

    /**
     * The original list is the template as stored and the modified list has its variables
     * replaced. Both are passed on to DeliverySettings and back to the template screens as they
     * arrived.
     */
    private ArrayList<String> mHtmlMessageList, mHtmlMessageListOriginal;
    /**
     * These are static, so they belong to the class rather than to one activity instance. Each
     * onCreate overwrites them from shared preferences, and an empty string is used when a key is
     * missing.
     */
    private static String mTemplateId, mTemplateName;
    private ScrollView mScrollView;
    private TableLayout mLanguageListTableLayout;

    /**
     * This one dialog is reused for loading, send-started and send-checking phases. The receiver
     * hides it between phases so it can be shown again with a new message, while onPause dismisses
     * it.
     */
    private ProgressDialog mDownloadDataProgressDialog;

    /**
     * Created in onCreate and shared by the receiver, which issues the follow-up requests, and by
     * goToTemplateDetailsActivity, which cancels pending work before leaving.
     */
    private JsonDownloader jsonDownloader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_options_table);

        // The dialog is shown at once, before any data arrives, and stays up until a campaign
        // options, failure or completion broadcast hides it.
        mDownloadDataProgressDialog = new ProgressDialog(this);
        if (mDownloadDataProgressDialog.getWindow() != null) {
            mDownloadDataProgressDialog.getWindow().setGravity(Gravity.CENTER);
        }
        mDownloadDataProgressDialog.setMessage(getString(R.string.checking));
        mDownloadDataProgressDialog.show();

        // Get template data from shared preferences
        SharedPreferences preferences = getSharedPreferences("com.fenrelia.ermsmobile.pref", Context.MODE_PRIVATE);
        // The name is only used in alert and progress texts; the id is used for the title, the
        // requests and navigation.
        mTemplateName = preferences.getString("com.fenrelia.ermsmessenger.template_name", "");
        mTemplateId = preferences.getString("com.fenrelia.ermsmessenger.template_id", "");


        // The fields are new at this point, so these checks always create empty lists. Intent
        // extras or saved state may replace them below.
        if (mHtmlMessageList == null) {
            mHtmlMessageList = new ArrayList<>();
        }
        if (mHtmlMessageListOriginal == null) {
            mHtmlMessageListOriginal = new ArrayList<>();
        }

        final Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Only the original key is checked. If the modified key is absent, getStringArrayList
            // returns null and mHtmlMessageList becomes null.
            if (extras.containsKey("com.fenrelia.ermsmessenger.original.html_message")) {
                mHtmlMessageListOriginal = extras.getStringArrayList("com.fenrelia.ermsmessenger.original.html_message");
                // modified template with variables replaced
                mHtmlMessageList = extras.getStringArrayList("com.fenrelia.ermsmessenger.modified.html_message");
            }
        }

        // This runs after the intent extras are read, so after a recreation the saved lists take
        // precedence over the intent.
        if (savedInstanceState != null) {
            mHtmlMessageListOriginal = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.original.html_message");
            mHtmlMessageList = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.modified.html_message");
        }

        // The same progress dialog is handed to the downloader. The trigger key passed below is
        // the one the receiver later compares against who_is_the_trigger to choose the follow-up
        // requests.
        jsonDownloader = new JsonDownloader(this, null, mDownloadDataProgressDialog);
        // Get organization information
        jsonDownloader.downloadOrganizationInfo("com.fenrelia.ermsmessenger.other_triggered_home_activity");

        // A tree is planted only when none exists, so recreating the activity does not add a
        // second tree and duplicate each log line.
        if (Timber.treeCount() == 0) Timber.plant(new TimberDebugger());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_device_list);
            // setDisplayOptions replaces the whole option set, so the up arrow, home and the
            // custom view are the only ones enabled.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.show();
            // The title TextView belongs to the custom action bar layout set just above. It is
            // found through the activity's view tree and formatted with the template id.
            TextView actionBarTitle = findViewById(R.id.device_listview_title);
            if (actionBarTitle != null) {
                actionBarTitle.setText(String.format(getString(R.string.title_activity_advanced_options_list), mTemplateId));
            }
        }

        // Runs in onCreate, before onResume registers the receiver, so every field the receiver
        // writes is already bound when the first broadcast arrives.
        generateAllViews();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_with_send_action, menu);

        // The title is set from R.string.action_send, whatever the menu resource declares.
        menu.findItem(R.id.action_send).setTitle(R.string.action_send);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and send are handled here; any other item falls through to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                goToTemplateDetailsActivity();
                return true;
            case R.id.action_send:
                // Ask for confirmation before sending the template
                Intent intent = new Intent(this, DeliverySettings.class);
                intent.putExtra("com.fenrelia.ermsmessenger.original.html_message", mHtmlMessageListOriginal);
                intent.putExtra("com.fenrelia.ermsmessenger.modified.html_message", mHtmlMessageList);
                // The DeliverySettings intent is not started here. It goes to the alert with three
                // buttons (yes, cancel, review), together with the template id.
                showFragmentAlert(Common.KEY_SENDER_IS_REVIEW_3_OPTIONS, String.format(getString(R.string.send_template_question), mTemplateName, mTemplateId), getString(R.string.action_yes), getString(R.string.action_cancel), getString(R.string.action_review), intent, mTemplateId);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The default finish is bypassed, so back takes the same path as the home button: pending
     * downloader work is cancelled and the parent screen is started explicitly.
     */
    @Override
    public void onBackPressed() {
        goToTemplateDetailsActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Broadcasts sent while the activity is paused are not delivered to it, because the
        // receiver is removed here.
        mDownloadDataProgressDialog.dismiss();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here pairs with the unregister in onPause, so the receiver only updates
        // views while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver((mMessageReceiver), new IntentFilter("com.fenrelia.ermsmessenger.basic_intent"));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save original and modified templates
        savedInstanceState.putStringArrayList("com.fenrelia.ermsmessenger.original.html_message", mHtmlMessageListOriginal);
        // Both lists are saved under the same keys onCreate reads, so a recreated activity
        // restores them ahead of the intent extras.
        savedInstanceState.putStringArrayList("com.fenrelia.ermsmessenger.modified.html_message", mHtmlMessageList);
    }

    /**
     * Every extra key is checked on its own and in this order, so one broadcast may carry several
     * keys and trigger several of the blocks below.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("com.fenrelia.ermsmessenger.number_of_recipients")) {
                    // The count arrives as a string and is shown unchanged.
                    mNumberOfRecipientsTextView.setText(extras.getString("com.fenrelia.ermsmessenger.number_of_recipients"));
                }
                if (extras.containsKey("com.fenrelia.ermsmessenger.org_info_language_count")) {
                    // Organization information from Broadcast-sender activity
                    int numberOfLanguages = extras.getInt("com.fenrelia.ermsmessenger.org_info_language_count");
                    // The language row is shown only for two or more languages. With 0 or 1 it
                    // keeps whatever visibility the layout gives it.
                    if (numberOfLanguages > 1) {
                        TableRow onlyDeliverToSelectLanguageRow = findViewById(R.id.only_deliver_to_select_language_row);
                        if (onlyDeliverToSelectLanguageRow != null) {
                            onlyDeliverToSelectLanguageRow.setVisibility(View.VISIBLE);
                        }
                    }

                }
                // Fill the views with the campaign options
                if (extras.containsKey("com.fenrelia.ermsmessenger.acknowledge_campaign_options_json")) {
                    CheckBoxFormatter checkBoxFormatter = new CheckBoxFormatter();
                    // The dialog is hidden and the content shown before parsing, so the screen
                    // appears even when parsing fails partway.
                    mDownloadDataProgressDialog.hide();
                    mScrollView.setVisibility(View.VISIBLE);
                    try {
                        // A JSONException from any required key jumps to the catch at the end.
                        // Values set before the failing key stay on screen and all later ones stay
                        // empty; for example, a missing "Priority" leaves the retry, cycle and
                        // duration fields blank.
                        JSONObject jsonObject = new JSONObject(extras.getString("com.fenrelia.ermsmessenger.acknowledge_campaign_options_json"));

                        JSONArray languagesArray = jsonObject.getJSONArray("Languages");

                        int count = languagesArray.length();

                        mNumberOfLanguagesTextView.setText(String.valueOf(count));

                        // The quantity string picks the singular or plural header from the
                        // language count, for example the form for one when the array has a single
                        // entry.
                        String languageHeader = getResources().getQuantityString(R.plurals.language_header, count);

                        mLanguageHeaderTextView.setText(languageHeader);

                        // Each entry becomes "Name (Bcp47)", so an object with Name "English" and
                        // Bcp47 "en-US" is listed as "English (en-US)".
                        String[] languageListArray = new String[count];
                        // This inner catch takes any exception from the language entries. A bad
                        // entry skips the whole table but lets the remaining options still be
                        // parsed.
                        try {
                            for (int i = 0; i < languagesArray.length(); i++) {
                                languageListArray[i] = languagesArray.getJSONObject(i).getString("Name") + " (" + languagesArray.getJSONObject(i).getString("Bcp47") + ")";
                            }

                            generateTableLayout(languageListArray, mLanguageListTableLayout);

                        } catch (Exception e) {
                            Timber.e(new RuntimeException(e), "languagesJson Error");
                        }

                        boolean forceLanguage = jsonObject.getBoolean("ForceLanguage");
                        checkBoxFormatter.setCheckBoxColor(AdvancedOptions.this, mOnlyDeliverToSelectLanguageCheckBox, false);
                        mOnlyDeliverToSelectLanguageCheckBox.setChecked(forceLanguage);

                        // Notification Strategy
                        TextView notificationTypeTextView = findViewById(R.id.notification_type_textValue);
                        // Stays null unless "Responders" is present and not blank. "0" sets the
                        // contact-all text and leaves the responders row hidden, while a value
                        // such as "2" sets first-to-respond and later shows 2 in that row. A
                        // missing or blank value changes neither view.
                        String numberOfResponders = null;
                        if (jsonObject.has("Responders")) {
                            if (!BlankAndNullCheck.isNullOrBlank(jsonObject.getString("Responders"))) {
                                if (!jsonObject.getString("Responders").equals("0")) {
                                    numberOfResponders = jsonObject.getString("Responders");
                                    notificationTypeTextView.setText(getString(R.string.notification_type_first_to_respond));
                                } else {
                                    notificationTypeTextView.setText(getString(R.string.notification_type_contact_all));
                                }
                            }
                        }
                        boolean authenticate = jsonObject.getBoolean("Authenticate");
                        checkBoxFormatter.setCheckBoxColor(AdvancedOptions.this, mConfirmationAuthenticationCheckBox, false);
                        mConfirmationAuthenticationCheckBox.setChecked(authenticate);

                        boolean priority = jsonObject.getBoolean("Priority");
                        checkBoxFormatter.setCheckBoxColor(AdvancedOptions.this, mPriorityCampaignCheckBox, false);
                        mPriorityCampaignCheckBox.setChecked(priority);

                        // Values that BlankAndNullCheck reports as null or blank are shown as
                        // empty text. A missing key still throws and ends parsing.
                        String retryPeriod = jsonObject.getString("RetryPeriod");
                        if (BlankAndNullCheck.isNullOrBlank(retryPeriod)) {
                            retryPeriod = "";
                        }
                        mRetryPeriodTextView.setText(retryPeriod);

                        // Unlike the retry period, the attempts value is shown as received, with
                        // no blank check.
                        String retryAttempts = jsonObject.getString("RetryAttempts");
                        mRetryAttemptsTextView.setText(retryAttempts);

                        // DeviceDepth is read only when DeviceOrder is a JSON array. If
                        // DeviceOrder is an array but DeviceDepth is missing, parsing stops here.
                        if (jsonObject.optJSONArray("DeviceOrder") != null) {
                            String deviceDepth = jsonObject.getString("DeviceDepth");
                            mDeviceDepthTextView.setText(deviceDepth);
                        }
                        // This is the value kept above only for a non-blank responders count other
                        // than "0".
                        if (!BlankAndNullCheck.isNullOrBlank(numberOfResponders)) {
                            mNumberOfRespondersTableRow.setVisibility(View.VISIBLE);
                            mNumberOfRespondersTextView.setText(numberOfResponders);
                        }

                        boolean contactBackups = jsonObject.getBoolean("ContactBackups");
                        checkBoxFormatter.setCheckBoxColor(AdvancedOptions.this, mContactDesignatedBackupsCheckBox, false);
                        mContactDesignatedBackupsCheckBox.setChecked(contactBackups);
                        // ResourceDepth is required only when contact backups is on. When it is
                        // off the key is never read and the row is not shown.
                        if (contactBackups) {
                            mResourceDepthRow.setVisibility(View.VISIBLE);
                            String resourceDepth = jsonObject.getString("ResourceDepth");
                            mResourceDepthTextView.setText(resourceDepth);
                        }
                        boolean reply = jsonObject.getBoolean("Reply");
                        checkBoxFormatter.setCheckBoxColor(AdvancedOptions.this, mReplyCheckBox, false);
                        mReplyCheckBox.setChecked(reply);

                        boolean returnToMenu = jsonObject.getBoolean("ReturnToMenu");
                        checkBoxFormatter.setCheckBoxColor(AdvancedOptions.this, mReturnToMenuCheckBox, false);
                        mReturnToMenuCheckBox.setChecked(returnToMenu);

                        boolean consolidation = jsonObject.getBoolean("Consolidate");
                        checkBoxFormatter.setCheckBoxColor(AdvancedOptions.this, mDeliveryConsolidationCheckBox, false);
                        mDeliveryConsolidationCheckBox.setChecked(consolidation);

                        boolean overrideSuspend = jsonObject.getBoolean("OverrideSuspend");
                        checkBoxFormatter.setCheckBoxColor(AdvancedOptions.this, mOverrideSuspendCheckBox, false);
                        mOverrideSuspendCheckBox.setChecked(overrideSuspend);

                        // A blank expiry is shown as empty text; a missing key ends parsing.
                        String messageExpiry = jsonObject.getString("MessageExpiry");
                        if (BlankAndNullCheck.isNullOrBlank(messageExpiry)) {
                            messageExpiry = "";
                        }
                        mMoveToHistoryTimeTextView.setText(messageExpiry);

                        // Move to history options
                        String messageExpiryUnit = jsonObject.getString("MessageExpiryUnit");
                        if (BlankAndNullCheck.isNullOrBlank(messageExpiryUnit)) {
                            messageExpiryUnit = "";
                        } else {
                            // Singular or plural units, in lowercase or capitalized, map to the
                            // same localized label, so "Day" and "days" both become the days
                            // label. An unlisted value such as "Minutes" or "HOURS" is shown
                            // exactly as received.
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
                            }
                        }
                        mMoveToHistoryTypeTextView.setText(messageExpiryUnit);

                        // Campaign cycles options
                        String numberOfCycles = jsonObject.getString("CampaignCycles");
                        // The cycle count is shown as received, even when it is not a number.
                        mCampaignCyclesTextView.setText(numberOfCycles);

                        // The wait row appears only for more than one cycle: "3" shows it, while "1",
                        // a blank or a non-numeric value leaves it hidden.
                        if (jsonObject.optInt("CampaignCycles") > 1) {
                            // MinutesBetweenCycles is required only on this path. With one cycle
                            // the key may be absent without breaking parsing.
                            String wait = jsonObject.getString("MinutesBetweenCycles");
                            if (BlankAndNullCheck.isNullOrBlank(wait)) {
                                wait = "";
                            }
                            mMinutesBetweenCampaignCyclesTableRow.setVisibility(View.VISIBLE);
                            mMinutesBetweenCampaignCyclesTextView.setText(wait);
                        }

                        // The duration checkbox is checked only when "StopDispatching" is not
                        // blank. For example, "30" with unit "Minutes" checks it and shows "30"
                        // and "Minutes"; the unit is shown raw, unlike the expiry unit above.
                        boolean stopDispatching = false;
                        String campaignStopDispatchingTime = jsonObject.getString("StopDispatching");

                        if (BlankAndNullCheck.isNullOrBlank(campaignStopDispatchingTime)) {
                            campaignStopDispatchingTime = "";
                        } else {
                            stopDispatching = true;
                            mCampaignDurationTimeTextView.setText(campaignStopDispatchingTime);
                            mCampaignDurationTimeTextView.setVisibility(View.VISIBLE);

                            String stopDispatchingUnit = jsonObject.getString("StopDispatchingUnit");

                            if (BlankAndNullCheck.isNullOrBlank(stopDispatchingUnit)) {
                                stopDispatchingUnit = "";
                            }

                            mCampaignDurationTypeTextView.setVisibility(View.VISIBLE);
                            mCampaignDurationTypeTextView.setText(stopDispatchingUnit);
                        }

                        mCampaignDurationCheckBox.setChecked(stopDispatching); // stop dispatching and stop dispatching unit
                        checkBoxFormatter.setCheckBoxColor(AdvancedOptions.this, mCampaignDurationCheckBox, false);

                    } catch (JSONException e) {
                        // The exception is wrapped before logging; the views filled before the
                        // failure stay as they are.
                        Timber.e(new RuntimeException(e), "Advanced Options Error");
                    }
                }

                if (extras.containsKey("com.fenrelia.ermsmessenger.template_send_started")) {
                    // The same dialog is reused with the send-started message containing the
                    // template name.
                    mDownloadDataProgressDialog.setMessage(String.format(getString(R.string.send_template_started), mTemplateName));
                    mDownloadDataProgressDialog.show();
                }

                // Show successful send alert
                if (extras.containsKey("com.fenrelia.ermsmessenger.template_send_completed")) {
                    // A completed send hides the dialog and raises a success alert that carries an
                    // intent to TemplateList together with the template id.
                    if (mDownloadDataProgressDialog != null) {
                        mDownloadDataProgressDialog.hide();
                    }

                    Intent goToTemplateListActivity = new Intent(AdvancedOptions.this, TemplateList.class);

                    showFragmentAlert(Common.KEY_SENDER_IS_UPLOAD_SUCCESSFUL_WITH_INTENT, String.format(getResources().getString(R.string.send_template_success_with_intent), mTemplateName), getString(R.string.action_yes), getResources().getString(R.string.action_close), null, goToTemplateListActivity, mTemplateId);

                }

                // Both keys must be present. The trigger decides the follow-up: for the
                // home-activity key passed in onCreate, an allowed result shows the dialog and
                // requests the recipient count and the single template. For the upload key, an
                // allowed result uploads the template. A disallowed result on either path hides
                // the dialog and shows a validation alert that leads to Home. Any other trigger
                // value does nothing.
                if (extras.containsKey("com.fenrelia.ermsmessenger.can_send_message") && extras.containsKey("com.fenrelia.ermsmessenger.who_is_the_trigger")) {
                    boolean canSendMessage = extras.getBoolean("com.fenrelia.ermsmessenger.can_send_message");
                    String whoIsTheTrigger = extras.getString("com.fenrelia.ermsmessenger.who_is_the_trigger");
                    if (whoIsTheTrigger != null) {
                        if (whoIsTheTrigger.equals("com.fenrelia.ermsmessenger.other_triggered_home_activity")) {
                            if (canSendMessage) {
                                if (mDownloadDataProgressDialog != null) {
                                    mDownloadDataProgressDialog.show();
                                }
                                jsonDownloader.downloadRecipientCount(mTemplateId);
                                jsonDownloader.downloadSingleTemplate(mTemplateId);
                            } else {
                                if (mDownloadDataProgressDialog != null) {
                                    mDownloadDataProgressDialog.hide();
                                }
                                Intent goToHomeActivity = new Intent(AdvancedOptions.this, Home.class);
                                showFragmentAlert(Common.KEY_SENDER_IS_VALIDATION_FAILED, getResources().getString(R.string.template_send_not_allowed), null, getString(R.string.action_close), null, goToHomeActivity, "");
                            }
                        } else if (whoIsTheTrigger.equals("com.fenrelia.ermsmessenger.other_triggered_upload")) {
                            if (canSendMessage) {
                                jsonDownloader.uploadTemplate(mTemplateId);
                            } else {
                                if (mDownloadDataProgressDialog != null) {
                                    mDownloadDataProgressDialog.hide();
                                }
                                Intent goToHomeActivity = new Intent(AdvancedOptions.this, Home.class);
                                showFragmentAlert(Common.KEY_SENDER_IS_VALIDATION_FAILED, getResources().getString(R.string.template_send_not_allowed), null, getString(R.string.action_close), null, goToHomeActivity, "");
                            }
                        }
                    }
                }

                // A failed send only hides the dialog; no alert is raised here.
                if (extras.containsKey("com.fenrelia.ermsmessenger.template_send_failed")) {
                    if (mDownloadDataProgressDialog != null) {
                        mDownloadDataProgressDialog.hide();
                    }
                }
            }
        }
    };


    /**
     * Binds every view field the receiver writes. A missing id in the layout leaves that field
     * null.
     */
    private void generateAllViews() {
        mScrollView = findViewById(R.id.scroll_view);

        // Authentication
        mConfirmationAuthenticationCheckBox = findViewById(R.id.confirmation_authentication_textValue);

        mPriorityCampaignCheckBox = findViewById(R.id.priority_campaign_checkbox);
        mRetryPeriodTextView = findViewById(R.id.retry_period_textValue);
        mRetryAttemptsTextView = findViewById(R.id.retry_attempts_textValue);
        mDeviceDepthTextView = findViewById(R.id.device_depth_textValue);
        mNumberOfRespondersTextView = findViewById(R.id.number_of_responders_textValue);
        mNumberOfRespondersTableRow = findViewById(R.id.number_of_responders_row);
        mContactDesignatedBackupsCheckBox = findViewById(R.id.contact_backups_checkbox);
        mResourceDepthRow = findViewById(R.id.resource_depth_row);
        mResourceDepthTextView = findViewById(R.id.resource_depth_textValue);
        mReplyCheckBox = findViewById(R.id.reply_checkbox);
        mReturnToMenuCheckBox = findViewById(R.id.return_to_menu_checkbox);
        mDeliveryConsolidationCheckBox = findViewById(R.id.delivery_consolidation_checkbox);
        mOverrideSuspendCheckBox = findViewById(R.id.override_suspend_checkbox);

        // Move to history
        mMoveToHistoryTimeTextView = findViewById(R.id.move_to_history_duration);
        mMoveToHistoryTypeTextView = findViewById(R.id.move_to_history_type);

        // Campaign Cycles
        mCampaignCyclesTextView = findViewById(R.id.campaign_cycles_textView);
        mMinutesBetweenCampaignCyclesTextView = findViewById(R.id.minutes_between_cycles_textView);
        mMinutesBetweenCampaignCyclesTableRow = findViewById(R.id.minutes_between_cycles_row);

        // Stop campaign
        mCampaignDurationCheckBox = findViewById(R.id.campaign_duration_checkbox);
        mCampaignDurationTimeTextView = findViewById(R.id.campaign_duration_time);
        mCampaignDurationTypeTextView = findViewById(R.id.campaign_duration_type);

        // Recipient list
        mNumberOfRecipientsTextView = findViewById(R.id.number_of_recipients_textValue);

        // Language options
        mOnlyDeliverToSelectLanguageCheckBox = findViewById(R.id.only_deliver_to_select_language_checkbox);

        mLanguageHeaderTextView = findViewById(R.id.language_header);

        mLanguageListTableLayout = findViewById(R.id.language_table);

        mNumberOfLanguagesTextView = findViewById(R.id.number_of_languages_textValue);

    }

    /**
     * Appends one row and its divider per entry to the table. Rows already in the table are not
     * removed. If tableLayout is null, the rows are built but never shown.
     */
    private void generateTableLayout(String[] keywordArray, TableLayout tableLayout) {

        // The same color is used for every divider line.
        int alternateColor = ContextCompat.getColor(this, R.color.very_light_gray);

        // These LayoutParams objects are reused for every row instead of being built per entry.
        TableRow.LayoutParams tableLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.MATCH_PARENT); // width, height

        // The weight of 4 sets how the text cell shares the row width.
        TableRow.LayoutParams tableRowTextParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.MATCH_PARENT, 4f);

        // Dividers are one pixel high and as wide as the row.
        TableRow.LayoutParams tableRowDividerParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1);

        // Each entry adds two table children, its text row and then a divider, so three languages
        // add six rows and an empty array adds none.
        for (int s = 0; s < keywordArray.length; s++) {

            TableRow keywordTableRow = new TableRow(this);
            keywordTableRow.setBackgroundColor(Color.TRANSPARENT);
            TextView keywordTableRowText = new TextView(this);

            generateTableRowTextView(keywordTableRowText, keywordArray, s);

            keywordTableRow.addView(keywordTableRowText, tableRowTextParams);

            TableRow keywordTableRowDivider = new TableRow(this);
            keywordTableRowDivider.setBackgroundColor(Color.TRANSPARENT);
            View divider = new View(this);
            divider.setBackgroundColor(alternateColor);
            keywordTableRowDivider.addView(divider, tableRowDividerParams);

            if (tableLayout != null) {
                tableLayout.addView(keywordTableRow, tableLayoutParams);
                tableLayout.addView(keywordTableRowDivider);
            }

        }
    }

    /**
     * Formats one cell from the entry at index s; the caller keeps s within the array bounds.
     */
    private void generateTableRowTextView(TextView keywordTableRowText, String[] stringArray, Integer s) {
        keywordTableRowText.setText(stringArray[s]); // set text
        keywordTableRowText.setTextColor(Color.BLACK); // set text color
        // getDimension already returns pixels, so the size is set in pixel units to avoid scaling
        // it a second time.
        keywordTableRowText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.recycler_text_size_medium));// set text size
        keywordTableRowText.setBackgroundColor(Color.TRANSPARENT);
        keywordTableRowText.setGravity(Gravity.START); // make text left-aligned
        keywordTableRowText.setEllipsize(TextUtils.TruncateAt.END);
        keywordTableRowText.setHorizontallyScrolling(false);
        keywordTableRowText.setSingleLine(false);
        // Text wraps onto up to three lines, and anything longer is cut with an ellipsis at the
        // end.
        keywordTableRowText.setMaxLines(3);
        keywordTableRowText.setPadding(0, 0, 40, 10); // set padding
    }

    /**
     * Pending downloader work is cancelled first so no request started from this screen runs on
     * after leaving it. The target depends on the isTwoPane resource: TemplateDetailsActivity on
     * single-pane layouts, TemplateList otherwise. It receives the template id and both message
     * lists.
     */
    private void goToTemplateDetailsActivity() {
        jsonDownloader.cancelJsonAction();
        boolean isTwoPane = getResources().getBoolean(R.bool.isTwoPaneMode);

        // go back to TemplateDetailsActivity, checks if application is in tablet mode or not
        Intent intent;
        if (!isTwoPane) {
            intent = new Intent(AdvancedOptions.this, TemplateDetailsActivity.class);
        } else {
            // goes to TemplateList as parent activity
            intent = new Intent(AdvancedOptions.this, TemplateList.class);
        }
        // template as argument
        intent.putExtra("com.fenrelia.ermsmessenger.template_id", mTemplateId);
        // Send original template
        intent.putExtra("com.fenrelia.ermsmessenger.original.html_message", mHtmlMessageListOriginal);
        // modified template with variables replaced
        intent.putExtra("com.fenrelia.ermsmessenger.modified.html_message", mHtmlMessageList);
        // With CLEAR_TOP, if the target already runs in the task, the activities above it are
        // closed and that instance receives the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Any fragment tagged "dialog" is removed in the same transaction that shows the new alert, so
     * a new alert replaces the earlier one. Callers pass null for buttons the alert should not
     * have, such as the positive button on validation failure.
     */
    private void showFragmentAlert(int source, String alertMessage, String alertPositiveButtonText, String alertNegativeButtonText, String alertNeutralButtonText, Intent intent, String templateId) {
        Fragment prevFragment = getSupportFragmentManager().findFragmentByTag("dialog");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (prevFragment != null) {
            ft.remove(prevFragment);
        }
        AlertGenerator alertGenerator = AlertGenerator.newInstance(source, alertMessage, alertPositiveButtonText, alertNegativeButtonText, alertNeutralButtonText, intent, templateId, AdvancedOptions.this);
        alertGenerator.show(ft, "dialog");
    }
}
