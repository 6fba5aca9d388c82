/*
 * Shows the details of one message template and lets the user check its text or audio per language
 * before moving on to devices, recipients, advanced options or sending. onCreateView builds the
 * views and starts a JsonDownloader request. Results come back as local broadcasts to
 * mMessageReceiver, which is registered between onResume and onPause and fills parallel per-device
 * lists, language lists and acknowledgement maps, then builds the language spinner and the
 * three-row options list. In single-pane mode the data goes to the host activity through the
 * listener interfaces declared at the end; in two-pane mode processSendAction checks character
 * limits and empty messages and starts the next activity itself. SharedPreferences carry state
 * between this fragment and the activities it starts.
 */
package com.fenrelia.ermsmessenger.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zensarex.TemplateDetailCustomAdapter;
import com.zensarex.TemplateDetailCustomizedItem;
import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.data.JsonObjectConverter;
import com.fenrelia.ermsmessenger.utility.AlertGenerator;
import com.fenrelia.ermsmessenger.utility.AudioManagerErms;
import com.fenrelia.ermsmessenger.utility.BlankAndNullCheck;
import com.fenrelia.ermsmessenger.utility.CheckBoxFormatter;
import com.fenrelia.ermsmessenger.utility.Common;
import com.fenrelia.ermsmessenger.utility.CustomToastMessage;
import com.lordenex.JsonDownloader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Fragment that depends on its host activity for listener callbacks in single-pane mode and on the
 * "com.fenrelia.ermsmessenger.basic_intent" local broadcast for all of its downloaded data.
 */
