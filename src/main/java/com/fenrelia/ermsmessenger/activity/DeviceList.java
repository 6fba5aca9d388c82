/*
 * Shows the devices of one template that belong to the selected language, and opens a details
 * screen for the tapped device. onCreate reads the template, the selected language, the over-limit
 * flags and the map of edited devices from shared preferences. It then takes a set of parallel
 * per-device lists and acknowledge maps from the launching intent, and generateData filters and
 * labels them for the adapter. A tapped row copies its visible texts, plus every list and map,
 * into an intent for DeviceDetails. A local broadcast receiver, registered only between onResume
 * and onPause, reacts to send-permission and send-progress broadcasts by driving JsonDownloader
 * and showing alerts. One progress dialog, created in onCreate, is shared by the receiver, the
 * list builder and the downloader.
 */
package com.fenrelia.ermsmessenger.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zensarex.DeviceListCustomAdapter;
import com.zensarex.DeviceListCustomizedItem;
import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.data.JsonObjectConverter;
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

/*
Visual list of all the devices of a template for the selected language
*/


@SuppressWarnings({"FieldCanBeLocal", "deprecation"})
public class DeviceList extends AppCompatActivity {

    /*
     * Items shown in the list view (devices of the selected language with their message
     * versions and acknowledge questions)
     */
    private ArrayList<DeviceListCustomizedItem> mShownDeviceItems;

    // The device lists below are parallel: generateData reads entry i of each one for the same
    // device, so each list must hold at least as many entries as mDeviceNameList.
    private ArrayList<String> mDeviceAudioIdList;
    private ArrayList<String> mDeviceDetails;
    private ArrayList<String> mDeviceIdList;
    private ArrayList<String> mDeviceLanguageList;
    private ArrayList<String> mDeviceNameList;
    // Filled from a JSON array of booleans in shared preferences, and indexed by the same
    // full-list position as the device lists when each row is built.
    private ArrayList<Boolean> mOverLimitDevicesState;
    // Message texts per device, possibly edited; the original texts sit in the next list at the
    // same index.
    private ArrayList<String> mHtmlMessageList;
    private ArrayList<String> mHtmlMessageListOriginal;
    // Keys have the form selectedLanguage + "_" + full-list index, for example "en_3". The list
    // marks a device as edited only when a value exists for its key. The field stays null when no
    // map is stored in preferences.
    private Map<String, String> mDeviceModifiedMap;

    // One acknowledge question per device index, shown under each row and forwarded to
    // DeviceDetails.
    private ArrayList<String> mAcknowledgeQuestionList;
    // These four maps are only read from the intent, saved and forwarded to DeviceDetails; this
    // activity never inspects their entries.
    private HashMap<String, String> mResponseAffirmativeMap;
    private HashMap<String, String> mResponseNumberMap;
    private HashMap<String, String> mResponseTextMap;
    private HashMap<String, String> mResponseTextMapOriginal;
    // Row position of the last tapped item within the filtered, shown list.
    private int mCurrentPositionOfDevice;
    // Language codes and names are parallel, so the name for a code is found at the same index
    // during a row tap.
    private ArrayList<String> mLanguageCodeList;
    private ArrayList<String> mLanguageNameList;
    // Index of the tapped device in the full, unfiltered device lists. It differs from the row
    // position when the template has more than one language.
    private int mCurrentPositionOfDeviceInDevicesStateArrayList;

    // Converts stored JSON objects into maps
    private JsonObjectConverter mJsonObjectConverter;

    // Shared by onCreate, the broadcast receiver, createListView and JsonDownloader, which is
    // given this same dialog.
    private ProgressDialog mDownloadDataProgressDialog;

    private JsonDownloader jsonDownloader;

    // Static, so every instance of this activity shares the template id and name, and each
    // onCreate overwrites them from preferences.
    private static String mTemplateId;
    private static String mTemplateName;

    // Set in generateData to the number of language names, and passed to DeviceDetails as a
    // string.
    private int mLanguageCount;

