/*
 * Lets the user edit the acknowledgement question and up to eight numbered responses for one
 * device entry of a template, then returns the edits to DeviceDetails or offers to send the
 * template. Responses live in static string maps keyed "<device id>_<number>". onCreate loads them
 * from the launching intent, and updateResponseData changes them as row events arrive through a
 * local broadcast receiver registered only between onResume and onPause. Leaving runs
 * reconcileResponseData first, which cleans and persists the maps, builds the per-device upload
 * list in SharedDataSet and, for SMS devices, enforces a 1000-character budget. The same receiver
 * steps through the token, template-id and upload checks.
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
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zensarex.AcknowledgementRecyclerCustomAdapter;
import com.zensarex.AcknowledgementRecyclerCustomizedItem;
import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.data.CreateCampaignDataSet;
import com.fenrelia.ermsmessenger.data.JsonObjectConverter;
import com.fenrelia.ermsmessenger.data.SharedDataSet;
import com.fenrelia.ermsmessenger.utility.AlertGenerator;
import com.fenrelia.ermsmessenger.utility.Common;
import com.fenrelia.ermsmessenger.utility.HideKeyboard;
import com.lordenex.JsonDownloader;
import com.recycler_helper.RecyclerScrollListener;
import com.recycler_helper.RecyclerViewDecorationDivider;
import com.recycler_helper.RecyclerViewSmoothScroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Acknowledgement
 * This class allows for customizing device acknowledgement responses
 */
public class Acknowledgement extends AppCompatActivity {