public class TemplateDetailFragment extends Fragment {
    /**
     * Constants
     */
    // Create Screen flag
    private static final String CAN_CREATE_SCREEN = "CAN_CREATE_SCREEN";
    // ProgressBar Type
    private static final int PROGRESS_BAR_TYPE = 0;
    // Toast Offset
    private static final int TOAST_OFFSET = 10;
    /**
     * Rows of the options list: devices, recipients and advanced options, in that order, matching
     * the positions handled by the click switch in createListView. The field is static, so one
     * list is shared by every instance and is rebuilt whenever the receiver or a state restore
     * calls createListView.
     */
    private static ArrayList<TemplateDetailCustomizedItem> mDetailsOptions;
    /**
     * Static copy of the R.bool.isTwoPaneMode resource, set in onCreate. While it is false the
     * five callbacks must be non-null, and every use of them in this class is guarded by this
     * flag.
     */
    private static boolean isTwoPaneMode;
    /**
     * Objects, Lists, Booleans, Intents, and Integers
     */
    private int mCurrentPositionOfDevice;
    /**
     * Key "<language code>_<original device name>_<device details>" for the selected language's
     * first device, built in generateData; it indexes both the downloaded-audio map and the
     * overwritten-audio JSON map.
     */
    private String mSearchKey;
    /**
     * Read from preferences in onCreate; when this flag or the single-device flag is set, the
     * receiver rebuilds the message lists from the JSON stored in preferences instead of taking
     * them from the broadcast.
     */
    private boolean isMessageModifiedForUpload;
    private boolean isSingleMessageModifiedForUpload;
    /**
     * When true, the receiver restores the acknowledgement maps and question list from preferences
     * JSON rather than from the broadcast extras.
     */
    private boolean isAcknowledgementModified;
    /**
     * This flag and the next are the two gates of createSpinner: the spinner is built only after
     * both the device part and the language part of the broadcast have been handled, in whichever
     * order they arrive.
     */
    private boolean isLanguageListAvailable = false;
    private boolean isMediaTypeListAvailable = false;
    /**
     * Number of template languages, set in generateData from the language name list, saved across
     * restarts and passed on as a String extra.
     */
    private int mLanguageCount;
    private String mTemplateId;
    private String mTemplateName;
    private String mSelectedLanguage;
    private boolean isConferenceEnabled;
    private boolean isCallTransferEnabled;
    /**
     * The five callbacks are the host activity cast to each listener interface in onAttach; in
     * two-pane mode they stay null.
     */
    private FragmentSelectedPositionListListener mSelectedPositionCallback;
    private FragmentCurrentDevicesListListener mDeviceListCallback;
    private FragmentLanguageCodeAndNameMapListener mDeviceLanguageCallback;
    private FragmentHtmlMessageListModifiedListener mHtmlMessageListModifiedCallback;
    private FragmentHtmlMessageListOriginalListener mHtmlMessageListOriginalCallback;
    /**
     * Parallel per-device lists: index i of the name, language, audio id, id, details and both
     * message lists all describe the same device, so they must keep the same order and length.
     */
    private ArrayList<String> mDeviceNameList;
    private ArrayList<String> mDeviceLanguageList;
    /**
     * Original device names, used for the search key in generateData and for matching media types
     * to devices when the input length limit is computed.
     */
    private List<String> mDeviceNameListOriginal;
    private ArrayList<String> mLanguageCodeList;
    private ArrayList<String> mLanguageNameList;
    private ArrayList<String> mDeviceAudioIdList;
    private ArrayList<String> mHtmlMessageList;
    private ArrayList<String> mOriginalHtmlMessageList;
    private ArrayList<String> mAcknowledgeQuestionList;
    /**
     * Acknowledgement maps from the broadcast or from preferences; the receiver clears and refills
     * them in place, so they must be non-null by then, which onCreateView ensures.
     */
    private HashMap<String, String> mResponseNumberMap;
    private HashMap<String, String> mResponseTextMap;
    private HashMap<String, String> mResponseTextMapOriginal;
    private HashMap<String, String> mResponseAffirmativeMap;
    private ArrayList<String> mDeviceIdList;
    private ArrayList<String> mDeviceDetails;
    private Map<String, String> mDeviceLanguageMap;
    /**
     * Media type named by the broadcast as unsupported; a non-empty value stops screen creation
     * and makes every send path show the unsupported-template alert instead.
     */
    private String mBlockedMediaType;
    /**
     * Filled by loadMediaTypes with parallel entries: display labels of the media types and their
     * character limits as Strings. processSendAction reads both, so loadMediaTypes is called
     * before it on every path.
     */
    private ArrayList<String> mMediaTypeList;
    private ArrayList<String> mMessageLengthList;
    private CheckBoxFormatter checkBoxFormatter;
    private boolean isDeliveryForSpecificLanguage;
    /**
     * Set true when device data arrives and false when a blocked media type is reported; it
     * decides whether the rest of the device section runs and whether a two-pane send may
     * continue.
     */
    private boolean mShouldContinueWithCreatingScreenContent;
    /**
     * Search key to audio file name for every file downloaded successfully; read from and written
     * back to preferences as a JSON object.
     */
    private Map<String, String> mAudioFileDownloadStatus;
    /**
     * Original messages of every device that uses the selected language; generateData refills it
     * and shows its first entry in the edit text.
     */
    private ArrayList<String> searchResultsArrayList;
    private String mAudioFileName;
    private JsonObjectConverter mJsonObjectConverter;
    private JsonDownloader jsonDownloader;
    private CustomToastMessage displayCustomToastMessage;
    private boolean canMoveToNewActivityOrSend;
    /**
     * Options row chosen in two-pane mode (0 devices, 1 recipients, 2 advanced options);
     * processSendAction switches on it to decide how to start the next activity.
     */
    private int theSelectedPosition;
    /**
     * ListItem Device
     */
    private TextView mHeaderTextView;
    private Spinner mSpinner;
    private ListView mListView;
    private TextView mTextView;
    private LinearLayout mEditTextMessageLayout;
    private EditText mEditTextMessage;
    /**
     * Audio Player Controls
     */
    private LinearLayout mAudioPlayerLinearLayout;
    private SeekBar mSeekBar;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;
    /**
     * ProgressDialog
     */
    private ProgressDialog mDownloadDataProgressDialog;
    private ProgressDialog mDownloadAudioProgressDialog;
    /**
     * Shared Preferences
     */
    private SharedPreferences mPreferences;
    /**
     * One-slot filter array shared by onCreateView (default limit) and the receiver (per-device
     * limit); replacing slot 0 and calling setFilters again swaps the limit.
     */
    private final InputFilter[] mFilters = new InputFilter[1];
    /**
     * Current playback position in milliseconds, copied into the seek bar whose maximum is the
     * file duration.
     */
    private double mDownloadAudioTimeElapsed = 0.0;
    /**
     * Set by generateData when the overwritten-audio map holds the current search key;
     * putTemplateExtras then adds the key to that map, or removes it when this is false.
     */
    private boolean isAudioFileOverWrittenForSelectedLanguage;
    private boolean isAMultiPartSMS;
    /**
     * Set true on a fresh start or a language change; onSaveInstanceState stores it under the
     * audio-toggle key and onCreateView restores it from there.
     */
    private boolean isThisANewView;
    /**
     * A single receiver for every broadcast on the basic intent action. Each block below tests its
     * own extras key, so one intent can trigger several blocks, and they run in the order written.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Device data block: resets the no-device flag, takes the per-device lists, checks
                // for an unsupported media type and, when screen creation may continue, sets the
                // input limit, message lists and acknowledgement data.
                if (extras.containsKey("com.fenrelia.ermsmessenger.device_name")) {
                    mShouldContinueWithCreatingScreenContent = true;
                    canMoveToNewActivityOrSend = true;
                    mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.no_device", false).apply();
                    mDownloadDataProgressDialog.hide();
                    mDeviceNameList = extras.getStringArrayList("com.fenrelia.ermsmessenger.device_name");
                    if (!isTwoPaneMode) {
                        // Send extra information to the host activity
                        mDeviceListCallback.theDevicesArrayList(mDeviceNameList);
                    }
                    mDeviceAudioIdList = extras.getStringArrayList("com.fenrelia.ermsmessenger.media_audio_file_id");
                    mDeviceNameListOriginal = extras.getStringArrayList("com.fenrelia.ermsmessenger.device_name_original_complete");
                    mBlockedMediaType = extras.getString("com.fenrelia.ermsmessenger.unsupported_template");
                    // A blocked media type ends screen creation. Single-pane mode gives the alert
                    // an intent back to the template list; two-pane mode passes the received
                    // broadcast intent through.
                    if (mBlockedMediaType != null && !mBlockedMediaType.equals("")) {
                        mShouldContinueWithCreatingScreenContent = false;
                        if (!isTwoPaneMode) {
                            Intent goToTemplateListActivity = new Intent(getActivity(), TemplateList.class);
                            showFragmentAlert(Common.KEY_SENDER_IS_UNSUPPORTED_TEMPLATE_WITH_INTENT, String.format(getResources().getString(R.string.invalid_social_media_template_body), mBlockedMediaType, mTemplateName), null, getResources().getString(R.string.action_close), null, goToTemplateListActivity, mTemplateId);

                        } else {
                            showFragmentAlert(Common.KEY_SENDER_IS_UNSUPPORTED_TEMPLATE, String.format(getResources().getString(R.string.invalid_social_media_template_body), mBlockedMediaType, mTemplateName), null, getResources().getString(R.string.action_close), null, intent, mTemplateId);
                        }
                    }
                    if (mShouldContinueWithCreatingScreenContent) {
                        try {
                            // Parses the system info JSON saved in preferences; a missing or
                            // malformed value lands in the JSONException handler below and leaves
                            // the edit text limit unchanged.
                            JSONObject jsonObject = new JSONObject(mPreferences.getString("com.fenrelia.ermsmessenger.system_info_json", ""));
                            JSONArray mediaTypes = jsonObject.getJSONArray("MediaTypes");
                            // These locals are not the fields mMediaTypeList and
                            // mMessageLengthList, which are left untouched here and are filled
                            // only by loadMediaTypes. The local limits are Integers, while the
                            // field holds Strings.
                            List<Integer> messageLengths = new ArrayList<Integer>();
                            List<String> mediaTypeNames = new ArrayList<String>();
                            for (int i = 0; i < mediaTypes.length(); i++) {
                                String media = mediaTypes.getJSONObject(i).getString("MediaType");
                                // The same five media types are skipped in loadMediaTypes. Both
                                // lists must stay in step, or the length filter and the over-limit
                                // check will look at different media types.
                                if (!media.equals("AppArmor") && !media.equals("Twitter") && !media.equals("Facebook") && !media.equals("Alertus") && !media.equals("Rss")) {
                                    if (mediaTypes.getJSONObject(i).getInt("MessageLength") > 0) {
                                        messageLengths.add(mediaTypes.getJSONObject(i).getInt("MessageLength"));
                                        mediaTypeNames.add(mediaTypes.getJSONObject(i).getString("MediaType"));
                                    }
                                }
                            }
                            try {
                                // Collects the limit of every media type whose name contains an
                                // original device name, ignoring case, and applies the largest.
                                // For example, limits 160 and 1000 matching two devices give a
                                // 1000-character filter. With no match the set is empty,
                                // Collections.max throws NoSuchElementException, the catch logs
                                // it, and the 6000-character default from onCreateView stays.
                                Set<Integer> deviceMessageLengths = new HashSet<>();
                                for (int i = 0; i < mediaTypeNames.size(); i++)
                                    if (mDeviceNameListOriginal != null) {
                                        for (int j = 0; j < mDeviceNameListOriginal.size(); j++) {
                                            if (mediaTypeNames.get(i).toLowerCase().contains(mDeviceNameListOriginal.get(j).toLowerCase())) {
                                                deviceMessageLengths.add(messageLengths.get(i));
                                            }
                                        }
                                    }
                                int maxValue = Collections.max(deviceMessageLengths);
                                if (maxValue != 0) {
                                    mFilters[0] = new InputFilter.LengthFilter(maxValue);
                                    mEditTextMessage.setFilters(mFilters);
                                }
                            } catch (Exception e) {
                                RuntimeException ex = new RuntimeException(e);
                                Timber.e(ex, "deviceMessageLengths Error");
                            }
                        } catch (JSONException e) {
                            RuntimeException ex = new RuntimeException(e);
                            Timber.e(ex, "System Info Error");
                        }
                        // The header names the first device in the received list.
                        if (mTextView != null && mDeviceNameList != null) {
                            mTextView.setText(String.format(getString(R.string.device_details_header_alt), mDeviceNameList.get(0)));
                        }
                        // Unless the toggled-content preference is set, the message lists are
                        // refreshed. Unmodified templates take both lists from the broadcast;
                        // modified ones are rebuilt from the two JSON arrays saved in preferences,
                        // read at the same index so the modified array must be at least as long as
                        // the original.
                        if (mEditTextMessage != null && mOriginalHtmlMessageList != null) {
                            if (!mPreferences.getBoolean("com.fenrelia.ermsmessenger.edit_text_toggled_content", false)) {
                                if (!isSingleMessageModifiedForUpload && !isMessageModifiedForUpload) {
                                    mOriginalHtmlMessageList = extras.getStringArrayList("com.fenrelia.ermsmessenger.original.html_message");
                                    mHtmlMessageList = extras.getStringArrayList("com.fenrelia.ermsmessenger.modified.html_message");
                                } else {
                                    try {
                                        JSONArray jsonArrayOriginal = new JSONArray(mPreferences.getString("com.fenrelia.ermsmessenger.original.html_message", ""));
                                        JSONArray jsonArrayModified = new JSONArray(mPreferences.getString("com.fenrelia.ermsmessenger.modified.html_message", ""));
                                        // An empty stored array leaves the current lists untouched
                                        // rather than clearing them.
                                        if (jsonArrayOriginal.length() > 0) {
                                            mOriginalHtmlMessageList.clear();
                                            mHtmlMessageList.clear();
                                            for (int i = 0; i < jsonArrayOriginal.length(); i++) {
                                                mOriginalHtmlMessageList.add(jsonArrayOriginal.getString(i));
                                                mHtmlMessageList.add(jsonArrayModified.getString(i));
                                            }
                                        }
                                    } catch (JSONException e) {
                                        RuntimeException ex = new RuntimeException(e);
                                        Timber.e(ex, "HTML/Original HTML Message Error");
                                    }
                                }
                            }
                            // Single-pane hosts get both lists so they can pass them to the
                            // activities they start.
                            if (!isTwoPaneMode) {
                                mHtmlMessageListModifiedCallback.theHtmlMessageModifiedArrayList(mHtmlMessageList);
                                mHtmlMessageListOriginalCallback.theHtmlMessageOriginalArrayList(mOriginalHtmlMessageList);
                            }
                        }
                        // Marks the device half as ready; createSpinner builds the spinner only if
                        // the language half is already in too, otherwise the language block builds
                        // it later.
                        isMediaTypeListAvailable = true;
                        createSpinner();
                        mDeviceLanguageList = extras.getStringArrayList("com.fenrelia.ermsmessenger.device_id_language");
                        mDeviceIdList = extras.getStringArrayList("com.fenrelia.ermsmessenger.device_id_concatenated");
                        mDeviceDetails = extras.getStringArrayList("com.fenrelia.ermsmessenger.device_details");
                        mAcknowledgeQuestionList = extras.getStringArrayList("com.fenrelia.ermsmessenger.acknowledge_question");
                        // Unmodified acknowledgements come from the broadcast. Modified ones are
                        // rebuilt from four preferences JSON values; each map or list is cleared
                        // and refilled only when its stored JSON is non-empty, and the text value
                        // goes into both the text map and the original text map.
                        if (!isAcknowledgementModified) {
                            mResponseAffirmativeMap = (HashMap<String, String>) extras.getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_affirmative");
                            mResponseTextMap = (HashMap<String, String>) extras.getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_text");
                            mResponseTextMapOriginal = (HashMap<String, String>) extras.getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_text_original");
                            mResponseNumberMap = (HashMap<String, String>) extras.getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_number");
                        } else {
                            try {
                                JSONObject jsonObjectText = new JSONObject(mPreferences.getString("com.fenrelia.ermsmessenger.acknowledge_text_json_object", ""));
                                if (jsonObjectText.length() > 0) {
                                    mResponseTextMap.clear();
                                    mResponseTextMapOriginal.clear();
                                    Iterator<?> deviceIterator = jsonObjectText.keys();
                                    while (deviceIterator.hasNext()) {
                                        String key = (String) deviceIterator.next();
                                        Object value = jsonObjectText.get(key);
                                        mResponseTextMap.put(key, value.toString());
                                        mResponseTextMapOriginal.put(key, value.toString());
                                    }
                                }
                                JSONObject jsonObjectAck = new JSONObject(mPreferences.getString("com.fenrelia.ermsmessenger.acknowledge_affirm_json_object", ""));
                                if (jsonObjectAck.length() > 0) {
                                    mResponseAffirmativeMap.clear();
                                    Iterator<?> deviceAckIterator = jsonObjectAck.keys();
                                    while (deviceAckIterator.hasNext()) {
                                        String key = (String) deviceAckIterator.next();
                                        Object value = jsonObjectAck.get(key);
                                        mResponseAffirmativeMap.put(key, value.toString());
                                    }
                                }
                                JSONObject jsonObjectNumber = new JSONObject(mPreferences.getString("com.fenrelia.ermsmessenger.acknowledge_number_json_object", ""));
                                if (jsonObjectNumber.length() > 0) {
                                    mResponseNumberMap.clear();
                                    Iterator<?> deviceNumberIterator = jsonObjectNumber.keys();
                                    while (deviceNumberIterator.hasNext()) {
                                        String key = (String) deviceNumberIterator.next();
                                        Object value = jsonObjectNumber.get(key);
                                        mResponseNumberMap.put(key, value.toString());
                                    }
                                }
                                JSONArray jsonArray = new JSONArray(mPreferences.getString("com.fenrelia.ermsmessenger.acknowledge_question_json_array", ""));
                                if (jsonArray.length() > 0) {
                                    mAcknowledgeQuestionList.clear();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        mAcknowledgeQuestionList.add(jsonArray.getString(i));
                                    }
                                }
                            } catch (JSONException e) {
                                mResponseAffirmativeMap = (HashMap<String, String>) extras.getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_affirmative");
                                mResponseTextMap = (HashMap<String, String>) extras.getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_text");
                                mResponseTextMapOriginal = (HashMap<String, String>) extras.getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_text_original");
                            }
                        }
                    }
                }
                // Language Details
                if (extras.containsKey("com.fenrelia.ermsmessenger.language_code")) {
                    // Language block: parallel code and name lists plus delivery flags. The
                    // code-to-name map is built by index, so codes ["en", "es"] and names
                    // ["English", "Spanish"] give {en=English, es=Spanish}; the name list must be
                    // at least as long as the code list.
                    mLanguageCodeList = extras.getStringArrayList("com.fenrelia.ermsmessenger.language_code");
                    mLanguageNameList = extras.getStringArrayList("com.fenrelia.ermsmessenger.language_name");
                    isDeliveryForSpecificLanguage = extras.getBoolean("com.fenrelia.ermsmessenger.force_language");
                    isCallTransferEnabled = extras.getBoolean("com.fenrelia.ermsmessenger.transfer_number");
                    isConferenceEnabled = extras.getBoolean("com.fenrelia.ermsmessenger.conference");
                    isAMultiPartSMS = extras.getBoolean("com.fenrelia.ermsmessenger.multi_part_sms");
                    isLanguageListAvailable = true;
                    // Marks the language half as ready and builds the spinner if the device half
                    // has already arrived.
                    createSpinner();
                    mDeviceLanguageMap = new HashMap<>();
                    for (int i = 0; i < mLanguageCodeList.size(); i++) {
                        mDeviceLanguageMap.put(mLanguageCodeList.get(i), mLanguageNameList.get(i));
                    }
                    if (!isTwoPaneMode) {
                        // Send extra information to the host activity
                        mDeviceLanguageCallback.theDevicesLanguageMap(mDeviceLanguageMap);
                    }
                }
                // Acknowledgment ORDER DETAILS
                if (extras.containsKey("com.fenrelia.ermsmessenger.acknowledge_device_order_details_json")) {
                    mPreferences.edit().putString(extras.getString("com.fenrelia.ermsmessenger.acknowledge_device_order_details_json"), "").apply();
                }

                // No devices: the wait dialog is hidden, a toast is shown, and the persisted
                // no-device flag is set; the device block clears it again when devices arrive.
                if (extras.containsKey("com.fenrelia.ermsmessenger.no_device")) {
                    if (mDownloadDataProgressDialog != null) {
                        mDownloadDataProgressDialog.hide();
                    }
                    toastNoDeviceFound();
                    canMoveToNewActivityOrSend = false;
                    mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.no_device", true).apply();
                }
                // Send Operation Starts
                if (extras.containsKey("com.fenrelia.ermsmessenger.template_send_started")) {
                    if (mDownloadDataProgressDialog != null) {
                        mDownloadDataProgressDialog.setMessage(String.format(getString(R.string.send_template_started), mTemplateName));
                        mDownloadDataProgressDialog.show();
                    }
                }
                // Send was triggered
                if (extras.containsKey("com.fenrelia.ermsmessenger.send_was_triggered")) {
                    if (mDeviceNameList != null && mDeviceNameList.size() > 0) {
                        if (!isTwoPaneMode) {
                            Intent templateListIntent = new Intent(getActivity(), TemplateList.class);
                            ((TemplateDetailsActivity) getActivity()).processSendAction(putTemplateExtras(templateListIntent), TemplateDetailsActivity.class.getSimpleName());
                        } else {
                            if (mShouldContinueWithCreatingScreenContent) {
                                Intent deliverySettingsIntent = new Intent(getActivity(), DeliverySettings.class);
                                deliverySettingsIntent.putExtra("com.fenrelia.ermsmessenger.original.html_message", mOriginalHtmlMessageList);
                                intent.putExtra("com.fenrelia.ermsmessenger.modified.html_message", mHtmlMessageList);
                                loadMediaTypes();
                                processSendAction(putTemplateExtras(deliverySettingsIntent), "Send_Campaign");
                            } else {
                                showFragmentAlert(Common.KEY_SENDER_IS_UNSUPPORTED_TEMPLATE, String.format(getResources().getString(R.string.invalid_social_media_template_body), mBlockedMediaType, mTemplateName), null, getResources().getString(R.string.action_close), null, intent, mTemplateId);
                            }
                        }
                    } else {
                        toastNoDeviceFound();
                    }
                    mPauseButton.performClick();
                    hideSoftKeyBoard();
                }
                // Send Operation Completed successfully
                if (extras.containsKey("com.fenrelia.ermsmessenger.template_send_completed")) {
                    if (mDownloadDataProgressDialog != null) {
                        mDownloadDataProgressDialog.hide();
                    }
                    if (!isTwoPaneMode) {
                        Intent goToTemplateListActivity = new Intent(getActivity(), TemplateList.class);
                        showFragmentAlert(Common.KEY_SENDER_IS_UPLOAD_SUCCESSFUL_WITH_INTENT, String.format(getResources().getString(R.string.send_template_success_with_intent), mTemplateName), getString(R.string.action_yes), getResources().getString(R.string.action_close), null, goToTemplateListActivity, mTemplateId);
                    } else {
                        showFragmentAlert(Common.KEY_SENDER_IS_UPLOAD_SUCCESSFUL, String.format(getResources().getString(R.string.send_template_success), mTemplateName), null, getResources().getString(R.string.action_close), null, intent, mTemplateId);
                    }
                }
                // Can Send or Not
                if (extras.containsKey("com.fenrelia.ermsmessenger.can_send_message") && extras.containsKey("com.fenrelia.ermsmessenger.who_is_the_trigger")) {
                    boolean isMessengerSendEnabled = extras.getBoolean("com.fenrelia.ermsmessenger.can_send_message");
                    String sender = extras.getString("com.fenrelia.ermsmessenger.who_is_the_trigger");
                    if (sender != null && sender.equals("com.fenrelia.ermsmessenger.other_triggered_home_activity")) {
                        if (isMessengerSendEnabled) {
                            // Download Stakeholder Type Code
                            jsonDownloader.downloadProfileInfoStakeHolderTypeCode();
                            // Download Media Types
                            jsonDownloader.downloadMediaTypes(mTemplateId);
                            // Get Original HTML Message and Downloaded Audio File Id's
                            jsonDownloader.downloadSingleTemplate(mTemplateId);
                            // Details List
                            mDetailsOptions = new ArrayList<>();
                            mDetailsOptions.add(new TemplateDetailCustomizedItem(getString(R.string.list_item_devices)));
                            mDetailsOptions.add(new TemplateDetailCustomizedItem(getString(R.string.list_item_recipients)));
                            mDetailsOptions.add(new TemplateDetailCustomizedItem(getString(R.string.list_item_advanced_options)));
                            createListView();
                        } else {
                            if (mDownloadDataProgressDialog != null) {
                                mDownloadDataProgressDialog.hide();
                            }
                            Intent goToHomeActivity = new Intent(getActivity(), Home.class);
                            showFragmentAlert(Common.KEY_SENDER_IS_VALIDATION_FAILED, getResources().getString(R.string.template_send_not_allowed), null, getString(R.string.action_close), null, goToHomeActivity, "");
                        }
                    } else if (sender != null && sender.equals("com.fenrelia.ermsmessenger.other_triggered_upload")) {
                        if (isMessengerSendEnabled) {
                            jsonDownloader.uploadTemplate(mTemplateId);
                        } else {
                            if (mDownloadDataProgressDialog != null) {
                                mDownloadDataProgressDialog.hide();
                            }
                            Intent goToHomeActivity = new Intent(getActivity(), Home.class);
                            showFragmentAlert(Common.KEY_SENDER_IS_VALIDATION_FAILED, getResources().getString(R.string.template_send_not_allowed), null, getString(R.string.action_close), null, goToHomeActivity, "");
                        }
                    }
                }
                // Send Failed
                if (extras.containsKey("com.fenrelia.ermsmessenger.template_send_failed")) {
                    if (mDownloadDataProgressDialog != null) {
                        mDownloadDataProgressDialog.hide();
                    }
                }
            }
        }
    };
    /**
     * Keeps the last reported progress so that letting go of the bar seeks there; touching the bar
     * pauses playback and releasing it seeks and starts playback again, even if it was paused
     * before.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        int progress = 0;

        @Override
        public void onProgressChanged(SeekBar mSeekBar, int progressValue, boolean fromUser) {
            progress = progressValue;
        }

        @Override
        public void onStartTrackingTouch(SeekBar mSeekBar) {
            if (AudioManagerErms.getInstance().getMediaPlayer() != null && AudioManagerErms.getInstance().getMediaPlayer().isPlaying()) {
                AudioManagerErms.getInstance().getMediaPlayer().pause();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar mSeekBar) {
            if (AudioManagerErms.getInstance().getMediaPlayer() != null) {
                AudioManagerErms.getInstance().getMediaPlayer().seekTo(progress);
                AudioManagerErms.getInstance().getMediaPlayer().start();
            }
        }
    };
    /**
     * Self-rescheduling task: every 100 ms it copies the player position into the seek bar. It is
     * started by the play button and removed by onPause and manageMediaPlayerTransition; while it
     * runs, a player must exist.
     */
    private final Runnable updateSeekBarTime = new Runnable() {
        public void run() {
            // Set the Seekbar Progress
            mDownloadAudioTimeElapsed = AudioManagerErms.getInstance().getMediaPlayer().getCurrentPosition();
            mSeekBar.setProgress((int) mDownloadAudioTimeElapsed);
            // Repeat yourself that again in 100 milliseconds
            AudioManagerErms.getInstance().getHandler().postDelayed(this, 100);
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TemplateDetailFragment() {
    }

    /**
     * Reads the resource directly instead of isTwoPaneMode, because onAttach runs before onCreate
     * sets that field. In single-pane mode the host must implement all five listener interfaces,
     * otherwise a ClassCastException naming the host is thrown.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(getResources().getBoolean(R.bool.isTwoPaneMode))) {
            try {
                mSelectedPositionCallback = (FragmentSelectedPositionListListener) context;
                mDeviceListCallback = (FragmentCurrentDevicesListListener) context;
                mDeviceLanguageCallback = (FragmentLanguageCodeAndNameMapListener) context;
                mHtmlMessageListModifiedCallback = (FragmentHtmlMessageListModifiedListener) context;
                mHtmlMessageListOriginalCallback = (FragmentHtmlMessageListOriginalListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " FragmentListener NOT implemented");
            }
        }
    }

    /**
     * Prepares the shared audio handler and helpers, then reads the template id, name, selected
     * language and modification flags from preferences. The downloaded-audio map is parsed from
     * its stored JSON; a blank or unparsable value gives an empty map.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AudioManagerErms.getInstance().createHandler();
        if (checkBoxFormatter == null) {
            checkBoxFormatter = new CheckBoxFormatter();
        }
        if (mJsonObjectConverter == null) {
            mJsonObjectConverter = new JsonObjectConverter();
        }
        isTwoPaneMode = getResources().getBoolean(R.bool.isTwoPaneMode);
        // The preferences file read here is the one every other part of the fragment reads and
        // writes.
        mPreferences = getActivity().getSharedPreferences("com.fenrelia.ermsmobile.pref", Context.MODE_PRIVATE);
        mSelectedLanguage = mPreferences.getString("com.fenrelia.ermsmessenger.selected_language", "");
        mTemplateId = mPreferences.getString("com.fenrelia.ermsmessenger.template_id", "");
        mTemplateName = mPreferences.getString("com.fenrelia.ermsmessenger.template_name", "");
        isAcknowledgementModified = mPreferences.getBoolean("com.fenrelia.ermsmessenger.acknowledge_modified", false);
        isMessageModifiedForUpload = mPreferences.getBoolean("com.fenrelia.ermsmessenger.all_device_message_was_modified", false);
        isSingleMessageModifiedForUpload = mPreferences.getBoolean("com.fenrelia.ermsmessenger.device_message_was_modified", false);
        try {
            if (!BlankAndNullCheck.isNullOrBlank(mPreferences.getString("com.fenrelia.ermsmessenger.audio_file_downloaded", ""))) {
                JSONObject jsonObject = new JSONObject(mPreferences.getString("com.fenrelia.ermsmessenger.audio_file_downloaded", ""));
                mAudioFileDownloadStatus = mJsonObjectConverter.toMap(jsonObject);
            } else {
                mAudioFileDownloadStatus = new HashMap<>();
            }
        } catch (JSONException e) {
            mAudioFileDownloadStatus = new HashMap<>();
            RuntimeException ex = new RuntimeException(e);
            Timber.e(ex, "Audio File download Error");
        }
        // Both branches at the end of onCreateView overwrite this value again.
        isThisANewView = mPreferences.getBoolean("com.fenrelia.ermsmessenger.new_global_message_found", false);
        canMoveToNewActivityOrSend = false;
    }

    /**
     * Builds the views, creates the dialogs, supplies empty defaults for every list and map, then
     * either restores saved state or starts the download that feeds the receiver.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_template_details, container, false);
        mHeaderTextView = rootView.findViewById(R.id.selected_device_header_counter);
        // Touching either header hides the keyboard; returning false lets the touch continue to
        // the view.
        mHeaderTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyBoard();
                return false;
            }
        });
        mSpinner = rootView.findViewById(R.id.search_spinner);
        mTextView = rootView.findViewById(R.id.selected_device_header);
        mTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyBoard();
                return false;
            }
        });
        if (mEditTextMessageLayout == null) {
            mEditTextMessageLayout = rootView.findViewById(R.id.item_detail_layout);
        }
        mEditTextMessage = rootView.findViewById(R.id.item_detail);
        // Default limit of 6000 characters; the receiver replaces it with the largest limit of the
        // devices' media types.
        mFilters[0] = new InputFilter.LengthFilter(6000);
        mEditTextMessage.setFilters(mFilters);
        mAudioPlayerLinearLayout = rootView.findViewById(R.id.audio_controls_linear_layout_message);
        mSeekBar = rootView.findViewById(R.id.seekBarMessage);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        mPlayButton = rootView.findViewById(R.id.playButton);
        mPauseButton = rootView.findViewById(R.id.pauseButton);
        mStopButton = rootView.findViewById(R.id.stopButton);
        // Play starts audio, copies the current position into the bar and starts the 100 ms update
        // task; without a player nothing else happens.
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AudioManagerErms.getInstance().playAudio();
                    if (AudioManagerErms.getInstance().getMediaPlayer() != null) {
                        mDownloadAudioTimeElapsed = AudioManagerErms.getInstance().getMediaPlayer().getCurrentPosition();
                        mSeekBar.setProgress((int) mDownloadAudioTimeElapsed);
                        AudioManagerErms.getInstance().getHandler().postDelayed(updateSeekBarTime, 100);
                    }
                }
            });
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AudioManagerErms.getInstance().pauseAudio();
                }
            });
        }
        if (mStopButton != null) {
            mStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AudioManagerErms.getInstance().stopAudio();
                }
            });
        }
        // Audio controls start hidden; generateData and prepareAudio show them only when the
        // selected language has an audio message.
        mAudioPlayerLinearLayout.setVisibility(View.GONE);
        mSeekBar.setVisibility(View.GONE);
        mListView = rootView.findViewById(R.id.item_list);
        // Shared wait dialog for downloads and sending; the receiver shows and hides it, and
        // onPause dismisses it.
        mDownloadDataProgressDialog = new ProgressDialog(getActivity());
        if (mDownloadDataProgressDialog.getWindow() != null) {
            mDownloadDataProgressDialog.getWindow().setGravity(Gravity.CENTER);
        }
        mDownloadDataProgressDialog.setMessage(getString(R.string.checking));
        createAudioDownloadDialog(PROGRESS_BAR_TYPE);
        // Null Lists
        if (mOriginalHtmlMessageList == null) {
            mOriginalHtmlMessageList = new ArrayList<>();
            mHtmlMessageList = new ArrayList<>();
        }
        // Message lists passed in the activity intent replace the empty defaults. The keys match
        // the ones used by the broadcast and by putTemplateExtras.
        Bundle extras = this.getActivity().getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("com.fenrelia.ermsmessenger.original.html_message")) {
                mOriginalHtmlMessageList = extras.getStringArrayList("com.fenrelia.ermsmessenger.original.html_message");
                mHtmlMessageList = extras.getStringArrayList("com.fenrelia.ermsmessenger.modified.html_message");
            }
        }
        if (mDeviceAudioIdList == null) {
            mDeviceAudioIdList = new ArrayList<>();
        }
        if (mDeviceNameList == null) {
            mDeviceNameList = new ArrayList<>();
        }
        if (mDeviceLanguageList == null) {
            mDeviceLanguageList = new ArrayList<>();
        }
        if (mDeviceIdList == null) {
            mDeviceIdList = new ArrayList<>();
        }
        if (mDeviceDetails == null) {
            mDeviceDetails = new ArrayList<>();
        }
        if (mLanguageCodeList == null) {
            mLanguageCodeList = new ArrayList<>();
        }
        if (mLanguageNameList == null) {
            mLanguageNameList = new ArrayList<>();
        }
        if (mAcknowledgeQuestionList == null) {
            mAcknowledgeQuestionList = new ArrayList<>();
        }
        if (mResponseNumberMap == null) {
            mResponseNumberMap = new HashMap<>();
        }
        if (mResponseTextMap == null) {
            mResponseTextMap = new HashMap<>();
        }
        if (mResponseTextMapOriginal == null) {
            mResponseTextMapOriginal = new HashMap<>();
        }
        if (mResponseAffirmativeMap == null) {
            mResponseAffirmativeMap = new HashMap<>();
        }
        if (mDeviceNameListOriginal == null) {
            mDeviceNameListOriginal = new ArrayList<>();
        }
        // Restoring from saved state reuses the stored lists and flags and rebuilds the options
        // list, without downloading again. The edit text shows the first original message.
        if (savedInstanceState != null) {
            mShouldContinueWithCreatingScreenContent = savedInstanceState.getBoolean(CAN_CREATE_SCREEN);
            canMoveToNewActivityOrSend = savedInstanceState.getBoolean("canMoveToNewActivityOrSend");
            mDeviceAudioIdList = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.media_audio_file_id");
            mDeviceNameList = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.device_name");
            if (mTextView != null && mDeviceNameList != null) {
                mTextView.setText(String.format(getString(R.string.device_details_header_alt), mDeviceNameList.get(0)));
            }
            mOriginalHtmlMessageList = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.original.html_message");
            mHtmlMessageList = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.modified.html_message");
            if (mEditTextMessage != null && mOriginalHtmlMessageList != null) {
                mEditTextMessage.setText(mOriginalHtmlMessageList.get(0));
            }
            mDetailsOptions = new ArrayList<>();
            mDetailsOptions.add(new TemplateDetailCustomizedItem(getString(R.string.list_item_devices)));
            mDetailsOptions.add(new TemplateDetailCustomizedItem(getString(R.string.list_item_recipients)));
            mDetailsOptions.add(new TemplateDetailCustomizedItem(getString(R.string.list_item_advanced_options)));
            createListView();
            mDeviceLanguageList = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.device_id_language");
            mDeviceIdList = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.device_id_concatenated");
            mDeviceDetails = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.device_details");
            mAcknowledgeQuestionList = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.acknowledge_question");
            mResponseAffirmativeMap = (HashMap<String, String>) savedInstanceState.getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_affirmative");
            mResponseTextMap = (HashMap<String, String>) savedInstanceState.getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_text");
            mResponseTextMapOriginal = (HashMap<String, String>) savedInstanceState.getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_text_original");
            mResponseNumberMap = (HashMap<String, String>) savedInstanceState.getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_number");
            mLanguageCodeList = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.language_code");
            mLanguageNameList = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.language_name");
            isDeliveryForSpecificLanguage = savedInstanceState.getBoolean("com.fenrelia.ermsmessenger.force_language");
            isConferenceEnabled = savedInstanceState.getBoolean("com.fenrelia.ermsmessenger.conference");
            isCallTransferEnabled = savedInstanceState.getBoolean("com.fenrelia.ermsmessenger.transfer_number");
            isAMultiPartSMS = savedInstanceState.getBoolean("com.fenrelia.ermsmessenger.multi_part_sms");
            isThisANewView = savedInstanceState.getBoolean("com.fenrelia.ermsmessenger.audio_toggle_on");
            mLanguageCount = savedInstanceState.getInt("com.fenrelia.ermsmessenger.number_of_template_languages");
        } else {
            isThisANewView = true;
            mDownloadDataProgressDialog.show();
            // Check for Organization information
            jsonDownloader = new JsonDownloader(getActivity(), null, mDownloadDataProgressDialog);
            if (mTemplateId != null) {
                // Call API to Get Organization Info
                jsonDownloader.downloadOrganizationInfo("com.fenrelia.ermsmessenger.other_triggered_home_activity");
            }
        }
        return rootView;
    }

    /**
     * Closes the dialog, stops listening for broadcasts, pauses any playing audio and stops the
     * seek bar updates; player state errors are only logged.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mDownloadDataProgressDialog != null) {
            mDownloadDataProgressDialog.dismiss();
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        try {
            if (AudioManagerErms.getInstance().getMediaPlayer() != null) {
                if (AudioManagerErms.getInstance().getMediaPlayer().isPlaying()) {
                    AudioManagerErms.getInstance().pauseAudio();
                }
            }
        } catch (Exception e) {
            Timber.e("onPause found NO Audio to terminate");
        }
        AudioManagerErms.getInstance().getHandler().removeCallbacks(updateSeekBarTime);
    }

    /**
     * Broadcasts are received only while the fragment is resumed, so results that arrive while
     * paused are not applied.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("com.fenrelia.ermsmessenger.basic_intent"));
    }

    /**
     * Saves the lists, maps and flags under the same keys onCreateView reads when restoring.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("canMoveToNewActivityOrSend", canMoveToNewActivityOrSend);
        outState.putBoolean(CAN_CREATE_SCREEN, mShouldContinueWithCreatingScreenContent);
        outState.putStringArrayList("com.fenrelia.ermsmessenger.media_audio_file_id", mDeviceAudioIdList);
        outState.putStringArrayList("com.fenrelia.ermsmessenger.device_name", mDeviceNameList);
        outState.putStringArrayList("com.fenrelia.ermsmessenger.original.html_message", mOriginalHtmlMessageList);
        outState.putStringArrayList("com.fenrelia.ermsmessenger.modified.html_message", mHtmlMessageList);
        outState.putStringArrayList("com.fenrelia.ermsmessenger.device_id_language", mDeviceLanguageList);
        outState.putStringArrayList("com.fenrelia.ermsmessenger.device_id_concatenated", mDeviceIdList);
        outState.putStringArrayList("com.fenrelia.ermsmessenger.device_details", mDeviceDetails);
        outState.putStringArrayList("com.fenrelia.ermsmessenger.acknowledge_question", mAcknowledgeQuestionList);
        outState.putSerializable("com.fenrelia.ermsmessenger.acknowledge_response_affirmative", mResponseAffirmativeMap);
        outState.putSerializable("com.fenrelia.ermsmessenger.acknowledge_response_text", mResponseTextMap);
        outState.putSerializable("com.fenrelia.ermsmessenger.acknowledge_response_text_original", mResponseTextMapOriginal);
        outState.putSerializable("com.fenrelia.ermsmessenger.acknowledge_response_number", mResponseNumberMap);
        outState.putStringArrayList("com.fenrelia.ermsmessenger.language_code", mLanguageCodeList);
        outState.putStringArrayList("com.fenrelia.ermsmessenger.language_name", mLanguageNameList);
        outState.putBoolean("com.fenrelia.ermsmessenger.force_language", isDeliveryForSpecificLanguage);
        outState.putBoolean("com.fenrelia.ermsmessenger.conference", isConferenceEnabled);
        outState.putBoolean("com.fenrelia.ermsmessenger.transfer_number", isCallTransferEnabled);
        outState.putBoolean("com.fenrelia.ermsmessenger.multi_part_sms", isAMultiPartSMS);
        outState.putBoolean("com.fenrelia.ermsmessenger.audio_toggle_on", isThisANewView);
        outState.putInt("com.fenrelia.ermsmessenger.number_of_template_languages", mLanguageCount);
    }

    /**
     * Create Spinner
     */
    private void createSpinner() {
        // Called from both the device and language parts of the receiver; the spinner is
        // initialized only once both have arrived, and each later call rebuilds it.
        if (isMediaTypeListAvailable && isLanguageListAvailable) {
            initializeSpinner();
        }
    }

    /**
     * Initialize Spinner
     */
    @SuppressLint("NewApi")
    private void initializeSpinner() {
        // A new drawable from the background's constant state is tinted, so the spinner's own
        // background drawable is not changed. With more than one language the spinner is white and
        // enabled; with one or none it is blue and disabled.
        final Drawable spinnerDrawable = mSpinner.getBackground().getConstantState().newDrawable();
        if (mLanguageCodeList.size() > 1) {
            // Set the background Color for the Spinner
            spinnerDrawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            // Older platform levels lack setBackground, so the deprecated setter is used there.
            if (Common.SDK_VERSION_CURRENT < Build.VERSION_CODES.JELLY_BEAN) {
                mSpinner.setBackgroundDrawable(spinnerDrawable);
            } else {
                mSpinner.setBackground(spinnerDrawable);
            }
            mSpinner.setEnabled(true);
            mSpinner.setClickable(true);
        } else {
            // Set the background Color for the Spinner
            spinnerDrawable.setColorFilter(getResources().getColor(R.color.erms_blue), PorterDuff.Mode.SRC_ATOP);
            if (Common.SDK_VERSION_CURRENT < Build.VERSION_CODES.JELLY_BEAN) {
                mSpinner.setBackgroundDrawable(spinnerDrawable);
            } else {
                mSpinner.setBackground(spinnerDrawable);
            }
            mSpinner.setEnabled(false);
            mSpinner.setClickable(false);
        }
        // Each entry reads "<name> (<code>)", for example "Spanish (es)", in the same order as the
        // code list so that spinner positions index mLanguageCodeList.
        ArrayList<String> languageListConcat = new ArrayList<>();
        for (int i = 0; i < mLanguageNameList.size(); i++) {
            languageListConcat.add(mLanguageNameList.get(i) + " (" + mLanguageCodeList.get(i) + ")");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.activity_recipients_spinner_row_item, languageListConcat);
        adapter.setDropDownViewResource(R.layout.activity_recipients_spinner_dropdown_item);
        LanguageSelectionListener languageSelectionListener = new LanguageSelectionListener();
        mSpinner.setAdapter(adapter);
        // With several languages the saved language is preselected; setting the listener
        // afterwards still gets the initial selection reported once the spinner is laid out, which
        // runs generateData.
        if (mLanguageCodeList.size() > 1) {
            mSpinner.setSelection(getSpinnerIndex(mSelectedLanguage));
        }
        mSpinner.setOnItemSelectedListener(languageSelectionListener);
    }

    /**
     * Language Selection Listener
     */
    private class LanguageSelectionListener implements
            AdapterView.OnItemSelectedListener {
        /**
         * Stores the chosen label, records the language code by position, stops the old audio
         * before generateData prepares the new language's message or audio.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Store the Selected Spinner Value
            mPreferences.edit().putString("com.fenrelia.ermsmessenger.device_details_header", mSpinner.getSelectedItem().toString()).apply();
            hideSoftKeyBoard();
            isThisANewView = true;
            mSelectedLanguage = mLanguageCodeList.get(position);
            // Manage MediaPlayer transition
            manageMediaPlayerTransition();
            // Generate Data
            generateData();
        }

        public void onNothingSelected(AdapterView<?> parent) {
            hideSoftKeyBoard();
        }
    }

    /**
     * Returns the index of the first code equal to the search string, or 0 when none matches. For
     * codes ["en", "fr"], "fr" gives 1 and "de" gives 0.
     */
    private int getSpinnerIndex(String searchString) {
        int index = 0;
        for (int i = 0; i < mLanguageCodeList.size(); i++) {
            if (mLanguageCodeList.get(i).equals(searchString)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Create List View
     */
    private void createListView() {
        // Each click first saves the original messages as a JSON array in preferences, then needs
        // at least one device. Single-pane mode tells the host the row and lets it start the
        // activity; two-pane mode remembers the row, loads media types and calls processSendAction
        // with a sender other than "Send_Campaign".
        TemplateDetailCustomAdapter adapter = new TemplateDetailCustomAdapter(getContext(), mDetailsOptions);
        if (mListView != null) {
            mListView.setAdapter(adapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    JSONArray array = new JSONArray(mOriginalHtmlMessageList);
                    mPreferences.edit().putString("com.fenrelia.ermsmessenger.original.html_message", array.toString()).apply();
                    if (mDeviceNameList.size() > 0) {
                        switch (position) {
                            // Devices
                            case 0:
                                // Devices List Activity
                                Intent deviceListIntent = new Intent(getActivity(), DeviceList.class);
                                if (!isTwoPaneMode) {
                                    // Send extra information to the host activity
                                    mSelectedPositionCallback.theRowPosition(0);
                                    ((TemplateDetailsActivity) getActivity()).processSendAction(putTemplateExtras(deviceListIntent), TemplateDetailFragment.class.getSimpleName());
                                } else {
                                    theSelectedPosition = 0; // Get Devices List
                                    loadMediaTypes();
                                    processSendAction(putTemplateExtras(deviceListIntent), TemplateList.class.getSimpleName());
                                }
                                break;
                            // Recipients
                            case 1:
                                // Create Intent and pass data to RecipientsList
                                Intent recipientsIntent = new Intent(getActivity(), RecipientsList.class);
                                if (!isTwoPaneMode) {
                                    // Send extra information to the host activity
                                    mSelectedPositionCallback.theRowPosition(1);
                                    ((TemplateDetailsActivity) getActivity()).processSendAction(putTemplateExtras(recipientsIntent), TemplateDetailFragment.class.getSimpleName());
                                } else {
                                    theSelectedPosition = 1; // Get Devices List
                                    loadMediaTypes();
                                    processSendAction(putTemplateExtras(recipientsIntent), TemplateList.class.getSimpleName());
                                }
                                break;
                            // Advanced Options
                            case 2:
                                // Advanced Options Activity
                                Intent advancedOptionsIntent = new Intent(getActivity(), AdvancedOptions.class);
                                if (!isTwoPaneMode) {
                                    // Send extra information to the host activity
                                    mSelectedPositionCallback.theRowPosition(2);
                                    ((TemplateDetailsActivity) getActivity()).processSendAction(putTemplateExtras(advancedOptionsIntent), TemplateDetailFragment.class.getSimpleName());
                                } else {
                                    theSelectedPosition = 2; // Get Devices List
                                    loadMediaTypes();
                                    processSendAction(putTemplateExtras(advancedOptionsIntent), TemplateList.class.getSimpleName());
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        toastNoDeviceFound();
                    }
                }
            });
        }
    }

    /**
     * The toast sits at the message layout's vertical middle, raised by TOAST_OFFSET; a layout at
     * y 200 with height 300 puts it at 200 + 150 - 10 = 340.
     */
    private void toastNoDeviceFound() {
        if (displayCustomToastMessage == null) {
            displayCustomToastMessage = new CustomToastMessage();
        }
        displayCustomToastMessage.displayCustomToastMessage(getActivity(), getResources().getString(R.string.no_devices_found), (int) mEditTextMessageLayout.getY() + (mEditTextMessageLayout.getHeight() / 2) - TOAST_OFFSET, Gravity.TOP, 0, true, false);
    }

    /**
     * Generate Data
     */
    private void generateData() {
        // Set the Language Count
        mLanguageCount = mLanguageNameList.size();
        // Check if the Audio File is available or not
        Boolean isAnAudioFileAvailable = false;
        int i;
        // The loop runs over the audio id list but reads the language list at the same index, so
        // the language list must be at least as long. Audio counts as available when the first
        // entry for the selected language, the device shown below, has a non-empty id.
        for (i = 0; i < mDeviceAudioIdList.size(); i++) {
            if (mDeviceLanguageList.get(i).equals(mSelectedLanguage)) {
                if (!mDeviceAudioIdList.get(i).equals("")) {
                    isAnAudioFileAvailable = true;
                }
                break;
            }
        }
        // The search list is reused across language changes, so it is cleared rather than
        // replaced.
        if (searchResultsArrayList == null) {
            searchResultsArrayList = new ArrayList<>();
        } else {
            searchResultsArrayList.clear();
        }
        Boolean isSelectedPositionLocated = false;
        // The first device with the selected language becomes the current device. With languages
        // ["en", "es", "es"] and "es" selected, the position is 1 and messages 1 and 2 go into the
        // search list. A failing read from the message list is only logged.
        for (i = 0; i < mDeviceNameList.size(); i++) {
            if (mDeviceLanguageList.get(i).equals(mSelectedLanguage)) {
                if (!isSelectedPositionLocated) {
                    mCurrentPositionOfDevice = i;
                    isSelectedPositionLocated = true;
                }
                try {
                    searchResultsArrayList.add(mOriginalHtmlMessageList.get(i));
                } catch (Exception e) {
                    Timber.e("Add to Search List Error");
                }
            }
        }
        // The key is built from the language, the device name and the device details of the
        // selected language's first device, located above. It takes the form
        // "<code>_<device name>_<details>".
        mSearchKey = mSelectedLanguage + "_" + mDeviceNameListOriginal.get(mCurrentPositionOfDevice) + "_" + mDeviceDetails.get(mCurrentPositionOfDevice);
        // With audio, the file name joins the template id, the search key and a fixed suffix, so
        // each template, language and device gets its own file.
        if (isAnAudioFileAvailable) {
            mEditTextMessage.setVisibility(View.GONE);
            mAudioFileName = mTemplateId + "_" + mSearchKey + "_erms_messenger_audio.mp3";
            try {
                if (mJsonObjectConverter == null) {
                    mJsonObjectConverter = new JsonObjectConverter();
                }
                // A search key found in the overwritten-audio map means text replaces the audio:
                // the header shows the character count, the edit text is shown, and the device's
                // modified message is reset to its original.
                if (!BlankAndNullCheck.isNullOrBlank(mPreferences.getString("com.fenrelia.ermsmessenger.audio_file_overwritten", ""))) {
                    JSONObject jsonObject = new JSONObject(mPreferences.getString("com.fenrelia.ermsmessenger.audio_file_overwritten", ""));
                    Map<String, String> overwriteAudioMessageHashMap = mJsonObjectConverter.toMap(jsonObject);
                    if (overwriteAudioMessageHashMap.containsKey(mSearchKey)) {
                        setHeaderLabelTextAndBackgroundColor(false);
                        isAudioFileOverWrittenForSelectedLanguage = true;
                        mEditTextMessage.setVisibility(View.VISIBLE);
                        mAudioPlayerLinearLayout.setVisibility(View.GONE);
                        mHtmlMessageList.set(mCurrentPositionOfDevice, mOriginalHtmlMessageList.get(mCurrentPositionOfDevice));
                        toggleAudioPlayerControls(false);
                    } else {
                        // Otherwise the audio stays: the modified message becomes the audio label.
                        // A file not yet recorded as downloaded is prepared by id, which downloads
                        // it when missing; a recorded file is prepared with an empty id, which
                        // prepareAudioPlayer ignores when the file exists.
                        setHeaderLabelTextAndBackgroundColor(true);
                        isAudioFileOverWrittenForSelectedLanguage = false;
                        mEditTextMessage.setVisibility(View.GONE);
                        mAudioPlayerLinearLayout.setVisibility(View.VISIBLE);
                        mHtmlMessageList.set(mCurrentPositionOfDevice, getString(R.string.audio_message_file));
                        if (!mAudioFileDownloadStatus.containsKey(mSearchKey)) {
                            toggleAudioPlayerControls(false);
                            prepareAudioPlayer(mDeviceAudioIdList.get(mCurrentPositionOfDevice));
                        } else {
                            toggleAudioPlayerControls(true);
                            prepareAudioPlayer("");
                        }
                    }
                } else {
                    setHeaderLabelTextAndBackgroundColor(true);
                    isAudioFileOverWrittenForSelectedLanguage = false;
                    mEditTextMessage.setVisibility(View.GONE);
                    mAudioPlayerLinearLayout.setVisibility(View.VISIBLE);
                    mHtmlMessageList.set(mCurrentPositionOfDevice, getString(R.string.audio_message_file));
                    if (!mAudioFileDownloadStatus.containsKey(mSearchKey)) {
                        toggleAudioPlayerControls(false);
                        prepareAudioPlayer(mDeviceAudioIdList.get(mCurrentPositionOfDevice));
                    } else {
                        toggleAudioPlayerControls(true);
                        prepareAudioPlayer("");
                    }
                }
            } catch (JSONException e) {
                setHeaderLabelTextAndBackgroundColor(true);
                isAudioFileOverWrittenForSelectedLanguage = false;
                mEditTextMessage.setVisibility(View.GONE);
                mAudioPlayerLinearLayout.setVisibility(View.VISIBLE);
                mHtmlMessageList.set(mCurrentPositionOfDevice, getString(R.string.audio_message_file));
                if (!mAudioFileDownloadStatus.containsKey(mSearchKey)) {
                    toggleAudioPlayerControls(false);
                    prepareAudioPlayer(mDeviceAudioIdList.get(mCurrentPositionOfDevice));
                } else {
                    toggleAudioPlayerControls(true);
                    prepareAudioPlayer("");
                }
            }
        } else {
            // Without audio the original message is shown and copied into the modified list for
            // the current device.
            setHeaderLabelTextAndBackgroundColor(false);
            mEditTextMessage.setVisibility(View.VISIBLE);
            mAudioPlayerLinearLayout.setVisibility(View.GONE);
            mHtmlMessageList.set(mCurrentPositionOfDevice, mOriginalHtmlMessageList.get(mCurrentPositionOfDevice));
            toggleAudioPlayerControls(false);
        }
        // The edit text always shows the first message for the selected language.
        mEditTextMessage.setText(searchResultsArrayList.get(0));
    }

    /**
     * setHeaderLabelTextAndBackgroundColor
     *
     * @param isThisAnAudioFile
     */
    private void setHeaderLabelTextAndBackgroundColor(Boolean isThisAnAudioFile) {
        // Audio shows the audio label; text shows the character count of the current device's
        // modified message, or of the only message when the list has one entry.
        mHeaderTextView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.erms_blue));
        if (isThisAnAudioFile) {
            mHeaderTextView.setText(getString(R.string.audio_message_file));
        } else {
            if (mHtmlMessageList.size() > 1) {
                mHeaderTextView.setText(String.format(getString(R.string.character_count), mHtmlMessageList.get(mCurrentPositionOfDevice).length()));
            } else {
                mHeaderTextView.setText(String.format(getString(R.string.character_count), mHtmlMessageList.get(0).length()));
            }
        }
    }

    /**
     * Hides the keyboard only when it is accepting text; if using the window's decor view fails,
     * the header view's token is tried instead.
     */
    private void hideSoftKeyBoard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager.isAcceptingText()) {
            try {
                inputManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                inputManager.hideSoftInputFromWindow(mTextView.getWindowToken(), 0);
            }
        }
    }

    // Template extras
    private Intent putTemplateExtras(Intent intent) {
        intent.putExtra("com.fenrelia.ermsmessenger.device_name", mDeviceNameList);
        intent.putExtra("com.fenrelia.ermsmessenger.media_audio_file_id", mDeviceAudioIdList);
        intent.putExtra("com.fenrelia.ermsmessenger.device_id_language", mDeviceLanguageList);
        intent.putExtra("com.fenrelia.ermsmessenger.device_id_concatenated", mDeviceIdList);
        intent.putExtra("com.fenrelia.ermsmessenger.device_details", mDeviceDetails);
        intent.putExtra("com.fenrelia.ermsmessenger.original.html_message", mOriginalHtmlMessageList);
        intent.putExtra("com.fenrelia.ermsmessenger.modified.html_message", mHtmlMessageList);
        intent.putExtra("com.fenrelia.ermsmessenger.acknowledge_question", mAcknowledgeQuestionList);
        intent.putExtra("com.fenrelia.ermsmessenger.acknowledge_response_text", mResponseTextMap);
        intent.putExtra("com.fenrelia.ermsmessenger.acknowledge_response_text_original", mResponseTextMapOriginal);
        intent.putExtra("com.fenrelia.ermsmessenger.acknowledge_response_affirmative", mResponseAffirmativeMap);
        intent.putExtra("com.fenrelia.ermsmessenger.acknowledge_response_number", mResponseNumberMap);
        intent.putExtra("com.fenrelia.ermsmessenger.language_code", mLanguageCodeList);
        intent.putExtra("com.fenrelia.ermsmessenger.language_name", mLanguageNameList);
        intent.putExtra("com.fenrelia.ermsmessenger.force_language", isDeliveryForSpecificLanguage);
        intent.putExtra("com.fenrelia.ermsmessenger.transfer_number", isCallTransferEnabled);
        intent.putExtra("com.fenrelia.ermsmessenger.conference", isConferenceEnabled);
        intent.putExtra("com.fenrelia.ermsmessenger.multi_part_sms", isAMultiPartSMS);
        intent.putExtra("com.fenrelia.ermsmessenger.number_of_template_languages", String.valueOf(mLanguageCount));
        // Shared Preferences
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("com.fenrelia.ermsmessenger.selected_language", mSelectedLanguage);
        // The overwritten case adds the search key with the value "true" to the stored map.
        if (isAudioFileOverWrittenForSelectedLanguage) {
            try {
                Map<String, String> overwriteAudioMessageHashMap;
                if (!BlankAndNullCheck.isNullOrBlank(mPreferences.getString("com.fenrelia.ermsmessenger.audio_file_overwritten", ""))) {
                    JSONObject jsonObject = new JSONObject(mPreferences.getString("com.fenrelia.ermsmessenger.audio_file_overwritten", ""));
                    overwriteAudioMessageHashMap = mJsonObjectConverter.toMap(jsonObject);
                } else {
                    overwriteAudioMessageHashMap = new HashMap<>();
                }
                overwriteAudioMessageHashMap.put(mSearchKey, String.valueOf(isAudioFileOverWrittenForSelectedLanguage));
                editor.putString("com.fenrelia.ermsmessenger.audio_file_overwritten", new JSONObject(overwriteAudioMessageHashMap).toString());
            } catch (JSONException e) {
                RuntimeException ex = new RuntimeException(e);
                Timber.e(ex, "overwriteAudioMessageHashMap Error");
            }
        } else {
            // The non-overwritten case removes the search key from the stored map and writes it at
            // once through a separate editor; an absent key writes nothing.
            try {
                if (mJsonObjectConverter == null) {
                    mJsonObjectConverter = new JsonObjectConverter();
                }
                Map<String, String> overwriteAudioMessageHashMap;
                if (!BlankAndNullCheck.isNullOrBlank(mPreferences.getString("com.fenrelia.ermsmessenger.audio_file_overwritten", ""))) {
                    JSONObject jsonObject = new JSONObject(mPreferences.getString("com.fenrelia.ermsmessenger.audio_file_overwritten", ""));
                    overwriteAudioMessageHashMap = mJsonObjectConverter.toMap(jsonObject);
                } else {
                    overwriteAudioMessageHashMap = new HashMap<>();
                }
                if (overwriteAudioMessageHashMap.containsKey(mSearchKey)) {
                    overwriteAudioMessageHashMap.remove(mSearchKey);
                    JSONObject jsonObject = new JSONObject(overwriteAudioMessageHashMap);
                    mPreferences.edit().putString("com.fenrelia.ermsmessenger.audio_file_overwritten", jsonObject.toString()).apply();
                }
            } catch (JSONException e) {
                RuntimeException ex = new RuntimeException(e);
                Timber.e(ex, "overwriteAudioMessageHashMap Error");
            }
        }
        editor.apply();
        return intent;
    }

    /**
     * Toggle audio Controls
     *
     * @param isVisible
     */
    private void toggleAudioPlayerControls(boolean isVisible) {
        // Play, pause and stop are always shown or hidden together.
        if (isVisible) {
            mPlayButton.setVisibility(View.VISIBLE);
            mPauseButton.setVisibility(View.VISIBLE);
            mStopButton.setVisibility(View.VISIBLE);
        } else {
            mPlayButton.setVisibility(View.GONE);
            mPauseButton.setVisibility(View.GONE);
            mStopButton.setVisibility(View.GONE);
        }
    }

    /**
     * Prepare the Audio Player
     */
    private void prepareAudioPlayer(String audioFileId) {
        // The audio file lives in the app's internal files directory under mAudioFileName. If it
        // exists it is prepared directly; otherwise the wait dialog gives way to the download
        // progress dialog and an AsyncTask fetches the file with the id as a query parameter.
        File file = new File(getActivity().getFilesDir(), mAudioFileName);
        if (file.exists()) {
            prepareAudio();
        } else {
            mDownloadDataProgressDialog.dismiss();
            mDownloadAudioProgressDialog.show();
            // Start download Audio file
            new DownloadAudioFile().execute("https://audio.example/audio/streamfile.cfm?guid=" + audioFileId + "&type=mp3");
        }
    }

    /**
     * Create AudioFile download Dialog
     *
     * @param id
     */
    private void createAudioDownloadDialog(int id) {
        // Builds a non-cancelable horizontal 0-100 progress dialog for audio downloads; only
        // PROGRESS_BAR_TYPE is handled.
        switch (id) {
            case PROGRESS_BAR_TYPE: // we set this to 0
                mDownloadAudioProgressDialog = new ProgressDialog(getActivity());
                mDownloadAudioProgressDialog.setIndeterminate(false);
                mDownloadAudioProgressDialog.setProgress(0);
                mDownloadAudioProgressDialog.setMax(100);
                mDownloadAudioProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mDownloadAudioProgressDialog.setCancelable(false);
            default:
                break;
        }
    }

    /**
     * Prepare the Audio Player
     */
    private void prepareAudio() {
        // A new player is prepared for every file. prepare() is synchronous, so the duration read
        // after it is known once it returns.
        AudioManagerErms.getInstance().createMediaPlayer();
        AudioManagerErms.getInstance().createFilePath(mAudioFileName, getActivity());
        // The stream opened here is closed in the finally block once the player has been given its
        // descriptor and prepared.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(AudioManagerErms.getInstance().getFilePath());
            AudioManagerErms.getInstance().getMediaPlayer().setDataSource(fis.getFD());
            AudioManagerErms.getInstance().getMediaPlayer().setAudioStreamType(AudioManager.STREAM_MUSIC);
            AudioManagerErms.getInstance().getMediaPlayer().prepare();
            // At the end of playback the player is rewound to 0, so play starts from the beginning
            // again.
            AudioManagerErms.getInstance().getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (mp.isPlaying()) {
                        mp.pause();
                    }
                    mp.seekTo(0);
                }
            });
            // Errors also rewind to 0; returning true marks the error as handled, so the
            // completion listener is not called for it.
            AudioManagerErms.getInstance().getMediaPlayer().setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (mp.isPlaying()) {
                        mp.pause();
                    }
                    mp.seekTo(0);
                    return true;
                }
            });
            toggleAudioPlayerControls(true);
            // The bar's maximum is the duration in milliseconds, so the positions from
            // getCurrentPosition map onto it directly. A player that could not be prepared shows
            // no seek bar.
            mSeekBar.setMax(AudioManagerErms.getInstance().getMediaPlayer().getDuration());
            mSeekBar.setClickable(true);
            mSeekBar.setVisibility(View.VISIBLE);
            mAudioPlayerLinearLayout.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            Timber.e("Audio Error");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Timber.e("Audio Error");
                }
            }
        }
    }

    /**
     * Manage MediaPlayer Transition
     */
    private void manageMediaPlayerTransition() {
        // Resets both progress indicators, stops audio that is playing and cancels the update
        // task, so the next language starts from a clean state; any failure is ignored.
        try {
            mSeekBar.setProgress(0);
            mDownloadAudioProgressDialog.setProgress(0);
            if (AudioManagerErms.getInstance().getMediaPlayer() != null) {
                if (AudioManagerErms.getInstance().getMediaPlayer().isPlaying()) {
                    AudioManagerErms.getInstance().stopAudio();
                }
            }
            AudioManagerErms.getInstance().getHandler().removeCallbacks(updateSeekBarTime);
        } catch (Exception e) {
        }
    }

    /**
     * Download the Audio File
     */
    private class DownloadAudioFile extends AsyncTask<String, String, String> {
        /**
         * Before starting background thread show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDownloadAudioProgressDialog.show();
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... audioUrl) {
            // The content length sets the percentage. Data is read in 1 KB chunks and each chunk
            // publishes a progress value, for example 51200 of 102400 bytes gives 50.
            int count;
            int fileLength;
            try {
                URL url = new URL(audioUrl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that we can show a tipical 0-100%
                // progress bar
                fileLength = connection.getContentLength();
                // download the file
                InputStream input = new BufferedInputStream(url
                        .openStream(), 10 * 1024);
                // Output stream
                OutputStream output = getActivity().openFileOutput(mAudioFileName, Context.MODE_PRIVATE);
                // The file written here is the one prepareAudioPlayer checks for and prepareAudio
                // opens, because both use mAudioFileName.
                byte data[] = new byte[1024];
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / fileLength));
                    // writing data to file
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();
            } catch (Exception e) {
                Timber.e("Audio File Download Error");
                return e.toString();
            }
            return null;
        }

        /**
         * Updating progress bar
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            mDownloadAudioProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * After completing background task Dismiss the progress dialog
         *
         * @param failure null when the file was downloaded, else what went wrong
         **/
        @Override
        protected void onPostExecute(String failure) {
            // dismiss the dialog after the file was downloaded
            try {
                // The dialog is dismissed directly; the activity-managed dialog call may throw,
                // which is only logged.
                mDownloadAudioProgressDialog.dismiss();
                getActivity().dismissDialog(PROGRESS_BAR_TYPE);
            } catch (Exception e) {
                Timber.e("Dialog DismissException");
            }
            // A downloaded file's search key is recorded with its file name and persisted as JSON,
            // so onCreate and generateData know the file is on disk.
            // Nothing of a failed download is kept, so the next view fetches the file again.
            if (failure == null) {
                mAudioFileDownloadStatus.put(mSearchKey, mAudioFileName);
            } else {
                getActivity().deleteFile(mAudioFileName);
            }
            // Add Object to preferences as String
            try {
                // The map is persisted after either outcome, then prepareAudio runs on whatever
                // file is present.
                JSONObject jsonObject = new JSONObject(mAudioFileDownloadStatus);
                mPreferences.edit().putString("com.fenrelia.ermsmessenger.audio_file_downloaded", jsonObject.toString()).apply();
            } catch (Exception e) {
                Timber.e("Audio File Map Exception");
            }
            prepareAudio();
        }
    }
    /**
     * Intent
     *
     * @param theIntent
     * @param theSender
     */
    private void processSendAction(Intent theIntent, String theSender) {
        // Builds the over-limit lists for the stored device message, persists per-device flags,
        // then either warns about limits or empty messages or moves on. Every caller in this class
        // runs in two-pane mode.
        List<String> theDevicesArray = new ArrayList<>();
        List<String> theDevicesSizeArray = new ArrayList<>();
        List<String> theDevicesMaxSizeArray = new ArrayList<>();
        List<String> theDevicesMergedArray = new ArrayList<>();
        List<Boolean> theDevicesOverLimitBool = new ArrayList<>();
        Map<String, String> theDevicesSizeMap = new HashMap<>();
        // The length checked against each limit is that of the message stored in preferences, not
        // the edit text.
        int characterCount = mPreferences.getString("com.fenrelia.ermsmessenger.device_message", "").length();
        int i;
        // Limits are checked only when the all-device message was modified and no single device
        // message was. A media type whose label contains a device name and whose positive limit is
        // below the length is listed; for example limit "160" and 200 characters add "<label> (160
        // )".
        if (mPreferences.getBoolean("com.fenrelia.ermsmessenger.all_device_message_was_modified", false) && !mPreferences.getBoolean("com.fenrelia.ermsmessenger.device_message_was_modified",
                false)) {
            // Duplicate device names are removed first, so a media type is listed once per
            // distinct matching name rather than once per device.
            Set<String> deviceNameListAsASet = new HashSet<>(mDeviceNameList);
            List<String> deviceNameList = new ArrayList<>(deviceNameListAsASet);
            for (i = 0; i < mMediaTypeList.size(); i++) {
                String characterLimit = mMessageLengthList.get(i);
                theDevicesSizeMap.put(mMediaTypeList.get(i), characterLimit);
                if (Integer.parseInt(characterLimit) > 0) {
                    for (int j = 0; j < deviceNameList.size(); j++) {
                        if (mMediaTypeList.get(i).contains(deviceNameList.get(j))) {
                            if (characterCount > Integer.parseInt(characterLimit)) {
                                theDevicesArray.add(mMediaTypeList.get(i));
                                theDevicesMaxSizeArray.add(mMessageLengthList.get(i));
                                theDevicesSizeArray.add(characterLimit);
                                theDevicesMergedArray.add(mMediaTypeList.get(i) + " (" + mMessageLengthList.get(i) + " )");
                            }
                        }
                    }
                }
            }
            // One flag per device in list order, looked up by exact name in the label-to-limit
            // map; a device with no entry counts as within its limit.
            for (i = 0; i < mDeviceNameList.size(); i++) {
                if (theDevicesSizeMap.containsKey(mDeviceNameList.get(i))) {
                    // One flag per device: over its limit or not
                    theDevicesOverLimitBool.add(characterCount > Integer.valueOf(theDevicesSizeMap.get(mDeviceNameList.get(i))));
                } else {
                    theDevicesOverLimitBool.add(false);
                }
            }
        } else {
            for (i = 0; i < mDeviceNameList.size(); i++) {
                theDevicesOverLimitBool.add(false);
            }
        }
        // Persisted as a JSON array of booleans parallel to the device list.
        mPreferences.edit().putString("com.fenrelia.ermsmessenger.device_character_over_limit_state", new JSONArray(theDevicesOverLimitBool).toString()).apply();
        // Empty Template Message Alert
        JsonObjectConverter jsonObjectConverter = new JsonObjectConverter();
        Map<String, String> emptyMessageMap;
        // The empty-messages dictionary comes from preferences; a missing or unparsable value
        // counts as no empty messages.
        if (mPreferences.getString("com.fenrelia.ermsmessenger.empty_messages_dictionary", null) != null) {
            try {
                JSONObject jsonObjectEmptyMessage = new JSONObject(mPreferences.getString("com.fenrelia.ermsmessenger.empty_messages_dictionary", null));
                try {
                    emptyMessageMap = jsonObjectConverter.toMap(jsonObjectEmptyMessage);
                } catch (Exception e) {
                    emptyMessageMap = new HashMap<>();
                }
            } catch (JSONException e) {
                emptyMessageMap = new HashMap<>();
            }
        } else {
            emptyMessageMap = new HashMap<>();
        }
        // With no empty messages, an over-limit result saves the three lists and shows the
        // singular or plural alert carrying the intent. Otherwise two-pane mode proceeds unless a
        // media type is blocked: "Send_Campaign" asks for confirmation with yes, cancel and
        // review, while rows start the next activity.
        if (emptyMessageMap.isEmpty()) {
            if (theDevicesArray.size() > 0) {
                mPreferences.edit().putString("com.fenrelia.ermsmessenger.device_character_over_limit", new JSONArray(theDevicesArray).toString()).apply();
                mPreferences.edit().putString("com.fenrelia.ermsmessenger.device_character_length_list", new JSONArray(theDevicesSizeArray).toString()).apply();
                mPreferences.edit().putString("com.fenrelia.ermsmessenger.device_max_length_list", new JSONArray(theDevicesMaxSizeArray).toString()).apply();
                theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Messages Exceeds the Template Character Limit Alert
                if (theDevicesArray.size() == 1) {
                    showFragmentAlert(Common.KEY_SENDER_IS_MESSAGE_SIZE_EXCEEDED, String.format(getString(R.string.apply_to_all_error_singular), theDevicesSizeArray.get(0), theDevicesArray.get(0), theDevicesArray.get(0)), getString(R.string.action_yes), getString(R.string.action_cancel), null, theIntent, "");
                } else {
                    String joinedString = TextUtils.join(", ", theDevicesMergedArray);
                    showFragmentAlert(Common.KEY_SENDER_IS_MESSAGE_SIZE_EXCEEDED, String.format(getString(R.string.apply_to_all_error_plural), theDevicesSizeArray.size(), joinedString), getString(R.string.action_yes), getString(R.string.action_cancel), null, theIntent, "");
                }
            } else {
                if (isTwoPaneMode) {
                    // Details restored from saved state hold no blocked media type
                    if (mBlockedMediaType == null || mBlockedMediaType.equals("")) {
                        if (theSender.equals("Send_Campaign")) {
                            showFragmentAlert(Common.KEY_SENDER_IS_REVIEW_3_OPTIONS, String.format(getString(R.string.send_template_question), mTemplateName, mTemplateId), getString(R.string.action_yes), getString(R.string.action_cancel), getString(R.string.action_review), theIntent, mTemplateId);
                        } else {
                            switch (theSelectedPosition) {
                                case 0:
                                    // UPLOAD NEW TEMPLATE/UPDATE CURRENT TEMPLATE
                                    mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.template_list_triggered_upload", false).apply();
                                    goToNewActivity(theIntent);
                                    break;
                                case 1:
                                    theIntent.putExtra("com.fenrelia.ermsmessenger.template_id", mTemplateId);
                                    goToNewActivity(theIntent);
                                    break;
                                case 2:
                                    theIntent.putExtra("com.fenrelia.ermsmessenger.template_id", mTemplateId);
                                    goToNewActivity(theIntent);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        showFragmentAlert(Common.KEY_SENDER_IS_UNSUPPORTED_TEMPLATE, String.format(getResources().getString(R.string.invalid_social_media_template_body), mBlockedMediaType, mTemplateName), null, getResources().getString(R.string.action_close), null, null, mTemplateId);
                    }
                }
            }
        } else {
            // Each key must start with a language code before its first underscore; the value is a
            // media type name. A key "es_..." with value "Sms" gives "<SMS label> (Spanish)",
            // using the language map from the receiver.
            List<String> allKeys = new ArrayList<>(emptyMessageMap.keySet());
            List<String> errorMessageArray = new ArrayList<>();
            for (i = 0; i < emptyMessageMap.size(); i++) {
                errorMessageArray.add(formatMediaType(emptyMessageMap.get(allKeys.get(i))) + " (" + mDeviceLanguageMap.get(allKeys.get(i).split("_")[0]) + ")");
            }
            // Sending stops with an alert listing the empty messages. For rows, the devices row
            // still opens its activity while the other rows show the same alert.
            if (theSender.equals("Send_Campaign")) {
                String joinedString = TextUtils.join(", ", errorMessageArray);
                showFragmentAlert(Common.KEY_SENDER_DEFAULT_ALL_PURPOSE, getString(R.string.empty_modified_message_error) + "\n\n" + joinedString, null, getString(R.string.action_close), null, null, "");
            } else {
                switch (theSelectedPosition) {
                    case 0:
                        // UPLOAD NEW TEMPLATE/UPDATE CURRENT TEMPLATE
                        mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.template_list_triggered_upload", false).apply();
                        goToNewActivity(theIntent);
                        break;
                    default:
                        // Show Alert Dialog
                        String joinedString = TextUtils.join(", ", errorMessageArray);
                        showFragmentAlert(Common.KEY_SENDER_DEFAULT_ALL_PURPOSE, getString(R.string.empty_modified_message_error) + "\n\n" + joinedString, null, getString(R.string.action_close), null, null, "");
                        break;
                }
            }
        }
    }

    /**
     * Format Media Type
     *
     * @param mediaType
     */
    private String formatMediaType(String mediaType) {
        // Maps known media type names to display labels, both email types sharing one label; any
        // other name is returned unchanged.
        switch (mediaType) {
            case "Phone":
                mediaType = getResources().getString(R.string.phone_label_text);
                break;
            case "HtmlEmail":
                mediaType = getResources().getString(R.string.email_label_text);
                break;
            case "PlainTextEmail":
                mediaType = getResources().getString(R.string.email_label_text);
                break;
            case "MobileApp":
                mediaType = getResources().getString(R.string.mobile_app_label_text);
                break;
            case "Tty":
                mediaType = getResources().getString(R.string.tty_label_text);
                break;
            case "Sms":
                mediaType = getResources().getString(R.string.sms_label_text);
                break;
            case "Fax":
                mediaType = getResources().getString(R.string.fax_label_text);
                break;
            default:
                break;
        }
        return mediaType;
    }

    /**
     * Load Media Types
     */
    private void loadMediaTypes() {
        // Keeps media types with a positive limit outside the excluded set and saves the raw
        // names, limits and acknowledgement values to preferences. The names are then replaced in
        // memory with display labels, so the fields hold labels while preferences hold raw names.
        // If parsing fails before the lists are created, the previous lists stay.
        try {
            JSONObject jsonObject = new JSONObject(mPreferences.getString("com.fenrelia.ermsmessenger.system_info_json", ""));
            JSONArray mediaTypes = jsonObject.getJSONArray("MediaTypes");
            mMediaTypeList = new ArrayList<>();
            mMessageLengthList = new ArrayList<>();
            ArrayList<String> acknowledgmentsList = new ArrayList<>();
            int i;
            for (i = 0; i < mediaTypes.length(); i++) {
                String media = mediaTypes.getJSONObject(i).getString("MediaType");
                if (!media.equals("AppArmor")) {
                    if (!media.equals("Twitter")) {
                        if (!media.equals("Facebook")) {
                            if (!media.equals("Alertus")) {
                                if (!media.equals("Rss")) {
                                    if (mediaTypes.getJSONObject(i).getInt("MessageLength") > 0) {
                                        mMediaTypeList.add(mediaTypes.getJSONObject(i).getString("MediaType"));
                                        mMessageLengthList.add(mediaTypes.getJSONObject(i).getString("MessageLength"));
                                        acknowledgmentsList.add(mediaTypes.getJSONObject(i).getString("Acknowledgments"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            mPreferences.edit().putString("com.fenrelia.ermsmessenger.media_types_array_list", new JSONArray(mMediaTypeList).toString()).apply();
            mPreferences.edit().putString("com.fenrelia.ermsmessenger.media_types_character_limit", new JSONArray(mMessageLengthList).toString()).apply();
            mPreferences.edit().putString("com.fenrelia.ermsmessenger.acknowledgement_list", new JSONArray(acknowledgmentsList).toString()).apply();
            // Format the Media Type
            for (i = 0; i < mMediaTypeList.size(); i++) {
                mMediaTypeList.set(i, formatMediaType(mMediaTypeList.get(i)));
            }
        } catch (JSONException e) {
            RuntimeException ex = new RuntimeException(e);
            Timber.e(ex, "System Info Error");
        }
    }

    /**
     * Go To New Activity
     *
     * @param intent
     */
    private void goToNewActivity(Intent intent) {
        // Starts the activity in a new task and clears any matching activity above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Show Fragment Alert
     *
     * @param sender
     * @param message
     * @param positiveResponse
     * @param negativeResponse
     * @param neutralResponse
     * @param intent
     */
    private void showFragmentAlert(int sender, String message, String positiveResponse, String
            negativeResponse, String neutralResponse, Intent intent, String templateId) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction. We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }
        // Create the alert fragment and show it
        AlertGenerator dialogFragment = AlertGenerator.newInstance(sender, message, positiveResponse, negativeResponse, neutralResponse, intent, templateId, getActivity());
        dialogFragment.show(fragmentTransaction, "dialog");
    }

    /**
     * FragmentListener - Device Selected Position
     */
    interface FragmentSelectedPositionListListener {
        void theRowPosition(int position);
    }

    /**
     * FragmentListener - ArrayList of Devices
     */
    interface FragmentCurrentDevicesListListener {
        void theDevicesArrayList(ArrayList<String> devicesList);
    }

    /**
     * FragmentListener - Language Code and Name Map
     */
    interface FragmentLanguageCodeAndNameMapListener {
        void theDevicesLanguageMap(Map<String, String> deviceLanguageMap);
    }

    /**
     * FragmentListener - Html Message Modified List
     */
    interface FragmentHtmlMessageListModifiedListener {
        void theHtmlMessageModifiedArrayList(ArrayList<String> devicesList);
    }

    /**
     * FragmentListener - Html Message Original List
     */
    interface FragmentHtmlMessageListOriginalListener {
        void theHtmlMessageOriginalArrayList(ArrayList<String> devicesList);
    }

}