    // Used both to filter the shown devices and to build keys into mDeviceModifiedMap.
    private String mSelectedLanguage;

    // These flags come from the launching intent and are only saved and forwarded; nothing in this
    // activity branches on them.
    private boolean isCallTransferEnabled;
    private boolean isConferenceEnabled;

    private boolean isDeliveryForSpecificLanguage;
    private boolean isAMultiPartSMS;

    // Handles broadcasts on the action registered in onResume. Each branch checks its own extra
    // key, so one broadcast can trigger more than one branch.
    @SuppressLint("NewApi")
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // A broadcast without extras does nothing.
            if (extras != null) {

                if (extras.containsKey("com.fenrelia.ermsmessenger.template_send_started")) {
                    // The start message is formatted with the static template name set in
                    // onCreate.
                    mDownloadDataProgressDialog.setMessage(String.format(DeviceList.this
                            .getString(R.string.send_template_started), mTemplateName));
                    mDownloadDataProgressDialog.show();
                }

                // When sending finishes, the dialog is hidden and an alert offers a way back to
                // TemplateList, carrying the template id.
                if (extras.containsKey("com.fenrelia.ermsmessenger.template_send_completed")) {
                    if (mDownloadDataProgressDialog != null) {
                        mDownloadDataProgressDialog.hide();
                    }

                    Intent goToTemplateListActivity = new Intent(DeviceList.this, TemplateList.class);
                    // This alert offers yes and close, with an intent back to TemplateList.
                    showFragmentAlert(Common.KEY_SENDER_IS_UPLOAD_SUCCESSFUL_WITH_INTENT, String.format(getResources().getString(R.string.send_template_success_with_intent), mTemplateName), getString(R.string.action_yes), getResources().getString(R.string.action_close), null, goToTemplateListActivity, mTemplateId);
                }

                // Both the permission flag and the sender tag must be present. The tag decides
                // whether the permission answer leads to a download or to an upload.
                if (extras.containsKey("com.fenrelia.ermsmessenger.can_send_message")
                        && extras.containsKey("com.fenrelia.ermsmessenger.who_is_the_trigger")) {

                    boolean isMessengerSendEnabled = extras.getBoolean("com.fenrelia.ermsmessenger.can_send_message");
                    String sender = extras.getString("com.fenrelia.ermsmessenger.who_is_the_trigger");

                    // Permission answer for a check made from the home flow: allowed means
                    // download this template; refused means an alert that returns to Home.
                    if (sender != null && sender.equals("com.fenrelia.ermsmessenger.other_triggered_home_activity")) {

                        if (isMessengerSendEnabled) {
                            // Download the template
                            if (mDownloadDataProgressDialog != null) {
                                mDownloadDataProgressDialog.show();
                            }
                            // Downloads the template whose id was read from preferences in
                            // onCreate; the downloader holds the shared progress dialog.
                            jsonDownloader.downloadSingleTemplate(mTemplateId);
                        } else {
                            if (mDownloadDataProgressDialog != null) {
                                mDownloadDataProgressDialog.hide();
                            }
                            // This alert has no positive or neutral button, and an empty template
                            // id.
                            Intent goToHomeActivity = new Intent(DeviceList.this, Home.class);
                            // This alert has only a close button.
                            showFragmentAlert(Common.KEY_SENDER_IS_VALIDATION_FAILED, getResources().getString(R.string.template_send_not_allowed), null, getString(R.string.action_close), null, goToHomeActivity, "");
                        }

                    // Sending was checked before an upload
                    } else if (sender != null && sender.equals("com.fenrelia.ermsmessenger.other_triggered_upload")) {

                        // Permission answer for a check made before an upload. Only the refused
                        // case hides the dialog; the allowed case leaves the dialog as it is and
                        // starts the upload.
                        if (isMessengerSendEnabled) {
                            // Upload the template
                            jsonDownloader.uploadTemplate(mTemplateId);
                        } else {
                            if (mDownloadDataProgressDialog != null) {
                                mDownloadDataProgressDialog.hide();
                            }
                            Intent goToHomeActivity = new Intent(DeviceList.this, Home.class);
                            showFragmentAlert(Common.KEY_SENDER_IS_VALIDATION_FAILED, getResources().getString(R.string.template_send_not_allowed), null, getString(R.string.action_close), null, goToHomeActivity, "");
                        }
                    }
                }
            }
        }
    };

    // Sets everything up in order: preferences state, the progress dialog and downloader, empty
    // default collections, and then the intent data, which replaces those defaults. Only when the
    // intent carries the device name list is the list built, and that step is what hides the
    // "checking" dialog. Without that extra, the dialog stays up and the list stays empty.
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list_view);

        // For debugging purposes
        if (Timber.treeCount() == 0) Timber.plant(new TimberDebugger());

        // JSON object converter (transform JSON into HashMap)
        if (this.mJsonObjectConverter == null) {
            this.mJsonObjectConverter = new JsonObjectConverter();
        }

        // Shared Preference file for storing user data
        final SharedPreferences sharedPreferences = getSharedPreferences("com.fenrelia.ermsmobile.pref", Context.MODE_PRIVATE);

        // Set Template name and ID
        mTemplateName = sharedPreferences.getString("com.fenrelia.ermsmessenger.template_name", "");
        // Both values default to an empty string when the preference is absent.
        mTemplateId = sharedPreferences.getString("com.fenrelia.ermsmessenger.template_id", "");

        // The originating language of the message
        this.mSelectedLanguage = sharedPreferences.getString("com.fenrelia.ermsmessenger.selected_language", "");

        TextView deviceLanguage = findViewById(R.id.device_language);
        deviceLanguage.setText(sharedPreferences.getString("com.fenrelia.ermsmessenger.device_details_header", ""));

        // Store which devices have message lengths over the limit
        this.mOverLimitDevicesState = new ArrayList<>();
        // Parse errors are only logged, which leaves mOverLimitDevicesState with whatever entries
        // were added before the failure.
        try {
            // Retrieve data from shared pref file by converting into a JSON array
            JSONArray jsonArray =
                    new JSONArray(sharedPreferences.getString("com.fenrelia.ermsmessenger.device_character_over_limit_state", ""));

            // The loop already skips an empty array, so this check only guards the same condition
            // twice.
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    this.mOverLimitDevicesState.add(jsonArray.getBoolean(i));
                }
            }
        } catch (JSONException e) {
            Timber.e(new RuntimeException(e), "mOverLimitDevicesState Error");
        }

        // Load the map of devices whose content was edited
        if (sharedPreferences.getString("com.fenrelia.ermsmessenger.device_content_edited_map", null) != null) {
            if (this.mDeviceModifiedMap == null) {
                this.mDeviceModifiedMap = new HashMap<>();
            }
            try {
                // Retrieve data from shared pref file by converting into a JSON
                JSONObject jsonObjectModifiedResponse =
                        new JSONObject(sharedPreferences.getString("com.fenrelia.ermsmessenger.device_content_edited_map", null));
                try {
                    // The map to hold the devices that were changed
                    this.mDeviceModifiedMap = this.mJsonObjectConverter.toMap(jsonObjectModifiedResponse);
                } catch (Exception e) {
                    Timber.e(new RuntimeException(e), "Device Modified Exception");
                }
            } catch (JSONException e) {
                Timber.e(new RuntimeException(e), "Device Modified JSON Exception");
            }
        }

        // Progress dialog to show when communicating with web site (notification when sending JSON)
        this.mDownloadDataProgressDialog = new ProgressDialog(this);
        // getWindow() can return null, hence the guard before centering the dialog.
        if (this.mDownloadDataProgressDialog.getWindow() != null) {
            this.mDownloadDataProgressDialog.getWindow().setGravity(Gravity.CENTER);
        }
        this.mDownloadDataProgressDialog.setMessage(getString(R.string.checking));
        this.mDownloadDataProgressDialog.show();

        // Initialize the JSON Download object
        this.jsonDownloader = new JsonDownloader(DeviceList.this, null, mDownloadDataProgressDialog);

        // These defaults give later code non-null collections when the intent has no device data.
        // When the intent does carry data, every one of them is overwritten below.
        if (this.mHtmlMessageList == null) {
            this.mHtmlMessageList = new ArrayList<>();
        }

        if (this.mHtmlMessageListOriginal == null) {
            this.mHtmlMessageListOriginal = new ArrayList<>();
        }

        if (this.mDeviceAudioIdList == null) {
            this.mDeviceAudioIdList = new ArrayList<>();
        }

        if (this.mDeviceNameList == null) {
            this.mDeviceNameList = new ArrayList<>();
        }

        if (this.mDeviceLanguageList == null) {
            this.mDeviceLanguageList = new ArrayList<>();
        }

        if (this.mDeviceIdList == null) {
            this.mDeviceIdList = new ArrayList<>();
        }

        if (this.mDeviceDetails == null) {
            this.mDeviceDetails = new ArrayList<>();
        }

        if (this.mLanguageCodeList == null) {
            this.mLanguageCodeList = new ArrayList<>();
        }

        if (this.mLanguageNameList == null) {
            this.mLanguageNameList = new ArrayList<>();
        }

        if (this.mAcknowledgeQuestionList == null) {
            this.mAcknowledgeQuestionList = new ArrayList<>();
        }

        if (this.mResponseNumberMap == null) {
            this.mResponseNumberMap = new HashMap<>();
        }

        if (this.mResponseTextMap == null) {
            this.mResponseTextMap = new HashMap<>();
        }

        if (this.mResponseTextMapOriginal == null) {
            this.mResponseTextMapOriginal = new HashMap<>();
        }

        if (this.mResponseAffirmativeMap == null) {
            this.mResponseAffirmativeMap = new HashMap<>();
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // The device name list is the gate: when it is present, all other lists, maps, flags and
        // positions are read on the assumption that the caller supplied them together.
        if (extras != null && extras.containsKey("com.fenrelia.ermsmessenger.device_name")) {
            this.mLanguageNameList = extras.getStringArrayList("com.fenrelia.ermsmessenger.language_name");
            this.mLanguageCodeList = extras.getStringArrayList("com.fenrelia.ermsmessenger.language_code");
            this.mDeviceAudioIdList = extras.getStringArrayList("com.fenrelia.ermsmessenger.media_audio_file_id");
            this.mDeviceNameList = extras.getStringArrayList("com.fenrelia.ermsmessenger.device_name");
            this.mDeviceLanguageList = extras.getStringArrayList("com.fenrelia.ermsmessenger.device_id_language");
            this.mDeviceIdList = extras.getStringArrayList("com.fenrelia.ermsmessenger.device_id_concatenated");
            this.mDeviceDetails = extras.getStringArrayList("com.fenrelia.ermsmessenger.device_details");
            this.mHtmlMessageListOriginal = extras.getStringArrayList("com.fenrelia.ermsmessenger.original.html_message");
            this.mHtmlMessageList = extras.getStringArrayList("com.fenrelia.ermsmessenger.modified.html_message");

            this.mAcknowledgeQuestionList = extras.getStringArrayList("com.fenrelia.ermsmessenger.acknowledge_question");

            // Unchecked casts. They succeed only if the caller stored HashMap instances under
            // these keys.
            this.mResponseAffirmativeMap = (HashMap<String, String>) extras.getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_affirmative");
            this.mResponseTextMap = (HashMap<String, String>) extras.getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_text");
            this.mResponseTextMapOriginal = (HashMap<String, String>) extras.getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_text_original");
            this.mResponseNumberMap = (HashMap<String, String>) extras.getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_number");

            // Bundle.getInt returns 0 when the key is absent, so a missing position defaults to
            // the first row.
            this.mCurrentPositionOfDevice = extras.getInt("com.fenrelia.ermsmessenger.device_name_position_in_array");

            this.isDeliveryForSpecificLanguage = extras.getBoolean("com.fenrelia.ermsmessenger.force_language");
            this.isConferenceEnabled = extras.getBoolean("com.fenrelia.ermsmessenger.conference");
            this.isCallTransferEnabled = extras.getBoolean("com.fenrelia.ermsmessenger.transfer_number");
            this.isAMultiPartSMS = extras.getBoolean("com.fenrelia.ermsmessenger.multi_part_sms");

            // Modified list position where selected device resides
            this.mCurrentPositionOfDeviceInDevicesStateArrayList = extras.getInt("com.fenrelia.ermsmessenger.device_name_position_in_list");

            // Must run after all lists are assigned, because generateData indexes them directly.
            createListView();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_device_list);
            // The custom action bar layout is shown together with the home/up arrow, which
            // onOptionsItemSelected handles as android.R.id.home.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);

            actionBar.show();

            TextView actionBarTitle = findViewById(R.id.device_listview_title);
            if (actionBarTitle != null) {
                // The title is looked up in the custom action bar view and formatted with the
                // template id, not the name.
                actionBarTitle.setText(String.format(getString(R.string.title_activity_device_list), mTemplateId));
            }
        }
    }

    // Unregistering here pairs with registration in onResume, so broadcasts are handled only while
    // this activity is in the foreground. The dialog is dismissed at the same time.
    @Override
    public void onPause() {
        super.onPause();
        mDownloadDataProgressDialog.dismiss();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only broadcasts sent through LocalBroadcastManager with this exact action reach
        // mMessageReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.fenrelia.ermsmessenger.basic_intent"));
    }

    // Stores the per-device lists, maps, flags and positions under the same keys onCreate reads
    // from the intent extras.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("com.fenrelia.ermsmessenger.media_audio_file_id", this.mDeviceAudioIdList);
        outState.putStringArrayList("com.fenrelia.ermsmessenger.device_name", this.mDeviceNameList);
        outState.putStringArrayList("com.fenrelia.ermsmessenger.device_id_language", this.mDeviceLanguageList);
        outState.putStringArrayList("com.fenrelia.ermsmessenger.device_id_concatenated", this.mDeviceIdList);
        outState.putStringArrayList("com.fenrelia.ermsmessenger.device_details", this.mDeviceDetails);
        outState.putStringArrayList("com.fenrelia.ermsmessenger.original.html_message", this.mHtmlMessageListOriginal);
        outState.putStringArrayList("com.fenrelia.ermsmessenger.modified.html_message", this.mHtmlMessageList);

        outState.putStringArrayList("com.fenrelia.ermsmessenger.acknowledge_question", this.mAcknowledgeQuestionList);

        outState.putInt("com.fenrelia.ermsmessenger.device_name_position_in_array", this.mCurrentPositionOfDevice);

        // Acknowledge responses and number combos
        outState.putSerializable("com.fenrelia.ermsmessenger.acknowledge_response_affirmative", this.mResponseAffirmativeMap);
        outState.putSerializable("com.fenrelia.ermsmessenger.acknowledge_response_text", this.mResponseTextMap);
        outState.putSerializable("com.fenrelia.ermsmessenger.acknowledge_response_text_original", this.mResponseTextMapOriginal);
        outState.putSerializable("com.fenrelia.ermsmessenger.acknowledge_response_number", this.mResponseNumberMap);

        // Force language
        outState.putBoolean("com.fenrelia.ermsmessenger.force_language", this.isDeliveryForSpecificLanguage);

        // Force Conference
        outState.putBoolean("com.fenrelia.ermsmessenger.conference", this.isConferenceEnabled);

        // Force Transfer Number
        outState.putBoolean("com.fenrelia.ermsmessenger.transfer_number", this.isCallTransferEnabled);

        // Enable multipart SMS
        outState.putBoolean("com.fenrelia.ermsmessenger.multi_part_sms", this.isAMultiPartSMS);

        // To check the modified position in list length if language count greater than 1
        outState.putInt("com.fenrelia.ermsmessenger.device_name_position_in_list", this.mCurrentPositionOfDeviceInDevicesStateArrayList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the send action handled as R.id.action_send.
        getMenuInflater().inflate(R.menu.menu_with_send_action, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {
            // The up arrow takes the same route as the hardware back button.
            case android.R.id.home : // Action bar back button
                goToTemplateDetailsActivity();
                result = true;
                break;

            case R.id.action_send:
                // The DeliverySettings intent is not started here. It is handed to the alert,
                // which offers yes, cancel and review options.
                Intent intent = new Intent(DeviceList.this, DeliverySettings.class);
                intent.putExtra("com.fenrelia.ermsmessenger.original.html_message", mHtmlMessageListOriginal);
                intent.putExtra("com.fenrelia.ermsmessenger.modified.html_message", mHtmlMessageList);
                showFragmentAlert(Common.KEY_SENDER_IS_REVIEW_3_OPTIONS, String.format(getString(R.string.send_template_question), mTemplateName, mTemplateId), getString(R.string.action_yes), getString(R.string.action_cancel), getString(R.string.action_review), intent, mTemplateId);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    // Overrides the default back behavior so that back always opens a fresh template screen
    // instead of just finishing this activity.
    @Override
    public void onBackPressed() {
        goToTemplateDetailsActivity();
    }

    // Generates a list of devices with acknowledge question label
    private void createListView() {

        mDownloadDataProgressDialog.hide();

        generateData();

        // Add adapter to display list with acknowledge text if it is there
        DeviceListCustomAdapter adapter = new DeviceListCustomAdapter(this, this.mShownDeviceItems);
        final ListView listView = findViewById(R.id.device_listView);

        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Setup data to pass to details activity
                    TextView deviceLanguageCodeTextView = parent.getChildAt(position - listView.getFirstVisiblePosition()).findViewById(R.id.device_language);
                    String deviceLanguageCodeString = deviceLanguageCodeTextView.getText().toString();

                    TextView deviceIdTextView = parent.getChildAt(position - listView.getFirstVisiblePosition()).findViewById(R.id.device_id_concatenated);
                    String deviceIdString = deviceIdTextView.getText().toString();

                    TextView deviceMessageTextView = parent.getChildAt(position - listView.getFirstVisiblePosition()).findViewById(R.id.device_html_message_original_format);
                    String deviceMessageString = deviceMessageTextView.getText().toString();

                    TextView deviceNameTextView = parent.getChildAt(position - listView.getFirstVisiblePosition()).findViewById(R.id.device_name);
                    String deviceNameString = deviceNameTextView.getText().toString();
                    String deviceNameStringOriginal;

                    // The display name is built as "name - (details)" or "name", either with an
                    // optional " **" suffix, so the text before the first " - ", or before the
                    // suffix, is the bare name. So "Phone - (x) **" becomes "Phone" and "SMS **"
                    // becomes "SMS", while a hyphen inside the name itself stays.
                    if (deviceNameString.contains(" - ")) {
                        deviceNameStringOriginal = deviceNameString.split(" - ")[0];
                    } else {
                        deviceNameStringOriginal = deviceNameString.replace(" **", "");
                    }

                    TextView acknowledgementTextView = parent.getChildAt(position - listView.getFirstVisiblePosition()).findViewById(R.id.device_acknowledge_question);
                    String acknowledgementText = acknowledgementTextView.getText().toString();

                    // Linear search from language code to language name. If a code repeats, the
                    // last match wins, and an unknown code leaves an empty string.
                    String deviceLanguage = "";
                    for (int i = 0; i < mLanguageNameList.size(); i++) {
                        if (deviceLanguageCodeString.equals(mLanguageCodeList.get(i))) {
                            deviceLanguage = mLanguageNameList.get(i);
                        }
                    }

                    // Intent to go to details activity from device list activity
                    Intent goToDetailsActivity = new Intent(DeviceList.this, DeviceDetails.class);

                    // All the full lists and maps are forwarded as well, so DeviceDetails can
                    // rebuild this activity's state.
                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.multi_part_sms", isAMultiPartSMS);

                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.device_language_id_single", deviceLanguageCodeString);
                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.language_concat_single", deviceIdString);
                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.device_name_single", deviceNameString);
                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.device_name_original_single", deviceNameStringOriginal.trim());

                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.template_id", mTemplateId);
                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.language_name_single", deviceLanguage);

                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.force_language", isDeliveryForSpecificLanguage);

                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.number_of_template_languages", String.valueOf(mLanguageCount));

                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.html_message_single", deviceMessageString);
                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.acknowledge_question_single", acknowledgementText);
                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.transfer_number", isCallTransferEnabled);
                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.conference", isConferenceEnabled);

                    // Acknowledge responses and number combos
                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.acknowledge_response_text", mResponseTextMap);
                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.acknowledge_response_text_original", mResponseTextMapOriginal);
                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.acknowledge_response_affirmative", mResponseAffirmativeMap);
                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.acknowledge_response_number", mResponseNumberMap);

                    // Originating language
                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.selected_language", mSelectedLanguage);

                    // Data lists for activity kill
                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.media_audio_file_id", mDeviceAudioIdList);
                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.device_name", mDeviceNameList);
                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.device_id_language", mDeviceLanguageList);
                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.device_id_concatenated", mDeviceIdList);
                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.device_details", mDeviceDetails);
                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.original.html_message", mHtmlMessageListOriginal);
                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.modified.html_message", mHtmlMessageList);

                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.acknowledge_question", mAcknowledgeQuestionList);

                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.language_code", mLanguageCodeList);
                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.language_name", mLanguageNameList);

                    // Modified list position where selected device resides
                    mCurrentPositionOfDevice = position;
                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.device_name_position_in_array", mCurrentPositionOfDevice);

                    // To check the modified position in list length if language count greater than 1
                    mCurrentPositionOfDeviceInDevicesStateArrayList = position;

                    // With several languages, the filtered row index no longer matches the full
                    // list, so the device id is looked up instead. For example, with devices
                    // ordered en,fr,en,fr and en selected, row 1 is full index 2. If ids repeat,
                    // the last match wins.
                    if (mLanguageCodeList.size() > 1) {
                        for (int i = 0; i < mDeviceIdList.size(); i++) {
                            if (mDeviceIdList.get(i).equals(deviceIdString)) {
                                mCurrentPositionOfDeviceInDevicesStateArrayList = i;
                            }
                        }
                    }

                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.device_name_position_in_list", mCurrentPositionOfDeviceInDevicesStateArrayList);

                    // The same full-list index is sent under a second key.
                    goToDetailsActivity.putExtra("com.fenrelia.ermsmessenger.selected_device_current_row", mCurrentPositionOfDeviceInDevicesStateArrayList);

                    // This activity is not finished, so it stays on the back stack beneath
                    // DeviceDetails.
                    startActivity(goToDetailsActivity);
                }
            });
        }
    }

    // Builds one label per device in the full lists and keeps only the devices whose language
    // equals the selected language. A label is "name - (details)" when details are not blank, or
    // "name" alone otherwise. " **" is appended when mDeviceModifiedMap holds a value for
    // selectedLanguage + "_" + i. For example, name "Phone", details "x", language "en", i = 0 and
    // a value under "en_0" give "Phone - (x) **".
    private void generateData() {

        /*
         * Stores the selected language list into local array list (in order to remove all except
         * selected language from the list)
         */
        ArrayList<DeviceListCustomizedItem> itemsFiltered = new ArrayList<>();

        String deviceNameConcat;

        // Counts language names, not distinct device languages.
        this.mLanguageCount = this.mLanguageNameList.size();

        for (int i = 0; i < this.mDeviceNameList.size(); i++) {

            if (!BlankAndNullCheck.isNullOrBlank(mDeviceDetails.get(i))) {
                if (this.mDeviceModifiedMap == null) {
                    deviceNameConcat = this.mDeviceNameList.get(i) + " - (" + this.mDeviceDetails.get(i) + ")";
                } else {

                    // Devices whose content was edited are marked with "**"
                    if (this.mDeviceModifiedMap.get(this.mSelectedLanguage + "_" + i) != null) {
                        deviceNameConcat = this.mDeviceNameList.get(i) + " - (" + this.mDeviceDetails.get(i) + ") **";
                    } else {
                        deviceNameConcat = this.mDeviceNameList.get(i) + " - (" + this.mDeviceDetails.get(i) + ")";
                    }
                }
            } else {

                if (this.mDeviceModifiedMap == null) {
                    deviceNameConcat = this.mDeviceNameList.get(i);
                } else {

                    // Devices whose content was edited are marked with "**"
                    if (this.mDeviceModifiedMap.get(this.mSelectedLanguage + "_" + i) != null) {
                        deviceNameConcat = this.mDeviceNameList.get(i) + " **";
                    } else {
                        deviceNameConcat = this.mDeviceNameList.get(i);
                    }
                }
            }

            // The filter compares the device language with the selected language exactly. Labels
            // are still built for devices that get filtered out.
            if (this.mDeviceLanguageList.get(i).equals(this.mSelectedLanguage)) {
                // Each item takes entry i of the over-limit, language, id, message, original
                // message and question lists, matching the row views that the click handler later
                // reads.
                itemsFiltered.add(new DeviceListCustomizedItem(this.mOverLimitDevicesState.get(i), deviceNameConcat,
                        this.mDeviceLanguageList.get(i), this.mDeviceIdList.get(i), this.mHtmlMessageList.get(i), this.mHtmlMessageListOriginal.get(i), this.mAcknowledgeQuestionList.get(i)));
            }
        }

        /*
         * Set the data for the Array list based on the language selected (to filter the list of
         * devices and show only those with the selected language)
         */
        this.mShownDeviceItems = new ArrayList<>(itemsFiltered);
    }

    // In two-pane layouts TemplateList hosts the details, otherwise TemplateDetailsActivity does.
    // Either target receives the template id and both message lists.
    private void goToTemplateDetailsActivity() {

        Intent intent;

        boolean isTwoPaneMode = getResources().getBoolean(R.bool.isTwoPaneMode);

        // Setup the intent for the new activity
        if(!isTwoPaneMode) {
            intent = new Intent(DeviceList.this, TemplateDetailsActivity.class);
        }
        else {
            intent = new Intent(DeviceList.this, TemplateList.class);
        }

        intent.putExtra("com.fenrelia.ermsmessenger.template_id", mTemplateId);
        intent.putExtra("com.fenrelia.ermsmessenger.original.html_message", mHtmlMessageListOriginal);
        intent.putExtra("com.fenrelia.ermsmessenger.modified.html_message", mHtmlMessageList);

        // CLEAR_TOP removes any activities above an existing instance of the target in the task,
        // which drops this screen from the stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Method to set up the CONFIRMATION fragment alert
     */
    private void showFragmentAlert(int sender, String message, String positiveResponse,
            String negativeResponse, String neutralResponse, Intent intent, String templateId) {

        // DialogFragment.show() will take care of adding the fragment in a transaction.  We also want to remove any currently showing dialog, so make our own transaction and take care of that here.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialog");
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }

        // Create the alert message dialog fragment and show it
        AlertGenerator.newInstance(sender, message, positiveResponse, negativeResponse, neutralResponse, intent, templateId, DeviceList.this).show(fragmentTransaction, "dialog");
    }
}