    // Text Filter Fields
    private static final int QUESTION_CHARACTER_LIMIT = 512;
    /**
     * Used only as the limit shown in the character-count label when a response row changes; no
     * input filter in this class applies it.
     */
    private static final int RESPONSE_CHARACTER_LIMIT = 256;
    /**
     * generateData always builds exactly this many rows, numbered 1 to 8, and fills numbers
     * without a stored response with blank rows.
     */
    private static final int MAX_ALLOWED_RESPONSES = 8;
    // RecyclerView Fields
    private RecyclerView mRecyclerView;
    /**
     * Adapter over mResponseRows; updateResponseData refills that same list instance rather than
     * replacing it.
     */
    private AcknowledgementRecyclerCustomAdapter mAdapter;
    // Edit text field for acknowledgement question
    private EditText mResponseQuestionEditText;
    /**
     * Shared label for whichever field changed last: the question watcher and the EditText
     * response branch both overwrite it with a header, the current length and the limit.
     */
    private TextView mCharacterLimitTextView;
    // SMS Delivery Fields
    private int mSmsCharacterCounter;
    /**
     * Budget for an SMS device: this device's response texts plus its message and question must
     * total at most this. goToNewActivity also compares the non-SMS response total against it.
     */
    private static final int MAX_CHARACTERS_FOR_SMS = 1000;
    // Shared Preferences
    private static SharedPreferences mPreferences;
    // Progress dialog and downloader
    private ProgressDialog mDownloadDataProgressDialog;
    /**
     * Created in onCreate with the progress dialog. The receiver chains its calls: a home-activity
     * can_send_message reply leads to checkForValidTemplateId, and an upload reply leads to
     * uploadTemplate.
     */
    private JsonDownloader jsonDownloader;
    // Booleans
    private boolean isThisANewView, isSingleMessageModifiedForUpload;
    /**
     * Set once the user takes the go-back option on the empty-response alert; from then on
     * reconcileResponseData skips rebuilding responses and disables acknowledgements instead.
     */
    private boolean wasEmptyResponseAlertTriggered;
    // Set while Send runs: the screen asks to send where Back would start DeviceDetails
    private boolean isSendRequested;
    /**
     * One-shot guards set in onCreate: the first EditTextTouched event of each kind shows the
     * explanation alert, and later ones go to updateResponseData.
     */
    private boolean shouldProcessResponseAddRequest, shouldProcessResponseEditRequest;
    /**
     * Whether the add or edit explanation alert may be shown. Each is restored per language code
     * from preferences and updated when the alert's checkbox reply arrives.
     */
    private boolean shouldShowResponseAddAlert, shouldShowResponseEditAlert;
    /**
     * True when the device id contains "sms" in any letter case. It selects the SMS branch of
     * reconcileResponseData and skips the direct navigation in goToNewActivity.
     */
    private static boolean isSenderSms;
    /**
     * Read from the intent extras and only passed on again by generateNewIntent.
     */
    private static boolean isDeliveryForSpecificLanguage;
    private static boolean isConferenceEnabled, isCallTransferEnabled, isAMultiPartSMS;
    /**
     * True when the incoming affirmative map already held entries; it picks how an edited response
     * is copied to the other devices in updateResponseData.
     */
    private boolean isOriginalResponsePopulated;
    // Strings
    private String mSelectedLanguage;
    /**
     * Kept as the intent's string. It is parsed with Integer.valueOf when choosing between single-
     * and multi-language alert texts, and passed on unchanged.
     */
    private static String mLanguageCount;
    private static String mTemplateId;
    /**
     * itemNameConcat is the title text, which may end in " **". itemLanguageCode prefixes the
     * "_add"/"_edit" toggle keys and, with deviceLanguage, labels the explanation alerts.
     */
    private static String deviceLanguage, itemNameConcat, itemLanguageCode, mItemName;
    /**
     * Prefix of every response key edited on this screen; for example "en_Email" gives keys
     * "en_Email_1" to "en_Email_8". It is also the text isSenderSms is derived from.
     */
    private static String mDeviceId;
    /**
     * Its length counts toward the SMS character budget.
     */
    private static String mHtmlMessage;
    private static String mTemplateName;
    /**
     * Question for this device. It is taken from the EditText when leaving and sent back under the
     * single-question extra.
     */
    private static String mAcknowledgeQuestion;
    // Array Lists
    private ArrayList<AcknowledgementRecyclerCustomizedItem> mResponseRows;
    private ArrayList<String> mDeviceAudioIdList = new ArrayList<>();
    private ArrayList<String> mDeviceNameList = new ArrayList<>();
    private ArrayList<String> mLanguageNameList = new ArrayList<>();
    private ArrayList<String> mDeviceLanguageList = new ArrayList<>();
    /**
     * Device ids of the whole template. Upload lists are built in this order, one per id, and
     * without original responses an edit is copied to each id not containing mDeviceId.
     */
    private ArrayList<String> mDeviceIdList = new ArrayList<>();
    private ArrayList<String> mDeviceDetails = new ArrayList<>();
    private ArrayList<String> mHtmlMessageList = new ArrayList<>();
    /**
     * Original message texts, passed to createDataSetForUpload and to the review screen.
     */
    private ArrayList<String> mHtmlMessageListOriginal = new ArrayList<>();
    /**
     * Questions for all devices; the question watcher writes the edited question at
     * devicePositionInArray.
     */
    private ArrayList<String> mAcknowledgeQuestionList = new ArrayList<>();
    private ArrayList<String> mLanguageCodeList = new ArrayList<>();
    /**
     * Last row event as [sender, zero-based row position, value], kept so a later confirmation
     * broadcast can replay it through updateResponseData.
     */
    private ArrayList<String> mResponseArrayList; // used in BroadCastReceiver
    // Maps
    private static HashMap<String, String> mResponseNumberMap = new HashMap<>();
    private static HashMap<String, String> mResponseTextMap = new HashMap<>();
    /**
     * Mirrors the text map: updateResponseData writes the same value to both.
     * reconcileResponseData restores non-empty originals into text keys that are still present,
     * then resets this map to a copy of the text map.
     */
    private static HashMap<String, String> mResponseTextMapOriginal = new HashMap<>();
    /**
     * Values are "true" or "false". A key present here is what makes generateData show a stored
     * response for that number.
     */
    private static HashMap<String, String> mResponseAffirmativeMap = new HashMap<>();
    /**
     * mDeviceModifiedMap keys are "<selected language>_<device position>" and are saved as JSON in
     * goToNewActivity. mShouldShowAlertHashMap holds the "<language code>_add"/"_edit" toggles as
     * strings.
     */
    private Map<String, String> mDeviceModifiedMap, mShouldShowAlertHashMap; // mDeviceModifiedMap keeps track edited devices
    // Integers
    private int devicePositionInArray, mCurrentPositionOfDeviceInDevicesStateArrayList;
    // Sets
    private Set<Integer> mDeletedEntries; // Entries that were removed from the acknowledgement response
    // Length filter for the question EditText
    private final InputFilter[] mTextFilter = new InputFilter[1];
    //*********************
    // Message Broadcaster
    //*********************
    @SuppressLint("NewApi")
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Each extras key below is checked on its own, so a broadcast carrying several keys runs
        // every matching step in the order written; intents without extras are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Hide keyboard from view
                if (extras.containsKey("HIDE_KEYBOARD")) {
                    HideKeyboard.hideSoftKeyBoard(Acknowledgement.this);
                }
                // Template being Sent
                if (extras.containsKey("com.fenrelia.ermsmessenger.template_send_started")) {
                    // A send has begun: the progress dialog shows the template name until the
                    // completion key arrives.
                    mDownloadDataProgressDialog.setMessage(String.format(getString(R.string.send_template_started), mTemplateName));
                    mDownloadDataProgressDialog.show();
                }
                // Template Sent
                if (extras.containsKey("com.fenrelia.ermsmessenger.template_send_completed")) {
                    // The dialog is hidden before the alert so the two don't overlap.
                    if (mDownloadDataProgressDialog != null) {
                        mDownloadDataProgressDialog.hide();
                    }
                    // On completion the alert offers to continue to TemplateList, carrying the
                    // template id.
                    Intent goToTemplateListActivity = new Intent(Acknowledgement.this, TemplateList.class);
                    showFragmentAlert(Common.KEY_SENDER_IS_UPLOAD_SUCCESSFUL_WITH_INTENT, String.format(getResources().getString(R.string.send_template_success_with_intent), mTemplateName),
                            getString(R.string.action_yes), getResources().getString(R.string.action_close),
                            null, goToTemplateListActivity, mTemplateId);
                }
                // Validate whether the message can be sent
                if (extras.containsKey("com.fenrelia.ermsmessenger.can_send_message") && extras.containsKey("com.fenrelia.ermsmessenger.who_is_the_trigger")) {
                    // The trigger string decides the next step: the home-activity trigger checks
                    // the template id and the upload trigger starts the upload. A disabled reply
                    // closes the progress dialog and offers Home.
                    boolean isMessengerSendEnabled = extras.getBoolean("com.fenrelia.ermsmessenger.can_send_message");
                    String sender = extras.getString("com.fenrelia.ermsmessenger.who_is_the_trigger");
                    if (sender != null && sender.equals("com.fenrelia.ermsmessenger.other_triggered_home_activity")) {
                        if (isMessengerSendEnabled) {
                            if (mDownloadDataProgressDialog != null) {
                                mDownloadDataProgressDialog.show();
                            }
                            // The dialog stays up while the template id is checked; the
                            // template_id_valid key hides it.
                            jsonDownloader.checkForValidTemplateId(mTemplateId);
                        } else {
                            if (mDownloadDataProgressDialog != null) {
                                mDownloadDataProgressDialog.hide();
                            }
                            Intent goToHomeActivity = new Intent(Acknowledgement.this, Home.class);
                            showFragmentAlert(Common.KEY_SENDER_IS_VALIDATION_FAILED, getResources().getString(R.string.template_send_not_allowed), null,
                                    getString(R.string.action_close), null, goToHomeActivity, "");
                        }
                    } else if (sender != null && sender.equals("com.fenrelia.ermsmessenger.other_triggered_upload")) {
                        if (isMessengerSendEnabled) {
                            // Already validated, so the upload starts directly while the dialog
                            // keeps showing.
                            jsonDownloader.uploadTemplate(mTemplateId);
                        } else {
                            if (mDownloadDataProgressDialog != null) {
                                mDownloadDataProgressDialog.hide();
                            }
                            Intent goToHomeActivity = new Intent(Acknowledgement.this, Home.class);
                            showFragmentAlert(Common.KEY_SENDER_IS_VALIDATION_FAILED, getResources().getString(R.string.template_send_not_allowed), null,
                                    getString(R.string.action_close), null, goToHomeActivity, "");
                        }
                    }
                }
                // Forced-out check; otherwise download organization info
                if (extras.containsKey("com.fenrelia.ermsmobile.user_was_forced_out")) {
                    // Not forced out: fetch organization info with the home-activity trigger, the
                    // same string the can_send_message branch matches to move on to the
                    // template-id check.
                    if (!extras.getBoolean("com.fenrelia.ermsmobile.user_was_forced_out")) {
                        if (mDownloadDataProgressDialog != null) {
                            mDownloadDataProgressDialog.show();
                        }
                        jsonDownloader.downloadOrganizationInfo("com.fenrelia.ermsmessenger.other_triggered_home_activity");
                    } else {
                        if (mDownloadDataProgressDialog != null) {
                            mDownloadDataProgressDialog.hide();
                        }
                    }
                }
                // Valid template id
                if (extras.containsKey("com.fenrelia.ermsmessenger.template_id_valid")) {
                    // Template id confirmed; this ends the check chain.
                    mDownloadDataProgressDialog.hide();
                }
                // Acknowledgement Response actions
                if (extras.containsKey("com.fenrelia.ermsmessenger.acknowledgement_response_actions")) {
                    // Used to track if acknowledgements are enabled/disabled for auto-enable acknowledgements menu item option
                    if (!mPreferences.getBoolean("com.fenrelia.ermsmessenger.acknowledge_modified", false)) {
                        mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.acknowledge_modified", true).apply();
                    }
                    if (!mPreferences.getBoolean("com.fenrelia.ermsmessenger.acknowledgements_enabled_at_launch", false)) {
                        mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.acknowledgements_enabled_after_launch", true).apply();
                    }
                    // map list
                    if (mResponseArrayList == null) {
                        // Starts as an empty list so the later confirmation branch can replay
                        // something even before any row event arrives.
                        mResponseArrayList = new ArrayList<>();
                    }
                    // store response in map
                    String sender = "";
                    int position = 0;
                    String editTextAction = "";
                    // The list must hold at least three entries: the sender, the zero-based row
                    // position as a number string, and the value or action.
                    if (extras.getStringArrayList("com.fenrelia.ermsmessenger.acknowledgement_response_actions") != null) {
                        mResponseArrayList = extras.getStringArrayList("com.fenrelia.ermsmessenger.acknowledgement_response_actions");
                        if (mResponseArrayList != null) {
                            if (mResponseArrayList.get(0) != null) {
                                sender = mResponseArrayList.get(0);
                            }
                            if (mResponseArrayList.get(1) != null) {
                                // Shown to the user one-based: row 0 becomes response 1 in the
                                // alert text.
                                position = (Integer.valueOf(mResponseArrayList.get(1)) + 1);
                            }
                            if (mResponseArrayList.get(2) != null) {
                                editTextAction = mResponseArrayList.get(2);
                            }
                        }
                    }

                    // EditTextTouched only decides whether to show the explanation alert; text
                    // changes are handled by the EditText case in updateResponseData.
                    if (sender.equals("EditTextTouched")) {
                        HideKeyboard.hideSoftKeyBoard(Acknowledgement.this);
                        if (!editTextAction.equals("")) {
                            if (editTextAction.equals("edit")) {
                                // The first edit touch after onCreate is consumed. The flag clears
                                // whether or not the alert is allowed or the list is idle, and no
                                // data update runs for that touch.
                                if (shouldProcessResponseEditRequest) {
                                    shouldProcessResponseEditRequest = false;
                                    if (shouldShowResponseEditAlert) {
                                        HideKeyboard.hideSoftKeyBoard(Acknowledgement.this);
                                        // The alert is skipped while the list is scrolling or
                                        // settling.
                                        if (mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                                            // More than one template language selects the
                                            // multi-language text and passes false as the
                                            // single-language flag.
                                            if (Integer.valueOf(mLanguageCount) > 1) {
                                                showFragmentAlert(Common.KEY_SENDER_IS_DEVICE_CONTENT_EDITED, "<b> <u>" + getResources().getString(R.string.alert_acknowledgement_edited_message_header) +
                                                                "</u></b> <br><br/>" + String.format(getResources().getString(R.string.alert_acknowledgement_edited_message_body_multi_language),
                                                                position, position, mItemName),
                                                        getString(R.string.action_close),
                                                        false, true, deviceLanguage + " (" + itemLanguageCode + ")");
                                            } else {
                                                showFragmentAlert(Common.KEY_SENDER_IS_DEVICE_CONTENT_EDITED, "<b> <u>" + getResources().getString(R.string.alert_acknowledgement_edited_message_header) + "</u></b> <br><br/>" +
                                                                String.format(getResources().getString(R.string.alert_acknowledgement_edited_message_body),
                                                                        position, position, mItemName),
                                                        getString(R.string.action_close),
                                                        true, true, deviceLanguage + " (" + itemLanguageCode + ")");
                                            }
                                        }
                                    }
                                } else {
                                    // Later touches are replayed, but updateResponseData has no
                                    // case for EditTextTouched, so this only adds the MobileApp
                                    // filler keys and regenerates the rows.
                                    updateResponseData(mResponseArrayList);
                                }
                            } else {
                                // Same one-shot handling for the add action, which is any
                                // non-empty action other than "edit".
                                if (shouldProcessResponseAddRequest) {
                                    shouldProcessResponseAddRequest = false;
                                    if (shouldShowResponseAddAlert) {
                                        HideKeyboard.hideSoftKeyBoard(Acknowledgement.this);
                                        if (mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                                            if (Integer.valueOf(mLanguageCount) > 1) {
                                                showFragmentAlert(Common.KEY_SENDER_IS_DEVICE_CONTENT_ADDED, "<b> <u>" + getResources().getString(R.string.alert_acknowledgement_added_message_header) +
                                                                "</u></b> <br><br/>" + String.format(getResources().getString(R.string.alert_acknowledgement_added_message_body_multi_language),
                                                                position, mItemName, position),
                                                        getString(R.string.action_close),
                                                        false, true, deviceLanguage + " (" + itemLanguageCode + ")");
                                            } else {
                                                showFragmentAlert(Common.KEY_SENDER_IS_DEVICE_CONTENT_ADDED, "<b> <u>" + getResources().getString(R.string.alert_acknowledgement_added_message_header) + "</u></b> <br><br/>" +
                                                                String.format(getResources().getString(R.string.alert_acknowledgement_added_message_body),
                                                                        position, mItemName, position),
                                                        getString(R.string.action_close),
                                                        true, true, deviceLanguage + " (" + itemLanguageCode + ")");
                                            }
                                        }
                                    }
                                } else {
                                    updateResponseData(mResponseArrayList);
                                }
                            }
                        }
                    } else {
                        // EditText, CheckBox and EditTextLongPress events change the data
                        // directly.
                        updateResponseData(mResponseArrayList);
                    }
                }
                // Empty response alert chose to go back
                if (extras.containsKey("com.fenrelia.ermsmessenger.empty_response_with_go_back_option_triggered")) {
                    // Going back from the empty-response alert: the flag is set first so
                    // reconcileResponseData disables acknowledgements instead of rebuilding them,
                    // then DeviceDetails starts with the current state.
                    wasEmptyResponseAlertTriggered = true;
                    reconcileResponseData();
                    Intent deviceDetailsIntent = new Intent(Acknowledgement.this, DeviceDetails.class);
                    generateNewIntent(deviceDetailsIntent);
                    startActivity(deviceDetailsIntent);
                }
                // User has edited the content and confirmed that they have done so
                if (extras.containsKey("com.fenrelia.ermsmessenger.device_content_edited_requested")) {
                    // Reply from the explanation alert: true replays the last stored row event
                    // through updateResponseData, false only redraws the unchanged rows.
                    if (mResponseArrayList == null) {
                        mResponseArrayList = new ArrayList<>();
                    }
                    if (extras.getBoolean("com.fenrelia.ermsmessenger.device_content_edited_requested")) {
                        updateResponseData(mResponseArrayList);
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                }
                // Stores whether the edit/add alert should be shown again
                if (extras.containsKey("com.fenrelia.ermsmessenger.device_content_edited_confirmed")) {
                    if (mShouldShowAlertHashMap == null) {
                        mShouldShowAlertHashMap = new HashMap<>();
                    }
                    // The sender id tells which toggle the checkbox belonged to; any sender other
                    // than the edit sender is stored as the add toggle.
                    if (extras.getInt("com.fenrelia.ermsmessenger.device_content_edited_sender_name") == Common.KEY_SENDER_IS_DEVICE_CONTENT_EDITED) {
                        shouldShowResponseEditAlert = extras.getBoolean("com.fenrelia.ermsmessenger.device_content_edited_confirmed");
                        mShouldShowAlertHashMap.put(itemLanguageCode + "_edit", String.valueOf(shouldShowResponseEditAlert));
                    } else {
                        shouldShowResponseAddAlert = extras.getBoolean("com.fenrelia.ermsmessenger.device_content_edited_confirmed");
                        mShouldShowAlertHashMap.put(itemLanguageCode + "_add", String.valueOf(shouldShowResponseAddAlert));
                    }
                    // Stored as a JSON string so onCreate can restore the toggles per language
                    // code.
                    JSONObject jsonObjectModifiedResponse = new JSONObject(mShouldShowAlertHashMap);
                    mPreferences.edit().putString("com.fenrelia.ermsmessenger.device_content_edited_toggle_state", jsonObjectModifiedResponse.toString()).apply();
                }
            }
        }
    };

    // *********
    // onCreate
    // *********
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads template and device state from preferences and the launching intent, restores the
        // saved toggles, starts the token check and builds the list. The question watcher is
        // attached last, so the setText in generateRecyclerView doesn't count as an edit.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acknowledgement);

        // A new screen starts with acknowledgements treated as not abandoned.
        wasEmptyResponseAlertTriggered = false;
        mResponseRows = new ArrayList<>();
        // Layout (character count)
        mCharacterLimitTextView = findViewById(R.id.character_count);
        // EditText for response message
        mResponseQuestionEditText = findViewById(R.id.response_question);
        // Grab template name
        mPreferences = getSharedPreferences("com.fenrelia.ermsmobile.pref", Context.MODE_PRIVATE);
        mTemplateName = mPreferences.getString("com.fenrelia.ermsmessenger.template_name", "");
        mTemplateId = mPreferences.getString("com.fenrelia.ermsmessenger.template_id", "");
        mLanguageCount = getIntent().getStringExtra("com.fenrelia.ermsmessenger.number_of_template_languages");
        // Seeds the modified flag so the question watcher writes the preference only once per
        // modification.
        isSingleMessageModifiedForUpload = mPreferences.getBoolean("com.fenrelia.ermsmessenger.device_message_was_modified", false);
        // Overwritten from the extras when the intent has any.
        mSelectedLanguage = mPreferences.getString("com.fenrelia.ermsmessenger.selected_language", "");
        // Set progress dialog (Download data dialog)
        mDownloadDataProgressDialog = new ProgressDialog(this);
        if (mDownloadDataProgressDialog.getWindow() != null) {
            mDownloadDataProgressDialog.getWindow().setGravity(Gravity.CENTER);
        }
        mDownloadDataProgressDialog.setMessage(getString(R.string.checking));
        // Grab variable json downloader will need
        jsonDownloader = new JsonDownloader(this, null, mDownloadDataProgressDialog);
        // Grab main arrays from INTENT and put in an array
        Bundle extras = getIntent().getExtras();
        // Almost all screen state, the recycler list included, is set up only when the launching
        // intent carries extras.
        if (extras != null) {
            mDownloadDataProgressDialog.hide();
            mSelectedLanguage = extras.getString("com.fenrelia.ermsmessenger.selected_language");
            itemLanguageCode = extras.getString("com.fenrelia.ermsmessenger.device_language_id_single");
            deviceLanguage = extras.getString("com.fenrelia.ermsmessenger.language_name_single");
            // These flags are not used on this screen; generateNewIntent hands them on.
            isDeliveryForSpecificLanguage = extras.getBoolean("com.fenrelia.ermsmessenger.force_language");
            isConferenceEnabled = extras.getBoolean("com.fenrelia.ermsmessenger.conference");
            isCallTransferEnabled = extras.getBoolean("com.fenrelia.ermsmessenger.transfer_number");
            isAMultiPartSMS = extras.getBoolean("com.fenrelia.ermsmessenger.multi_part_sms");
            itemNameConcat = extras.getString("com.fenrelia.ermsmessenger.device_name_single");
            mItemName = extras.getString("com.fenrelia.ermsmessenger.device_name_original_single");
            mDeviceId = extras.getString("com.fenrelia.ermsmessenger.language_concat_single");
            mHtmlMessage = extras.getString("com.fenrelia.ermsmessenger.html_message_single");
            mAcknowledgeQuestion = extras.getString("com.fenrelia.ermsmessenger.acknowledge_question_single");
            devicePositionInArray = extras.getInt("com.fenrelia.ermsmessenger.selected_device_current_row");
            mCurrentPositionOfDeviceInDevicesStateArrayList = extras.getInt("com.fenrelia.ermsmessenger.device_name_position_in_list");
            // Grab Map and arrays from DeviceDetails Activity
            mResponseAffirmativeMap = (HashMap<String, String>) extras
                    .getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_affirmative");
            mResponseTextMap = (HashMap<String, String>) extras
                    .getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_text");
            mResponseTextMapOriginal = (HashMap<String, String>) extras
                    .getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_text_original");
            mResponseNumberMap = (HashMap<String, String>) extras
                    .getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_number");
            // Responses already exist for this device
            isOriginalResponsePopulated = mResponseAffirmativeMap.size() > 0;
            mLanguageNameList = extras.getStringArrayList("com.fenrelia.ermsmessenger.language_name");
            mLanguageCodeList = extras.getStringArrayList("com.fenrelia.ermsmessenger.language_code");
            mDeviceNameList = extras.getStringArrayList("com.fenrelia.ermsmessenger.device_name");
            mDeviceAudioIdList = extras.getStringArrayList("com.fenrelia.ermsmessenger.media_audio_file_id");
            mDeviceLanguageList = extras.getStringArrayList("com.fenrelia.ermsmessenger.device_id_language");
            mDeviceIdList = extras.getStringArrayList("com.fenrelia.ermsmessenger.device_id_concatenated");
            mDeviceDetails = extras.getStringArrayList("com.fenrelia.ermsmessenger.device_details");
            mHtmlMessageList = extras.getStringArrayList("com.fenrelia.ermsmessenger.modified.html_message");
            mHtmlMessageListOriginal = extras.getStringArrayList("com.fenrelia.ermsmessenger.original.html_message");
            mAcknowledgeQuestionList = extras.getStringArrayList("com.fenrelia.ermsmessenger.acknowledge_question");
            // The one-shot and alert flags are reset here; the saved toggles read below may turn
            // the alert flags off again.
            shouldProcessResponseEditRequest = true;
            shouldProcessResponseAddRequest = true;
            shouldShowResponseAddAlert = true;
            shouldShowResponseEditAlert = true;
            // Converter obj to convert JSOn obj to map or vice versa
            JsonObjectConverter jsonObjectConverter = new JsonObjectConverter();
            // This map contains all the languages and the devices that were modified
            if (mPreferences.getString("com.fenrelia.ermsmessenger.device_content_edited_map", null) != null) {
                if (mDeviceModifiedMap == null) {
                    mDeviceModifiedMap = new HashMap<>();
                }
                try {
                    JSONObject jsonObjectModifiedResponse = new JSONObject(mPreferences.getString("com.fenrelia.ermsmessenger.device_content_edited_map", null));
                    try {
                        mDeviceModifiedMap = jsonObjectConverter.toMap(jsonObjectModifiedResponse);
                    } catch (Exception e) {
                        Timber.e(new RuntimeException(e), "Device Modified Exception");
                    }
                } catch (JSONException e) {
                    Timber.e(new RuntimeException(e), "Device Modified JSON Exception");
                }
            }
            // Shared Pref is used to ensure alert messaging is handled properly
            if (mPreferences.getString("com.fenrelia.ermsmessenger.device_content_edited_toggle_state", null) != null) {
                if (mShouldShowAlertHashMap == null) {
                    mShouldShowAlertHashMap = new HashMap<>();
                }
                try {
                    JSONObject jsonObjectModifiedResponse = new JSONObject(mPreferences.getString("com.fenrelia.ermsmessenger.device_content_edited_toggle_state", null));
                    try {
                        mShouldShowAlertHashMap = jsonObjectConverter.toMap(jsonObjectModifiedResponse);
                        if (mShouldShowAlertHashMap.get(itemLanguageCode + "_add") != null) {
                            shouldShowResponseAddAlert = Boolean.valueOf(mShouldShowAlertHashMap.get(itemLanguageCode + "_add"));
                        }
                        if (mShouldShowAlertHashMap.get(itemLanguageCode + "_edit") != null) {
                            shouldShowResponseEditAlert = Boolean.valueOf(mShouldShowAlertHashMap.get(itemLanguageCode + "_edit"));
                        }
                    } catch (Exception e) {
                        Timber.e(new RuntimeException(e), "Empty Message conversion Exception");
                    }
                } catch (JSONException e) {
                    Timber.e(new RuntimeException(e), "Empty Message JSON Exception");
                }
            }

            // Query Validation of token
            mDownloadDataProgressDialog.show();
            jsonDownloader.queryTokenValidity();
            // Generate RecyclerView
            generateRecyclerView();
        }
        // Set Up Action Bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.actionbar_template_detail_activity);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setHomeButtonEnabled(false);
            actionBar.show();
            TextView actionBarTitle = findViewById(R.id.mailbox_listview_title);
            if (actionBarTitle != null) {
                // Remove trailing " **"
                if (!itemNameConcat.contains("**")) {
                    actionBarTitle.setText(String.format(getString(R.string.title_activity_device_details), mSelectedLanguage, itemNameConcat, mTemplateId));
                } else {
                    actionBarTitle.setText(String.format(getString(R.string.title_activity_device_details), mSelectedLanguage, itemNameConcat.substring(0, itemNameConcat.length() - 3), mTemplateId));
                }
            }
        }
        // SMS Validation
        isSenderSms = mDeviceId.toLowerCase().contains("sms");
        // Question EditText Field (regular EditText)
        mTextFilter[0] = new InputFilter.LengthFilter(QUESTION_CHARACTER_LIMIT);
        // Caps the question at 512 characters as it is typed.
        mResponseQuestionEditText.setFilters(mTextFilter);
        // Ensure character count is visible for Question field
        // Recipient information character count listener
        mResponseQuestionEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (!isThisANewView) {
                    mCharacterLimitTextView.setText(String.format(getString(R.string.response_message_character_count),
                            getString(R.string.response_message_question_header), s.length(), QUESTION_CHARACTER_LIMIT));
                    // Track modified response (Question)
                    if (!isSingleMessageModifiedForUpload) {
                        isSingleMessageModifiedForUpload = true;
                        // Marks acknowledgements as modified in preferences the first time the
                        // question changes.
                        mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.acknowledge_modified", true).apply();
                    }
                    // Always true once the block above has run, so every change rewrites the list
                    // entry for this device.
                    if (isSingleMessageModifiedForUpload) {
                        mAcknowledgeQuestionList.set(devicePositionInArray, mResponseQuestionEditText.getText().toString());
                    }
                } else {
                    isThisANewView = false;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    // *******
    // onPause
    // *******
    @Override
    public void onPause() {
        // Dismisses the dialog and unregisters the receiver; broadcasts sent while the screen is
        // paused are not seen here.
        super.onPause();
        // Dismiss alert
        mDownloadDataProgressDialog.dismiss();
        // Unregister receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    // **********
    // onBackPressed
    // **********
    @Override
    public void onBackPressed() {
        // Back saves and returns through goToNewActivity, the same path as the Home button.
        Intent deviceDetailsIntent = new Intent(this, DeviceDetails.class);
        goToNewActivity(deviceDetailsIntent);
    }

    // ********
    // onResume
    // ********
    @Override
    public void onResume() {
        // Registered here and removed in onPause, so only the resumed screen reacts to the shared
        // basic_intent action.
        super.onResume();
        // Register receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.fenrelia.ermsmessenger.basic_intent"));
    }

    // *****************
    // onCreateOptionsMenu
    // *****************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_with_send_action, menu);
        return true;
    }

    // ******************
    // onOptionsItemSelected
    // ******************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hide keyboard
        HideKeyboard.hideSoftKeyBoard(this);
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            // Home behaves exactly like Back.
            case android.R.id.home:
                Intent deviceDetailsIntent = new Intent(this, DeviceDetails.class);
                goToNewActivity(deviceDetailsIntent);
                return true;
            case R.id.action_send:
                // Send carries this screen's edits as Back does, then asks
                isSendRequested = true;
                // startOrAskToSend runs synchronously inside this call, either directly or through
                // reconcileResponseData for SMS, so the flag is set for every path that reaches it
                // and cleared before returning.
                goToNewActivity(new Intent(this, DeviceDetails.class));
                isSendRequested = false;
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ================================================================================
    // mRecyclerView BELOW
    // ================================================================================
    // Inflate recycler view
    private void generateRecyclerView() {
        // Inflate Question to EditView
        mResponseQuestionEditText.setText(mAcknowledgeQuestion);
        // Inflate Code to RecyclerView
        mResponseRows = new ArrayList<>(generateData());
        // Adapter will be: AcknowledgementRecyclerCustomAdapter
        mAdapter = new AcknowledgementRecyclerCustomAdapter(this, mResponseRows);
        // Return RecyclerView
        mRecyclerView = findViewById(R.id.acknowledgement_recycler_list);
        // RecyclerListeners for ScrollView
        mRecyclerView.addOnScrollListener(new RecyclerScrollListener());
        // Modify RecyclerView Layout Manager from LinearLayout to smoothScroller
        mRecyclerView.setLayoutManager(new RecyclerViewSmoothScroller(this));
        // Instantiate RecyclerView Item Anmator - DefaultItemAnimator()
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Add line divider decoration to RecyclerView
        mRecyclerView.addItemDecoration(new RecyclerViewDecorationDivider(this, LinearLayoutManager.VERTICAL));
        // Set RecyclerView HasFixedSize to True - ensures better RecyclerView performance
        mRecyclerView.setHasFixedSize(true);
        // Allows the rows to react to Clicks/Touches
        mRecyclerView.setClickable(true);
        // Set RecyclerViews Adapter
        mRecyclerView.setAdapter(mAdapter);
        // Hide keyboard
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            // Any touch on the list hides the soft keyboard first.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                HideKeyboard.hideSoftKeyBoard(Acknowledgement.this);
                // Returning false lets the list still scroll and the rows still receive the touch.
                return false;
            }
        });
    }

    // ********************************
    // GenerateData to use with adaptor
    private ArrayList<AcknowledgementRecyclerCustomizedItem> generateData() {
        // Container for values from bundle extras
        ArrayList<String> responseTextList = new ArrayList<>();
        // Builds the eight rows for mDeviceId. Number n counts as stored only if the affirmative
        // map has "<mDeviceId>_n"; with keys for 1 and 3, rows 1 and 3 show their text and tick,
        // and the others are blank with their own number.
        ArrayList<String> responseNumberList = new ArrayList<>();
        ArrayList<Boolean> responseAffirmativeList = new ArrayList<>();
        //========================================
        // fetch responses that we want to display
        //========================================
        for (int i = 1; i <= MAX_ALLOWED_RESPONSES; i++) {
            if (mResponseAffirmativeMap.get(mDeviceId + "_" + i) != null) {
                responseTextList.add(mResponseTextMap.get(mDeviceId + "_" + i));
                responseNumberList.add(mResponseNumberMap.get(mDeviceId + "_" + i));
                // Boolean.valueOf gives false for any string other than a case-insensitive "true".
                responseAffirmativeList.add(Boolean.valueOf(mResponseAffirmativeMap.get(mDeviceId + "_" + i)));
            } else {
                responseTextList.add("");
                responseNumberList.add(String.valueOf(i));
                responseAffirmativeList.add(false);
            }
        }
        ArrayList<AcknowledgementRecyclerCustomizedItem> itemsFiltered = new ArrayList<>();
        // Rows are produced in response-number order 1 to 8, so row position p is response p + 1.
        for (int i = 0; i < MAX_ALLOWED_RESPONSES; i++) {
            itemsFiltered.add(new AcknowledgementRecyclerCustomizedItem(responseNumberList.get(i), responseTextList
                    .get(i), responseAffirmativeList.get(i)));
        }
        return itemsFiltered;
    }

    // **********************
    // showFragmentAlert Two
    // **********************
    private void showFragmentAlert(int sender, String message, String positiveResponse, String negativeResponse,
                                   String neutralResponse, Intent intent, String templateId) {
        // Manage fragment alert
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialog");
        // Any dialog already tagged "dialog" is removed in the same transaction that shows the new
        // one, so at most one such alert is present.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }
        // Generate new instance for Alert messaging
        AlertGenerator
                .newInstance(sender, message, positiveResponse, negativeResponse, neutralResponse, intent, templateId,
                        this).show(fragmentTransaction, "dialog");
    }

    // ************************************
    // showFragmentAlert ONE
    // ************************************
    private void showFragmentAlert(int sender, String message, String negativeResponse,
                                   boolean isSingleLanguage,
                                   boolean isChecked,
                                   String languageName) {
        // Manage fragment alert
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialog");
        // Checkbox variant used for the add and edit explanation alerts; an existing "dialog"
        // fragment is removed the same way.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }
        // Generate new instance for Alert messaging
        AlertGenerator
                .newInstance(sender, message, negativeResponse, isSingleLanguage, isChecked, languageName)
                .show(fragmentTransaction, "dialog");
    }

    // *************
    // goToNewActivity
    // *************
    private void goToNewActivity(Intent intent) {
        // Reconcile response values
        reconcileResponseData();
        // Reconcile runs first. It captures the question, rebuilds and persists the maps and, for
        // SMS devices, does its own navigation or alert, which is why the block below runs only
        // for non-SMS devices.
        if (mDeviceModifiedMap != null) {
            // Saves which devices were edited so onCreate can restore them on the next visit.
            JSONObject jsonObjectModifiedResponse = new JSONObject(mDeviceModifiedMap);
            mPreferences.edit().putString("com.fenrelia.ermsmessenger.device_content_edited_map",
                    jsonObjectModifiedResponse.toString()).apply();
        }
        // Check response should be allowed
        if (!isSenderSms && mSmsCharacterCounter <= MAX_CHARACTERS_FOR_SMS) {
            // Generate new intent
            generateNewIntent(intent);
            // Reconcile removed empty texts, so an empty map means every response of every device
            // was cleared; the alert then keeps the prepared intent as its go-back target.
            if (!mResponseTextMap.values().isEmpty()) {
                // Pass new response question
                mAcknowledgeQuestion = mResponseQuestionEditText.getText().toString();
                // The fresh question overrides the value generateNewIntent just put under the same
                // key.
                intent.putExtra("com.fenrelia.ermsmessenger.acknowledge_question_single", mAcknowledgeQuestion);
                startOrAskToSend(intent);
            } else {
                // empty message alert
                showFragmentAlert(Common.KEY_SENDER_IS_EMPTY_ACKNOWLEDGEMENT_RESPONSE_WITH_GO_BACK_OPTION, getString(R.string.response_delete_error_body), getString(R.string.action_yes), getString(R.string.action_no),
                        null, intent, "");
            }
        }
    }

    // ****************
    // startOrAskToSend
    // ****************
    private void startOrAskToSend(Intent intent) {
        if (!isSendRequested) {
            // Plain navigation unless a Send is in progress; otherwise the upload data is prepared
            // and a yes/cancel/review alert asks to send.
            startActivity(intent);
        } else {
            // The upload data is built from the edits as DeviceDetails builds it: audio switched
            // to text is sent without its audio id
            List<String> audioFileIds = new ArrayList<>(mDeviceAudioIdList);
            try {
                List<String> audioToggleOnList = new JsonObjectConverter().toStringList(new JSONArray(
                        mPreferences.getString("com.fenrelia.ermsmessenger.audio_toggle_on_list", "")));
                for (int i = 0; i < audioToggleOnList.size(); i++) {
                    if (!Boolean.valueOf(audioToggleOnList.get(i))) {
                        audioFileIds.set(i, "");
                    }
                }
            } catch (JSONException e) {
                Timber.e(new RuntimeException(e), "Acknowledgements Error");
            }
            // Uses the response list that reconcileResponseData has just stored in SharedDataSet,
            // together with the original message texts.
            new CreateCampaignDataSet().createDataSetForUpload(audioFileIds, mDeviceLanguageList, mDeviceIdList,
                    mHtmlMessageListOriginal, mAcknowledgeQuestionList, SharedDataSet.getInstance().getResponseList(), true);
            // Review target: DeliverySettings, carrying both message lists.
            Intent deliverySettingsIntent = new Intent(this, DeliverySettings.class);
            deliverySettingsIntent.putExtra("com.fenrelia.ermsmessenger.original.html_message", mHtmlMessageListOriginal);
            deliverySettingsIntent.putExtra("com.fenrelia.ermsmessenger.modified.html_message", mHtmlMessageList);
            showFragmentAlert(Common.KEY_SENDER_IS_REVIEW_3_OPTIONS, String.format(getString(R.string.send_template_question), mTemplateName, mTemplateId),
                    getString(R.string.action_yes), getString(R.string.action_cancel), getString(R.string.action_review),
                    deliverySettingsIntent, mTemplateId);
        }
    }

    // ********************
    // generateNewIntent
    // ********************
    private void generateNewIntent(Intent intent) {
        // append array to intent
        if (isSenderSms) {
            // For SMS, the last computed character total is stored in preferences.
            mPreferences.edit().putInt("com.fenrelia.ermsmessenger.sender_is_sms", mSmsCharacterCounter).apply();
        }
        // The extras mirror the keys onCreate reads, so an intent built here carries the full
        // screen state, including the maps changed on this screen.
        intent.putExtra("com.fenrelia.ermsmessenger.language_name", mLanguageNameList);
        intent.putExtra("com.fenrelia.ermsmessenger.language_code", mLanguageCodeList);
        intent.putExtra("com.fenrelia.ermsmessenger.selected_language", mSelectedLanguage);
        intent.putExtra("com.fenrelia.ermsmessenger.media_audio_file_id", mDeviceAudioIdList);
        intent.putExtra("com.fenrelia.ermsmessenger.device_name", mDeviceNameList);
        intent.putExtra("com.fenrelia.ermsmessenger.device_name_position_in_list",
                mCurrentPositionOfDeviceInDevicesStateArrayList);
        //***************
        intent.putExtra("com.fenrelia.ermsmessenger.device_name_original_single", mItemName);
        intent.putExtra("com.fenrelia.ermsmessenger.language_concat_single", mDeviceId);
        intent.putExtra("com.fenrelia.ermsmessenger.device_name_single", itemNameConcat);
        intent.putExtra("com.fenrelia.ermsmessenger.device_id_language", mDeviceLanguageList);
        intent.putExtra("com.fenrelia.ermsmessenger.device_id_concatenated", mDeviceIdList);
        intent.putExtra("com.fenrelia.ermsmessenger.device_details", mDeviceDetails);
        intent.putExtra("com.fenrelia.ermsmessenger.modified.html_message", mHtmlMessageList);
        intent.putExtra("com.fenrelia.ermsmessenger.original.html_message", mHtmlMessageListOriginal);
        intent.putExtra("com.fenrelia.ermsmessenger.acknowledge_question_single", mAcknowledgeQuestion);
        intent.putExtra("com.fenrelia.ermsmessenger.acknowledge_question", mAcknowledgeQuestionList);
        intent.putExtra("com.fenrelia.ermsmessenger.acknowledge_response_text", mResponseTextMap);
        intent.putExtra("com.fenrelia.ermsmessenger.acknowledge_response_text_original", mResponseTextMapOriginal);
        intent.putExtra("com.fenrelia.ermsmessenger.acknowledge_response_affirmative", mResponseAffirmativeMap);
        intent.putExtra("com.fenrelia.ermsmessenger.acknowledge_response_number", mResponseNumberMap);
        intent.putExtra("com.fenrelia.ermsmessenger.selected_device_current_row", devicePositionInArray);
        intent.putExtra("com.fenrelia.ermsmessenger.multi_part_sms", isAMultiPartSMS);
        intent.putExtra("com.fenrelia.ermsmessenger.device_language_id_single", itemLanguageCode);
        intent.putExtra("com.fenrelia.ermsmessenger.template_id", mTemplateId);
        //***************
        intent.putExtra("com.fenrelia.ermsmessenger.language_name_single", deviceLanguage);
        intent.putExtra("com.fenrelia.ermsmessenger.force_language", isDeliveryForSpecificLanguage);
        intent.putExtra("com.fenrelia.ermsmessenger.number_of_template_languages", String.valueOf(mLanguageCount));
        intent.putExtra("com.fenrelia.ermsmessenger.html_message_single", mHtmlMessage);
        intent.putExtra("com.fenrelia.ermsmessenger.transfer_number", isCallTransferEnabled);
        intent.putExtra("com.fenrelia.ermsmessenger.conference", isConferenceEnabled);
        // ensure activity/fragment is destroyed, but starts a new one in its place
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    // ******************
    // updateResponseData
    // ******************
    private void updateResponseData(ArrayList<String> responseArrayList) {
        // An error anywhere below, such as a short event list or a non-numeric position, is logged
        // and leaves the maps as far as they were updated.
        try {
            if (responseArrayList != null) {
                // Snapshot of the affirmative keys, taken before filler keys are added; the filler
                // loop appends to this list as well.
                final List<String> theResponseAffirmativeMapKeys = new ArrayList<>(mResponseAffirmativeMap.keySet());
                // CHECK FOR MOBILE APP IN LANGUAGE
                boolean isMobileAppIncluded = false;
                // Any device id containing "MobileApp" makes every language code get MobileApp
                // filler entries.
                for (int i = 0; i < mDeviceIdList.size(); i++) {
                    if (mDeviceIdList.get(i).contains("MobileApp")) {
                        isMobileAppIncluded = true;
                        break;
                    }
                }
                int theResponseNumberMapSize = mResponseNumberMap.size();
                List<String> theResponseNumberMapKeys = new ArrayList<>(mResponseNumberMap.keySet());
                // For each language code and each j from 0 to the number-map size minus one, every
                // number key containing the digit text j adds "<code>_MobileApp_j" with "false"
                // and text "temp", overwriting existing values. Codes en and fr with keys
                // en_Email_1 and en_Email_2: j=0 matches nothing, j=1 adds en_MobileApp_1 and
                // fr_MobileApp_1.
                if (isMobileAppIncluded) {
                    for (int i = 0; i < mLanguageCodeList.size(); i++) {
                        for (int j = 0; j < theResponseNumberMapSize; j++) {
                            for (int k = 0; k < theResponseNumberMapKeys.size(); k++) {
                                if (theResponseNumberMapKeys.get(k).contains(String.valueOf(j))) {
                                    String theKey = mLanguageCodeList.get(i) + "_MobileApp_" + j;
                                    theResponseAffirmativeMapKeys.add(theKey);
                                    mResponseAffirmativeMap.put(theKey, "false");
                                    mResponseTextMap.put(theKey, "temp"); // filler text
                                }
                            }
                        }
                    }
                }
                String sender = responseArrayList.get(0);
                int positionAsPartialKey = Integer.valueOf(responseArrayList.get(1)) + 1; // we add +1 since key starts at number 1 not position 0
                String theValue = responseArrayList.get(2);
                switch (sender) {
                    case "EditText":
                        // Deletion tracking: clearing row position 1 adds response 2 to the set,
                        // and typing into it again removes it.
                        if (mDeletedEntries == null) {
                            mDeletedEntries = new HashSet<>();
                        }
                        if (theValue.equals("")) {
                            // key-number was removed so we add it
                            mDeletedEntries.add(positionAsPartialKey);
                        } else {
                            // key-number was re-added so we remove it
                            if (mDeletedEntries.contains(positionAsPartialKey)) {
                                mDeletedEntries.remove(positionAsPartialKey);
                            }
                        }
                        // Keep track of edited content
                        if (mDeviceModifiedMap == null) {
                            mDeviceModifiedMap = new HashMap<>();
                        }
                        // Marks this device, in the selected language, as edited.
                        mDeviceModifiedMap.put(mSelectedLanguage + "_" +
                                mCurrentPositionOfDeviceInDevicesStateArrayList, "false");
                        // EDIT TEXT (UPDATE values in key-value pair)
                        mResponseTextMap.put(mDeviceId + "_" + positionAsPartialKey, theValue);
                        mResponseTextMapOriginal.put(mDeviceId + "_" + positionAsPartialKey, theValue);
                        // A text edit keeps the response's affirmative state; a new response starts unticked
                        mResponseAffirmativeMap.put(mDeviceId + "_" + positionAsPartialKey,
                                String.valueOf(Boolean.valueOf(mResponseAffirmativeMap.get(mDeviceId + "_" + positionAsPartialKey))));
                        // The number is stored as text, e.g. "3" for key "<id>_3".
                        mResponseNumberMap.put(mDeviceId + "_" + positionAsPartialKey, String.valueOf(positionAsPartialKey));
                        // Ensure character count is visible for Response Message field
                        // Recipient information character count listener
                        mCharacterLimitTextView.setText(String.format(getString(R.string.response_message_character_count),
                                String.format(getString(R.string.response_message_response_header), (positionAsPartialKey)),
                                theValue.length(), RESPONSE_CHARACTER_LIMIT));
                        // REGARDLESS - we use language as Key + Response Number (LIKE: en_1)
                        if (isOriginalResponsePopulated) {
                            // Replace Number first
                            List<String> keysToBeAddedToMap = new ArrayList<>();
                            // Other devices' prefixes come from existing keys not containing
                            // mDeviceId, with the final character dropped, which strips a
                            // one-digit number and keeps the underscore. Editing response 3 with
                            // "fr_Email_2" present writes "fr_Email_3" with the same text, "false"
                            // and "3". Only devices that already have a response get the copy, and
                            // the original map is not changed for them.
                            for (int i = 0; i < theResponseAffirmativeMapKeys.size(); i++) {
                                String singleKey = theResponseAffirmativeMapKeys.get(i);
                                if (!singleKey.equals(mDeviceId + "_" + positionAsPartialKey)) {
                                    // Get the values un-edited context
                                    if (!singleKey.contains(mDeviceId)) {
                                        String theTargetKey = singleKey.substring(0, singleKey.length()
                                                - 1);
                                        keysToBeAddedToMap.add(theTargetKey);
                                    }
                                }
                            }
                            // Deduplicates the prefixes, since each device usually has several
                            // keys.
                            Set<String> set = new HashSet<>(keysToBeAddedToMap);
                            final List<String> distinctKeysToBeAddedToMap = new ArrayList<>(set);
                            for (int i = 0; i < distinctKeysToBeAddedToMap.size(); i++) {
                                String theNewKey = distinctKeysToBeAddedToMap.get(i) + positionAsPartialKey;
                                mResponseTextMap.put(theNewKey, theValue);
                                mResponseAffirmativeMap.put(theNewKey, "false");
                                mResponseNumberMap.put(theNewKey, String.valueOf(positionAsPartialKey));
                            }
                        } else {
                            // No original responses: build keys from the device id list
                            for (int i = 0; i < mDeviceIdList.size(); i++) {
                                // Without existing responses, every device id not containing
                                // mDeviceId gets "<id>_<n>" in all four maps, the original map
                                // included.
                                String singleKey = mDeviceIdList.get(i);
                                if (!singleKey.equals(mDeviceId + "_" + positionAsPartialKey)) {
                                    // Get the values un-edited context
                                    if (!singleKey.contains(mDeviceId)) {
                                        String theNewKey = mDeviceIdList.get(i) + "_" + positionAsPartialKey;
                                        mResponseTextMap.put(theNewKey, theValue);
                                        mResponseTextMapOriginal.put(theNewKey, theValue);
                                        mResponseAffirmativeMap.put(theNewKey, "false");
                                        mResponseNumberMap.put(theNewKey, String.valueOf(positionAsPartialKey));
                                    }
                                }
                            }
                        }
                        break;
                    // A tick or untick is applied only when the response number is at most the
                    // affirmative map's size; with three entries, position 4 (response 5) is
                    // ignored. The new value is then copied to every other device's key with the
                    // same number.
                    case "CheckBox":
                        // CHECKBOX
                        if (positionAsPartialKey <= mResponseAffirmativeMap.size()) {
                            // UPDATE
                            mResponseAffirmativeMap.put(mDeviceId + "_" + positionAsPartialKey, theValue);
                            // Update the other devices with the same response number
                            for (int i = 0; i < theResponseAffirmativeMapKeys.size(); i++) {
                                String singleKey = theResponseAffirmativeMapKeys.get(i);
                                if (!singleKey.equals(mDeviceId + "_" + positionAsPartialKey)) {
                                    // Get the values un-edited context
                                    if (!singleKey.contains(mDeviceId)) {
                                        // Rebuilding the key with the new number equals the key
                                        // itself only when the key already ends in that digit, so
                                        // ticking response 2 sets fr_Email_2 and leaves fr_Email_1
                                        // alone.
                                        String theTargetKey = singleKey.substring(0, singleKey.length()
                                                - 1) + positionAsPartialKey;
                                        if (singleKey.equals(theTargetKey)) {
                                            mResponseAffirmativeMap.put(theTargetKey, theValue);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    // A long press on non-empty text shows the whole response in an alert and
                    // leaves the data unchanged.
                    case "EditTextLongPress":
                        // EDIT TEXT (LONG PRESS)
                        if (theValue.length() > 0) {
                            // Hide keyboard
                            HideKeyboard.hideSoftKeyBoard(this);
                            // Show alert
                            showFragmentAlert(Common.KEY_SENDER_DEFAULT_ALL_PURPOSE, theValue, null, getString(R.string.action_close), null, null, "");
                        }
                        break;
                }
                // Refills the adapter's own list in place from the updated maps.
                mResponseRows.clear();
                mResponseRows.addAll(generateData());
            }
        } catch (Exception e) {
            Timber.e(new RuntimeException(e), "Acknowledgements Error");
        }
    }

    // ***********************
    // reconcileResponseData
    // ***********************
    private void reconcileResponseData() {
        // The question is taken from the field unless the empty-response go-back path is running.
        if (!wasEmptyResponseAlertTriggered) {
            mAcknowledgeQuestion = mResponseQuestionEditText.getText().toString();
        }
        // Recomputed below from this device's response lengths.
        mSmsCharacterCounter = 0;
        if (!wasEmptyResponseAlertTriggered) {
            // if you edit and remove the text from the text box for an original response, we use the original value unless you removed it
            List<String> theResponseAffirmativeMapKeys = new ArrayList<>(mResponseAffirmativeMap.keySet());
            // Restores originals into existing text keys. The loop index i, not the key's own
            // number, chooses which original entries (keys ending in the digits of i) are
            // restored, and only when the number after the last underscore of key i is not in
            // mDeletedEntries; Integer.valueOf needs that suffix to be numeric.
            for (int i = 0; i < theResponseAffirmativeMapKeys.size(); i++) {
                // Only when deletions are tracked and this position is not marked for deletion
                if (mDeletedEntries != null &&
                        !mDeletedEntries.contains(Integer.valueOf(theResponseAffirmativeMapKeys.get(i).substring
                                (theResponseAffirmativeMapKeys.get(i).lastIndexOf("_") + 1)))) {
                    // If not marked for deletion, we check current values to original
                    for (Map.Entry<String, String> map : mResponseTextMapOriginal.entrySet()) {
                        // endsWith() may or may not be the best option here
                        if (map.getKey().endsWith(String.valueOf(i))) {
                            if (mResponseTextMap.containsKey(map.getKey()) && map.getValue().length() > 0) {
                                mResponseTextMap.put(map.getKey(), map.getValue());
                            }
                        }
                    }
                }
            }
            // After we finish the above process, we remove any empty fields
            Iterator<Map.Entry<String, String>> it = mResponseTextMap.entrySet().iterator();
            while (it.hasNext()) {
                if (it.next().getValue().isEmpty()) {
                    it.remove();
                }
            }
            // Text original map (this will either add or update depending on if key value existed same as current)
            mResponseTextMapOriginal.clear();
            mResponseTextMapOriginal.putAll(mResponseTextMap);
            // We grab the original clicks from mResponseAffirmativeMap
            Map<String, String> previousAffirmativeMap = new HashMap<>(mResponseAffirmativeMap);
            mResponseAffirmativeMap.clear();
            List<String> textMapKeys = new ArrayList<>(mResponseTextMap.keySet());
            for (int i = 0; i < textMapKeys.size(); i++) {
                // Put the original values back in
                mResponseAffirmativeMap.put(textMapKeys.get(i), previousAffirmativeMap.get(textMapKeys.get(i)));
            }
            // Persist the response maps
            JSONObject jsonObjectNumber = new JSONObject(mResponseNumberMap);
            if (jsonObjectNumber.length() > 0) {
                mPreferences.edit().putString("com.fenrelia.ermsmessenger.acknowledge_number_json_object",
                        jsonObjectNumber.toString()).apply();
            }
            JSONObject jsonObjectText = new JSONObject(mResponseTextMap);
            if (jsonObjectText.length() > 0) {
                mPreferences.edit().putString("com.fenrelia.ermsmessenger.acknowledge_text_json_object",
                        jsonObjectText.toString()).apply();
            }
            JSONObject jsonObjectAffirmative = new JSONObject(mResponseAffirmativeMap);
            if (jsonObjectAffirmative.length() > 0) {
                mPreferences.edit().putString("com.fenrelia.ermsmessenger.acknowledge_affirm_json_object",
                        jsonObjectAffirmative.toString()).apply();
            }
            JSONArray jsonArrayQuestion = new JSONArray(mAcknowledgeQuestionList);
            if (jsonArrayQuestion.length() > 0) {
                mPreferences.edit().putString("com.fenrelia.ermsmessenger.acknowledge_question_json_array",
                        jsonArrayQuestion.toString()).apply();
            }
            // map sort
            Map<String, String> responseTextMapSorted = new TreeMap<>();
            Map<String, Integer> responseNumberMapSorted = new TreeMap<>();
            Map<String, Boolean> responseAffirmativeMapSorted = new TreeMap<>();
            // sort the keys and their values in ResponseNumberMap, ResponseAffirmativeMap, and ResponseTextMap
            for (int i = -1; i <= theResponseAffirmativeMapKeys.size(); i++) {
                for (Map.Entry<String, String> map : mResponseTextMap.entrySet()) {
                    // endsWith() may or may not be the best option here
                    if (map.getKey().endsWith(String.valueOf(i))) {
                        String key = map.getKey();
                        responseTextMapSorted.put(key, map.getValue());
                        responseNumberMapSorted.put(key, i);
                        responseAffirmativeMapSorted.put(key, Boolean.valueOf(mResponseAffirmativeMap.get(key)));
                    }
                }
            }
            // Create the upload map values
            ArrayList<Map> responsesArrayList = new ArrayList<>();
            // Each response becomes a map holding its number, affirmative flag, HTML-escaped text
            // and a marker entry whose key and value are the device prefix, e.g. "en_Email" from
            // "en_Email_2"; the marker is what groups it by device below.
            for (Map.Entry<String, String> entry : responseTextMapSorted.entrySet()) {
                String key = entry.getKey();
                int responseNumber = responseNumberMapSorted.get(key);
                String responseText = responseTextMapSorted.get(key);
                boolean responseAffirmative = responseAffirmativeMapSorted.get(key);
                Map<String, Object> responsesMapSingle = new HashMap<>();
                responsesMapSingle.put("ResponseNumber", responseNumber);
                responsesMapSingle.put("Affirmative", responseAffirmative);
                responsesMapSingle.put("Text", TextUtils.htmlEncode(responseText));
                String adjustedKey = key.substring(0, key.lastIndexOf("_"));
                responsesMapSingle.put(adjustedKey, adjustedKey);
                // Only prefixes containing mDeviceId count toward the character total.
                if (adjustedKey.contains(mDeviceId)) {
                    mSmsCharacterCounter += responseTextMapSorted.get(key).length();
                }
                //=== Add to List (ArrayList<Map>) ===
                responsesArrayList.add(responsesMapSingle);
            }

            // Create main list
            List<List> responseListsForUpload = new ArrayList<>();
            // One list per entry of mDeviceIdList, in that order, holding the response maps whose
            // marker equals that id; a device with no responses gets an empty list.
            for (int i = 0; i < mDeviceIdList.size(); i++) {
                List<Map> deviceResponses = new ArrayList<>();
                for (int j = 0; j < responsesArrayList.size(); j++) {
                    if (responsesArrayList.get(j).containsKey(mDeviceIdList.get(i))) {
                        deviceResponses.add(responsesArrayList.get(j));
                    }
                }
                //=== Add to List (List<Map>) ===
                responseListsForUpload.add(deviceResponses);
            }

            // Non-SMS: acknowledgements are marked enabled and the list is stored for upload, and
            // the caller handles navigation.
            if (!isSenderSms) {
                // Not SMS
                mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.acknowledge_temporarily_disabled", false).apply();
                mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.acknowledge_modified_disabled", false).apply();
                mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.acknowledgements_enabled", true).apply();
                SharedDataSet.getInstance().setResponseList(responseListsForUpload);
            } else {
                // SMS
                mSmsCharacterCounter = mSmsCharacterCounter + mHtmlMessage.length() +
                        mAcknowledgeQuestion.length();
                if (mSmsCharacterCounter <= MAX_CHARACTERS_FOR_SMS) {
                    // SMS characters are less than the max limit
                    Intent intent = new Intent(this, DeviceDetails.class);
                    mAcknowledgeQuestion = mResponseQuestionEditText.getText().toString();
                    intent.putExtra("com.fenrelia.ermsmessenger.acknowledge_question_single", mAcknowledgeQuestion);
                    // With some response left, acknowledgements are enabled, the list is stored,
                    // and the screen navigates or asks to send; with none, the empty-response
                    // alert appears with its go-back intent.
                    if (!mResponseTextMap.values().isEmpty()) {
                        // enable acknowledgements
                        mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.acknowledge_temporarily_disabled", false).apply();
                        mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.acknowledge_modified_disabled", false).apply();
                        mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.acknowledgements_enabled", true).apply();
                        SharedDataSet.getInstance().setResponseList(responseListsForUpload);
                        generateNewIntent(intent);
                        startOrAskToSend(intent);
                    } else {
                        // empty message alert
                        showFragmentAlert(Common.KEY_SENDER_IS_EMPTY_ACKNOWLEDGEMENT_RESPONSE_WITH_GO_BACK_OPTION, getString(R.string.response_delete_error_body), getString(R.string.action_yes), getString(R.string.action_no),
                                null, intent, "");
                    }
                } else {
                    // SMS over max character limit
                    // pop an alert
                    showFragmentAlert(Common.KEY_SENDER_DEFAULT_ALL_PURPOSE, String.format(getString(R.string.sms_over_limit_warning),
                            MAX_CHARACTERS_FOR_SMS, mSmsCharacterCounter),
                            null, getString(R.string.action_close), null, null, "");
                }
            }
        } else {
            // Go-back path: acknowledgements are switched off and no response list is kept for
            // upload.
            if (!isSenderSms) {
                // Disable Acknowledgments
                mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.acknowledge_temporarily_disabled", true).apply();
                mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.acknowledge_modified_disabled", true).apply();
                mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.acknowledgements_enabled", false).apply();
                SharedDataSet.getInstance().setResponseList(null);
            } else {
                // SMS: check the character limit
                mSmsCharacterCounter = mSmsCharacterCounter + mHtmlMessage.length() +
                        mAcknowledgeQuestion.length();
                // SMS still applies the limit check. Within it the list is cleared and, if any
                // text remains, the disabled flags are set and DeviceDetails starts directly,
                // without the send prompt.
                if (mSmsCharacterCounter <= MAX_CHARACTERS_FOR_SMS) {
                    // Disable Acknowledgements
                    SharedDataSet.getInstance().setResponseList(null);
                    Intent intent = new Intent(this, DeviceDetails.class);
                    mAcknowledgeQuestion = mResponseQuestionEditText.getText().toString();
                    intent.putExtra("com.fenrelia.ermsmessenger.acknowledge_question_single", mAcknowledgeQuestion);
                    if (!mResponseTextMap.values().isEmpty()) {
                        mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.acknowledge_temporarily_disabled", true).apply();
                        mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.acknowledge_modified_disabled", true).apply();
                        mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.acknowledgements_enabled", false).apply();
                        generateNewIntent(intent);
                        startActivity(intent);
                    }
                } else {
                    // Over the limit: the alert states the limit and the computed total, and
                    // nothing else happens.
                    showFragmentAlert(Common.KEY_SENDER_DEFAULT_ALL_PURPOSE, String.format(getString(R.string.sms_over_limit_warning),
                            MAX_CHARACTERS_FOR_SMS, mSmsCharacterCounter),
                            null, getString(R.string.action_close), null, null, "");
                }
            }
        }
    }
}
