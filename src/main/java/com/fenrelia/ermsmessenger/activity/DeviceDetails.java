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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.data.CreateCampaignDataSet;
import com.fenrelia.ermsmessenger.data.JsonObjectConverter;
import com.fenrelia.ermsmessenger.data.SharedDataSet;
import com.fenrelia.ermsmessenger.utility.AlertGenerator;
import com.fenrelia.ermsmessenger.utility.AudioManagerErms;
import com.fenrelia.ermsmessenger.utility.BlankAndNullCheck;
import com.fenrelia.ermsmessenger.utility.CheckBoxFormatter;
import com.fenrelia.ermsmessenger.utility.Common;
import com.fenrelia.ermsmessenger.utility.HideKeyboard;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 *This Activity displays details about a particular device. The details include the message scrip, acknowledgement data , audio data if any, and device configuration data
 */

public class DeviceDetails extends AppCompatActivity {
    /**
     * Header above the editor: blue with a "count of limit" line in text mode, red with a warning
     * that audio cannot be edited in audio mode, and red in text mode once the text passes
     * mMaxCharactersAllowed.
     */
    private TextView mHeaderTextView;
    private EditText mEditTextMessage;
    private RadioGroup mRadioGroup;
    private LinearLayout mAudioControlsLayout;
    /**
     * Static, so every instance shares it; onCreate reassigns it each time before any other member
     * reads it.
     */
    private static SharedPreferences mPreferences;
    /**
     * Network helper used for the token check, organisation info, template-id check and upload;
     * cancelJsonAction is called on it before leaving for another screen.
     */
    private JsonDownloader jsonDownloader;
    private JsonObjectConverter mJsonObjectConverter;
    /**
     * devicePositionInArray is where typed text is written in both message lists;
     * deviceAcknowledgementPositionInArray is the index in the media-type list matching this
     * entry; the third indexes all the parallel entry lists for the entry on screen.
     */
    private int devicePositionInArray, deviceAcknowledgementPositionInArray, mCurrentPositionOfDeviceInDevicesStateArrayList;
    private MenuItem mAcknowledgeMenuItem;
    private String mSearchKey, mSelectedLanguage;
    private SeekBar mSeekBar;
    /**
     * Playback position in milliseconds, the same unit as the seek bar's range.
     */
    private int mAudioPlaybackPosition = 0;
    /**
     * The audio dialog shows download percentages; the data dialog shows "checking" and send
     * progress while network requests run.
     */
    private ProgressDialog mDownloadAudioProgressDialog, mDownloadDataProgressDialog;
    private static final int PROGRESS_BAR_TYPE = 0;
    /**
     * Per-entry cache file name, built in initializeAudioObjects from the template id and
     * mSearchKey, so each entry of each template gets its own file.
     */
    private String mAudioFileName;
    private CheckBoxFormatter checkBoxFormatter;

    /**
     * Entries at the same index across mDeviceIdList, mDeviceDetails, mDeviceAudioIdList,
     * mDeviceLanguageList, mHtmlMessageList, mHtmlMessageListOriginal and mAcknowledgeQuestionList
     * describe one entry; the text after the first underscore of an id is compared to find related
     * entries, and a blank audio id means the entry has no audio.
     */
    private ArrayList<String> mDeviceDetails, mDeviceLanguageList, mDeviceIdList, mDeviceNameList, mDeviceAudioIdList,
            mLanguageCodeList, mHtmlMessageList, mHtmlMessageListOriginal, mDeviceAudioIdListCopy, mAcknowledgeQuestionList,
            mLanguageNameList;
    /**
     * Names and maximum lengths of entries whose text exceeded their limit; both lists share
     * indexes and are removed from together in processTransitionRequest.
     */
    private List<String> mOverLimitDevicesName, mOverLimitDevicesCharMaxLength;
    /**
     * mAudioMessageEnabledState holds "true" or "false" per entry index and decides which audio
     * ids formatUploadData keeps; mAcknowledgmentsList holds per-media-type booleans as strings,
     * indexed like the media type list.
     */
    private List<String> mAudioMessageEnabledState, mAcknowledgmentsList;

    /**
     * All but mDeviceModifiedMap are keyed by "id_details", the same form as mSearchKey, and
     * persisted as JSON after each change; mDeviceModifiedMap is keyed by selected language and
     * entry position, and mAudioFileDownloadStatus maps a search key to its downloaded file name.
     */
    private Map<String, String> mEmptyMessageHashMap, mAudioFilePermanentlyOverWrittenForSelectedLanguageMap,
            mOverwriteAudioMessageHashMap, mDeviceModifiedMap, mAudioFileDownloadStatus;

    private CheckBox mAcknowledgementCheckBox, mTextOnlyCheckBox;
    /**
     * Static fields keep their values across instances; each launch overwrites them from the
     * extras or the saved bundle before they are read.
     */
    private static String mHtmlMessage, itemNameConcat, mItemName, deviceLanguage, itemLanguageCode,
            mLanguageCount, mAcknowledgeQuestion, mDeviceId, mTemplateName, mTemplateId;

    /**
     * Option states shown in the SMS and phone checkboxes and passed on unchanged in the next
     * intent.
     */
    private static boolean isEditTextViewContentUpdated, isAMultiPartSMS, isCallTransferEnabled;
    private boolean isSenderSms;
    private static boolean isDeliveryForSpecificLanguage;
    /**
     * isAudioFileOverWrittenForSelectedLanguage is true while the text option replaces this
     * entry's audio; the acknowledgement flag is saved to preferences by goToNewActivity and
     * decides which upload variant formatUploadData builds.
     */
    private boolean isAcknowledgementTemporarilyDisabled, isAudioFileOverWrittenForSelectedLanguage;
    private static boolean isConferenceEnabled;
    private boolean isAcknowledgementEnabled, isAcknowledgementAllowed;
    /**
     * mMaxCharactersAllowed starts as the character limit of the entry's media type; for SMS,
     * generateViews reduces it to the room left in a shared budget, and mMaxCharactersAllowedSms
     * keeps the unreduced limit so each recalculation restarts from it.
     */
    private int mMaxCharactersAllowed, mMaxCharactersAllowedSms;
    /**
     * isThisANewView is true only while the screen sets its own text, until generateViews ends. The
     * text watcher skips a change made then, so text set by the code is not counted as a user edit.
     */
    private boolean isCharacterLimitAtMaximum, isThisANewView;
    /**
     * Set once a send-permission broadcast arrives and carried through recreation in the bundle.
     */
    private static boolean isActivityVerified;
    /**
     * One over-limit flag per entry, indexed by the current position; processTransitionRequest
     * clears the flag of this entry before leaving.
     */
    private List<Boolean> mOverLimitDevicesState;
    /**
     * Response maps for acknowledgements, passed on unchanged to the next screen; an empty
     * mResponseAffirmativeMap makes generateViews show the acknowledgement box unchecked.
     */
    private HashMap<String, String> mResponseTextMap, mResponseTextMapOriginal;
    /**
     * isAudioFilePermanentlyOverWritten is true when the saved permanent-overwrite map contains
     * mSearchKey at onCreate, and then generateViews offers text only.
     */
    private boolean isAudioToggleOn, isAudioFilePermanentlyOverWritten;
    private ImageButton mPlayButton, mPauseButton, mStopButton;
    private HashMap<String, String> mResponseNumberMap, mResponseAffirmativeMap;

    /**
     * Reacts to the text/audio switch for the entry on screen and applies the choice to every
     * entry whose id has the same suffix, persisting the overwrite, empty-message and permanent
     * maps right away so other screens see them.
     */
    private final RadioGroup.OnCheckedChangeListener mOnCheckChanged = new RadioGroup.OnCheckedChangeListener() { //No I18N
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The button is looked up from the checked id rather than taken from checkedId; both
            // name the same button.
            int radioGroupId = mRadioGroup.getCheckedRadioButtonId();
            View radioButton = mRadioGroup.findViewById(radioGroupId);
            // Stops any playback and seek-bar updates before the layout switches.
            manageMediaPlayerTransition();
            // Suffix after the first underscore of the current id, e.g. an id "en_SMS" gives
            // "SMS"; entries whose ids share this suffix are switched together below.
            String deviceOriginalName = mDeviceIdList.get(mCurrentPositionOfDeviceInDevicesStateArrayList).substring(mDeviceIdList.get(mCurrentPositionOfDeviceInDevicesStateArrayList).indexOf("_") + 1); // No I18N
            // Written once; formatUploadData treats this flag as one of the reasons to build
            // upload data.
            if (!mPreferences.getBoolean("com.fenrelia.ermsmessenger.edit_text_toggled_content", false)) { // No I18N
               mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.edit_text_toggled_content", true).apply(); // No I18N
            }
            if (radioButton.getId() == R.id.radioButtonText) {
                isAudioToggleOn = false;
                // Switching to text marks this language's audio as overwritten. The setText that
                // follows runs while the editor is hidden and has no focus, so the watcher ignores
                // it.
                isAudioFileOverWrittenForSelectedLanguage = true;
                // Marks the entry as modified under "language_position", e.g. "English_2"; an
                // existing key keeps its value.
                if (mDeviceModifiedMap == null) {
                    mDeviceModifiedMap = new HashMap<>();
                    mDeviceModifiedMap.put(mSelectedLanguage + "_" + mCurrentPositionOfDeviceInDevicesStateArrayList, "true"); // No I18N
                } else {
                    if (!mDeviceModifiedMap.containsKey(mSelectedLanguage + "_" + mCurrentPositionOfDeviceInDevicesStateArrayList)) {  // No I18N
                        mDeviceModifiedMap.put(mSelectedLanguage + "_" + mCurrentPositionOfDeviceInDevicesStateArrayList, "true"); // No I18N
                    }
                }
                try {
                    // For each related entry that has an audio id, audio is disabled, the
                    // overwrite is recorded, the original text comes back into the modified list,
                    // and a blank original is listed as an empty message so an empty text can be
                    // caught later.
                    for (int i = 0; i < mHtmlMessageListOriginal.size(); i++) {
                        String mapValue = mDeviceIdList.get(i).substring(mDeviceIdList.get(i).indexOf("_") + 1); //No I18N
                        if (!BlankAndNullCheck.isNullOrBlank(mDeviceAudioIdList.get(i))) {
                            if (mapValue.equals(deviceOriginalName)) {
                                mAudioMessageEnabledState.set(i, "false"); // No I18N
                                mOverwriteAudioMessageHashMap.put(mDeviceIdList.get(i) + "_" + mDeviceDetails.get(i), mapValue); // No I18N
                                mHtmlMessageList.set(i, mHtmlMessageListOriginal.get(i));
                                if (BlankAndNullCheck.isNullOrBlank(mHtmlMessageListOriginal.get(i))) {
                                    mEmptyMessageHashMap.put(mDeviceIdList.get(i) + "_" + mDeviceDetails.get(i), mapValue); // No I18N
                                }
                            }
                        }
                    }

                    // The editor shows the original text of the entry on screen, not the
                    // audio_message_file string the modified list held for it.
                    mHtmlMessage = mHtmlMessageListOriginal.get(mCurrentPositionOfDeviceInDevicesStateArrayList);
                    mEditTextMessage.setText(mHtmlMessage);
                    JSONObject jsonObject = new JSONObject(mOverwriteAudioMessageHashMap);
                    mPreferences.edit().putString("com.fenrelia.ermsmessenger.audio_file_overwritten", jsonObject.toString()).apply(); // No I18N

                    JSONObject jsonObjectEmptyMessage = new JSONObject(mEmptyMessageHashMap);
                    mPreferences.edit().putString("com.fenrelia.ermsmessenger.empty_messages_dictionary", jsonObjectEmptyMessage.toString()).apply(); // No I18N
                    mAudioControlsLayout.setVisibility(View.GONE);
                    mEditTextMessage.setVisibility(View.VISIBLE);
                    // Hides the player buttons and seek bar; the header then shows the character
                    // count for the restored text.
                    toggleAudioPlayerControls(false);
                    setHeaderLabelTextAndBackgroundColor(false);
                } catch (Exception e) {
                    // Any failure in the loop or the views is only logged, so the maps may be
                    // partly updated.
                    Timber.e("Exception: on checked "); // No I18N
                }
            } else if (radioButton.getId() == R.id.radioButtonAudio) {
                // Audio chosen: the overwrite is undone for related entries, and the modified mark
                // is dropped only if it was stored as "true".
                isAudioToggleOn = true;
                if (mDeviceModifiedMap != null && mDeviceModifiedMap.containsKey(mSelectedLanguage + "_" + mCurrentPositionOfDeviceInDevicesStateArrayList)) {  // No I18N
                    if ((Boolean.valueOf(mDeviceModifiedMap.get(mSelectedLanguage + "_" + mCurrentPositionOfDeviceInDevicesStateArrayList)))) {  // No I18N
                        mDeviceModifiedMap.remove(mSelectedLanguage + "_" + mCurrentPositionOfDeviceInDevicesStateArrayList);  // No I18N
                    }
                }
                HideKeyboard.hideSoftKeyBoard(DeviceDetails.this);
                isAudioFileOverWrittenForSelectedLanguage = false;
                // For each related entry the overwrite and empty markers are dropped; those with
                // an audio id get audio enabled, the audio_message_file string as their message
                // and their permanent-overwrite marker removed.
                for (int i = 0; i < mDeviceIdList.size(); i++) {
                    String mapValue = mDeviceIdList.get(i).substring(mDeviceIdList.get(i).indexOf("_") + 1); //No I18N
                    if (mapValue.equals(deviceOriginalName)) {
                        mOverwriteAudioMessageHashMap.remove(mDeviceIdList.get(i) + "_" + mDeviceDetails.get(i)); // No I18N
                        mEmptyMessageHashMap.remove(mDeviceIdList.get(i) + "_" + mDeviceDetails.get(i)); // No I18N
                        if (!BlankAndNullCheck.isNullOrBlank(mDeviceAudioIdList.get(i))) {
                            mAudioMessageEnabledState.set(i, "true"); // No I18N
                            mHtmlMessageList.set(i, getString(R.string.audio_message_file));
                            mAudioFilePermanentlyOverWrittenForSelectedLanguageMap.remove(mDeviceIdList.get(i) + "_" + mDeviceDetails.get(i));// No I18N
                        }
                    }
                }
                // All three maps are persisted so a later onCreate or another screen reads the new
                // state.
                JSONObject jsonObjectOverwritten = new JSONObject(mOverwriteAudioMessageHashMap);
                mPreferences.edit().putString("com.fenrelia.ermsmessenger.audio_file_overwritten", jsonObjectOverwritten.toString()).apply(); // No I18N
                JSONObject jsonObjectPermanent = new JSONObject(mAudioFilePermanentlyOverWrittenForSelectedLanguageMap);
                mPreferences.edit().putString("com.fenrelia.ermsmessenger.edit_text_updated_permanently", jsonObjectPermanent.toString()).apply(); // No I18N
                JSONObject jsonObjectEmpty = new JSONObject(mEmptyMessageHashMap);
                mPreferences.edit().putString("com.fenrelia.ermsmessenger.empty_messages_dictionary", jsonObjectEmpty.toString()).apply(); // No I18N
                mAudioControlsLayout.setVisibility(View.VISIBLE);
                mEditTextMessage.setVisibility(View.GONE);
                // Showing the controls also clears permanent-overwrite markers for related audio
                // entries and saves that map again.
                toggleAudioPlayerControls(true);
                setHeaderLabelTextAndBackgroundColor(true);
            }
        }
    };

    /**
     * Reads the entry state from the saved bundle on recreation or from the intent on first
     * launch, then loads the preference-backed maps and lists before initializeVariables;
     * mSearchKey must be set before the permanent-overwrite check and before
     * initializeAudioObjects builds the file name.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_details_table);
        // Every preference key in this class is read from and written to this one file.
        mPreferences = getSharedPreferences("com.fenrelia.ermsmobile.pref", Context.MODE_PRIVATE); // No I18N
        jsonDownloader = new JsonDownloader(this, null, mDownloadDataProgressDialog);
        if (checkBoxFormatter == null) {
            checkBoxFormatter = new CheckBoxFormatter();
        }
        if (mJsonObjectConverter == null) {
            mJsonObjectConverter = new JsonObjectConverter();
        }
        // The data dialog is created after jsonDownloader, and its message is set here; later
        // broadcasts replace the message during a send.
        mDownloadDataProgressDialog = new ProgressDialog(DeviceDetails.this);
        if (mDownloadDataProgressDialog.getWindow() != null) {
            mDownloadDataProgressDialog.getWindow().setGravity(Gravity.CENTER);
        }
        mDownloadDataProgressDialog.setMessage(getString(R.string.checking));
        // Template name and id feed the title, the audio file name and the send alerts; both are
        // empty strings when not yet stored.
        mTemplateName = mPreferences.getString("com.fenrelia.ermsmessenger.template_name", ""); // No I18N
        mTemplateId = mPreferences.getString("com.fenrelia.ermsmessenger.template_id", ""); // No I18N
        // Empty defaults; the bundle or extras below replace these lists and maps with the values
        // passed in.
        if (mHtmlMessageList == null){
            mHtmlMessageList = new ArrayList<>();
        }
        if (mHtmlMessageListOriginal == null){
            mHtmlMessageListOriginal = new ArrayList<>();
        }
        if (mDeviceAudioIdList == null){
            mDeviceAudioIdList = new ArrayList<>();
        }
        if (mDeviceNameList == null){
            mDeviceNameList = new ArrayList<>();
        }
        if (mDeviceLanguageList == null){
            mDeviceLanguageList = new ArrayList<>();
        }
        if (mDeviceIdList == null){
            mDeviceIdList = new ArrayList<>();
        }
        if (mDeviceDetails == null){
            mDeviceDetails = new ArrayList<>();
        }
        if (mLanguageCodeList == null){
            mLanguageCodeList = new ArrayList<>();
        }
        if (mLanguageNameList == null){
            mLanguageNameList = new ArrayList<>();
        }
        if (mAcknowledgeQuestionList == null){
            mAcknowledgeQuestionList = new ArrayList<>();
        }
        if (mResponseNumberMap == null){
            mResponseNumberMap = new HashMap<>();
        }
        if (mResponseTextMap == null){
            mResponseTextMap = new HashMap<>();
        }
        if (mResponseTextMapOriginal == null){
            mResponseTextMapOriginal = new HashMap<>();
        }
        if (mResponseAffirmativeMap == null){
            mResponseAffirmativeMap = new HashMap<>();
        }
        // Recreation path: keys mirror onSaveInstanceState, and generateViews runs at once without
        // a network round trip.
        if (savedInstanceState != null) {
            mDownloadDataProgressDialog.hide();
            isActivityVerified = savedInstanceState.getBoolean("com.ermsmessenger.activity_verified");  //No I18N
            mLanguageNameList = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.language_name"); //No I18N
            mSelectedLanguage = savedInstanceState.getString("com.fenrelia.ermsmessenger.selected_language"); //No I18N
            mItemName = savedInstanceState.getString("com.fenrelia.ermsmessenger.device_name_original_single"); //No I18N
            itemNameConcat = savedInstanceState.getString("com.fenrelia.ermsmessenger.device_name_single"); //No I18N
            mDeviceId = savedInstanceState.getString("com.fenrelia.ermsmessenger.language_concat_single"); //No I18N
            itemLanguageCode = savedInstanceState.getString("com.fenrelia.ermsmessenger.device_language_id_single"); //No I18N
            mLanguageCount = savedInstanceState.getString("com.fenrelia.ermsmessenger.number_of_template_languages"); //No I18N
            deviceLanguage = savedInstanceState.getString("com.fenrelia.ermsmessenger.language_name_single"); //No I18N
            isDeliveryForSpecificLanguage = savedInstanceState.getBoolean("com.fenrelia.ermsmessenger.force_language"); //No I18N
            isConferenceEnabled = savedInstanceState.getBoolean("com.fenrelia.ermsmessenger.conference"); //No I18N
            isCallTransferEnabled = savedInstanceState.getBoolean("com.fenrelia.ermsmessenger.transfer_number"); //No I18N
            isAMultiPartSMS = savedInstanceState.getBoolean("com.fenrelia.ermsmessenger.multi_part_sms"); //No I18N
            mHtmlMessage = savedInstanceState.getString("com.fenrelia.ermsmessenger.html_message_single"); //No I18N
            mAcknowledgeQuestion = savedInstanceState.getString("com.fenrelia.ermsmessenger.acknowledge_question_single"); //No I18N
            mLanguageCodeList = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.language_code"); //No I18N
            mCurrentPositionOfDeviceInDevicesStateArrayList = savedInstanceState.getInt("com.fenrelia.ermsmessenger.device_name_position_in_list"); //No I18N
            mResponseAffirmativeMap = (HashMap<String, String>) savedInstanceState.getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_affirmative"); //No I18N
            mResponseTextMap = (HashMap<String, String>) savedInstanceState.getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_text"); //No I18N
            mResponseTextMapOriginal = (HashMap<String, String>) savedInstanceState.getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_text_original"); //No I18N
            mResponseNumberMap = (HashMap<String, String>) savedInstanceState.getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_number");//No I18N
            mDeviceAudioIdList = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.media_audio_file_id");//No I18N
            mDeviceNameList = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.device_name");//No I18N
            mDeviceLanguageList = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.device_id_language");//No I18N
            mDeviceIdList = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.device_id_concatenated");//No I18N
            mDeviceDetails = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.device_details");
            mHtmlMessageList = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.modified.html_message");//No I18N
            mHtmlMessageListOriginal = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.original.html_message");//No I18N
            /*Position of the device in the row of the selected language; used as the index of its message*/
            devicePositionInArray = savedInstanceState.getInt("com.fenrelia.ermsmessenger.selected_device_current_row");//No I18N
            mAcknowledgeQuestionList = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.acknowledge_question"); //No I18N
            /*Whether the audio option is selected for this device*/
            isAudioToggleOn = savedInstanceState.getBoolean("com.fenrelia.ermsmessenger.audio_toggle_on"); //No I18N
            isThisANewView = savedInstanceState.getBoolean("com.fenrelia.ermsmessenger.new_view_launched"); //No I18N
            isEditTextViewContentUpdated = savedInstanceState.getBoolean("com.fenrelia.ermsmessenger.edit_text_updated");
            // Key for the per-entry maps, "id_details" of the current entry, e.g. id "en_SMS" and
            // details "42" give "en_SMS_42".
            mSearchKey = mDeviceIdList.get(mCurrentPositionOfDeviceInDevicesStateArrayList) + "_" + mDeviceDetails.get(mCurrentPositionOfDeviceInDevicesStateArrayList);
            generateViews();
        } else {
            // First launch: views will be filled later, so the text set then must not count as an
            // edit.
            isThisANewView = true;
            isEditTextViewContentUpdated = false;
            // Extras carry the same keys goToNewActivity writes, so screens pass this state back
            // and forth.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mDownloadDataProgressDialog.hide();
                mLanguageNameList = extras.getStringArrayList("com.fenrelia.ermsmessenger.language_name");
                mSelectedLanguage = extras.getString("com.fenrelia.ermsmessenger.selected_language");
                mLanguageCodeList = extras.getStringArrayList("com.fenrelia.ermsmessenger.language_code");
                mItemName = extras.getString("com.fenrelia.ermsmessenger.device_name_original_single");
                itemNameConcat = extras.getString("com.fenrelia.ermsmessenger.device_name_single");
                mDeviceId = extras.getString("com.fenrelia.ermsmessenger.language_concat_single");
                itemLanguageCode = extras.getString("com.fenrelia.ermsmessenger.device_language_id_single");
                mLanguageCount = extras.getString("com.fenrelia.ermsmessenger.number_of_template_languages");
                deviceLanguage = extras.getString("com.fenrelia.ermsmessenger.language_name_single");
                isDeliveryForSpecificLanguage = extras.getBoolean("com.fenrelia.ermsmessenger.force_language");  // No I18N
                isConferenceEnabled = extras.getBoolean("com.fenrelia.ermsmessenger.conference");  // No I18N
                isCallTransferEnabled = extras.getBoolean("com.fenrelia.ermsmessenger.transfer_number");  // No I18N
                isAMultiPartSMS = extras.getBoolean("com.fenrelia.ermsmessenger.multi_part_sms");  // No I18N
                mHtmlMessage = extras.getString("com.fenrelia.ermsmessenger.html_message_single");  // No I18N
                mAcknowledgeQuestion = extras.getString("com.fenrelia.ermsmessenger.acknowledge_question_single");  // No I18N
                mCurrentPositionOfDeviceInDevicesStateArrayList = extras.getInt("com.fenrelia.ermsmessenger.device_name_position_in_list");  // No I18N
                mResponseAffirmativeMap = (HashMap<String, String>) extras.getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_affirmative");  // No I18N
                mResponseTextMap = (HashMap<String, String>) extras.getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_text");  // No I18N
                mResponseTextMapOriginal = (HashMap<String, String>) extras.getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_text_original");  // No I18N
                mResponseNumberMap = (HashMap<String, String>) extras.getSerializable("com.fenrelia.ermsmessenger.acknowledge_response_number");  // No I18N
                mDeviceAudioIdList = extras.getStringArrayList("com.fenrelia.ermsmessenger.media_audio_file_id"); //No I18N
                mDeviceNameList = extras.getStringArrayList("com.fenrelia.ermsmessenger.device_name"); //No I18N
                mDeviceLanguageList = extras.getStringArrayList("com.fenrelia.ermsmessenger.device_id_language"); //No I18N
                mDeviceIdList = extras.getStringArrayList("com.fenrelia.ermsmessenger.device_id_concatenated"); //No I18N
                mDeviceDetails = extras.getStringArrayList("com.fenrelia.ermsmessenger.device_details"); //No I18N
                mHtmlMessageList = extras.getStringArrayList("com.fenrelia.ermsmessenger.modified.html_message"); //No I18N
                mHtmlMessageListOriginal = extras.getStringArrayList("com.fenrelia.ermsmessenger.original.html_message"); //No I18N
                /*Position of the device in the row of the selected language; used as the index of its message*/
                devicePositionInArray = extras.getInt("com.fenrelia.ermsmessenger.selected_device_current_row"); //No I18N
                mAcknowledgeQuestionList = extras.getStringArrayList("com.fenrelia.ermsmessenger.acknowledge_question"); //No I18N
                // The dialog stays up while the token check runs; generateViews is called only
                // when mMessageReceiver gets template_id_valid.
                mDownloadDataProgressDialog.show();
                mSearchKey = mDeviceIdList.get(mCurrentPositionOfDeviceInDevicesStateArrayList) + "_" + mDeviceDetails.get(mCurrentPositionOfDeviceInDevicesStateArrayList);
                jsonDownloader.queryTokenValidity();
            }
        }
        // Restores whether acknowledgements were switched off on this screen before, as saved by
        // goToNewActivity.
        isAcknowledgementTemporarilyDisabled = mPreferences.getBoolean("com.fenrelia.ermsmessenger.acknowledge_temporarily_disabled", false); //No I18N
        // Audio states come from the saved list when it exists and converts; otherwise each entry
        // gets "true" if it has an audio id, e.g. ids ["a1", "", "b2"] give ["true", "false",
        // "true"].
        mAudioMessageEnabledState = new ArrayList<>();
        if (!BlankAndNullCheck.isNullOrBlank(mPreferences.getString("com.fenrelia.ermsmessenger.audio_toggle_on_list", ""))) { //No I18N
            try {
                JSONArray jsonArray = new JSONArray(mPreferences.getString("com.fenrelia.ermsmessenger.audio_toggle_on_list", "")); //No I18N
                try {
                    mAudioMessageEnabledState = mJsonObjectConverter.toStringList(jsonArray);
                } catch (Exception e) {
                    for (int i = 0; i < mDeviceAudioIdList.size(); i++) {
                        if (BlankAndNullCheck.isNullOrBlank(mDeviceAudioIdList.get(i))) { //No I18N
                            mAudioMessageEnabledState.add("false"); //No I18N
                        } else {
                            mAudioMessageEnabledState.add("true"); //No I18N
                        }
                    }
                }
            } catch (JSONException e) {
                for (int i = 0; i < mDeviceAudioIdList.size(); i++) {
                    if (BlankAndNullCheck.isNullOrBlank(mDeviceAudioIdList.get(i))) { //No I18N
                        mAudioMessageEnabledState.add("false"); //No I18N
                    } else {
                        mAudioMessageEnabledState.add("true"); //No I18N
                    }
                }
                Timber.e(new RuntimeException(e), "Audio Message List JSON Error");
            }
        } else {
            for (int i = 0; i < mDeviceAudioIdList.size(); i++) {
                if (BlankAndNullCheck.isNullOrBlank(mDeviceAudioIdList.get(i))) { //No I18N
                    mAudioMessageEnabledState.add("false"); //No I18N
                } else {
                    mAudioMessageEnabledState.add("true"); //No I18N
                }
            }
        }
        // Entries whose text permanently replaced their audio; if the JSON cannot be read the map
        // stays empty and this entry counts as not overwritten.
        mAudioFilePermanentlyOverWrittenForSelectedLanguageMap = new HashMap<>();
        if (!BlankAndNullCheck.isNullOrBlank(mPreferences.getString("com.fenrelia.ermsmessenger.edit_text_updated_permanently", ""))) {  // No I18N
            try {
                JSONObject jsonObject = new JSONObject(mPreferences.getString("com.fenrelia.ermsmessenger.edit_text_updated_permanently", "")); // No I18N
                mAudioFilePermanentlyOverWrittenForSelectedLanguageMap = mJsonObjectConverter.toMap(jsonObject);
                isAudioFilePermanentlyOverWritten = mAudioFilePermanentlyOverWrittenForSelectedLanguageMap.containsKey(mSearchKey);
            } catch (JSONException e) {
                isAudioFilePermanentlyOverWritten = false;
            }
        } else {
            isAudioFilePermanentlyOverWritten = false;
        }
        // Entries currently switched to text; a parse failure leaves the map empty.
        mOverwriteAudioMessageHashMap = new HashMap<>();
        if (!BlankAndNullCheck.isNullOrBlank(mPreferences.getString("com.fenrelia.ermsmessenger.audio_file_overwritten", ""))) { // No I18N
            try {
                JSONObject jsonObject = new JSONObject(mPreferences.getString("com.fenrelia.ermsmessenger.audio_file_overwritten", "")); // No I18N
                mOverwriteAudioMessageHashMap = mJsonObjectConverter.toMap(jsonObject);
            } catch (JSONException e) {
                Timber.e(new RuntimeException(e), "Over Written Audio JSON Error");
            }
        }
        // Modified marks saved by goToNewActivity; without the key the map keeps its current
        // value, which may be null.
        if (mPreferences.getString("com.fenrelia.ermsmessenger.device_content_edited_map", null) != null) { // No I18N
            if (mDeviceModifiedMap == null) {
                mDeviceModifiedMap = new HashMap<>();
            }
            try {
                JSONObject jsonObjectModifiedResponse = new JSONObject(mPreferences.getString("com.fenrelia.ermsmessenger.device_content_edited_map", null)); // No I18N
                try {
                    mDeviceModifiedMap = mJsonObjectConverter.toMap(jsonObjectModifiedResponse);
                } catch (Exception e) {
                    Timber.e(new RuntimeException(e), "Device Modified Exception");
                }
            } catch (JSONException e) {
                Timber.e(new RuntimeException(e), "Device Modified JSON Exception"); // No I18N
            }
        }

        // Custom action bar with a title built from the selected language, the entry label and the
        // template id.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.actionbar_template_detail_activity);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setHomeButtonEnabled(false);
            actionBar.show();
            TextView actionBarTitle = findViewById(R.id.mailbox_listview_title);
            if (actionBarTitle != null) {
                // A name containing "**" is shown with its last three characters cut off. This
                // assumes the marker " **" sits at the end: "SMS **" -> "SMS".
                if (!itemNameConcat.contains("**")) { // No I18N
                    actionBarTitle.setText(String.format(getString(R.string.title_activity_device_details), mSelectedLanguage, itemNameConcat, mTemplateId));
                } else {
                    actionBarTitle.setText(String.format(getString(R.string.title_activity_device_details), mSelectedLanguage, itemNameConcat.substring(0, itemNameConcat.length() - 3), mTemplateId));
                }
            }
        }
        // Runs last because it reads mSearchKey, mTemplateId and mDeviceId set above.
        initializeVariables();
    }

    /**
     * Sender codes passed to goToNewActivity: -1 returns to the device list, 1 opens
     * acknowledgements, 0 opens delivery settings; processTransitionRequest and
     * validateEditTextContent branch on them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        HideKeyboard.hideSoftKeyBoard(this);
        switch (item.getItemId()) {
            case android.R.id.home:
                goToNewActivity(-1, new Intent(DeviceDetails.this, DeviceList.class));
                return true;
            case R.id.action_acknowledge:
                goToNewActivity(1, new Intent(DeviceDetails.this, Acknowledgement.class));
                return true;
            case R.id.action_send:
                goToNewActivity(0, new Intent(DeviceDetails.this, DeliverySettings.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_device_details, menu);
        // Hidden at creation; generateViews and the acknowledgement box show it, and they check
        // for null because generateViews can run before the menu exists.
        mAcknowledgeMenuItem = menu.findItem(R.id.action_acknowledge);
        mAcknowledgeMenuItem.setVisible(false);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Broadcasts sent while the screen is paused are not received, since the receiver is
        // registered again only in onResume.
        mDownloadDataProgressDialog.dismiss();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The seek bar's updates end with the screen
        if (AudioManagerErms.getInstance().getHandler() != null) {
            AudioManagerErms.getInstance().getHandler().removeCallbacks(updateSeekBarTime);
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the home item: validation runs first, so an invalid message shows an
        // alert instead of leaving.
        Intent intent = new Intent(DeviceDetails.this, DeviceList.class);
        goToNewActivity(-1, intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receives the local broadcasts for token, permission, template-id and send results while
        // the screen is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.fenrelia.ermsmessenger.basic_intent")); // No I18N
    }

    //Saves the current state so it can be restored when the activity is recreated
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match the restore branch of onCreate; state added here must be read there too, or
        // it is lost on recreation.
        super.onSaveInstanceState(outState);
        outState.putString("com.fenrelia.ermsmessenger.device_name_original_single", mItemName);  // No I18N
        outState.putString("com.fenrelia.ermsmessenger.selected_language", mSelectedLanguage);  // No I18N
        outState.putString("com.fenrelia.ermsmessenger.device_name_single", itemNameConcat);  // No I18N
        outState.putString("com.fenrelia.ermsmessenger.language_concat_single", mDeviceId);  // No I18N
        outState.putString("com.fenrelia.ermsmessenger.device_language_id_single", itemLanguageCode);  // No I18N
        outState.putString("com.fenrelia.ermsmessenger.number_of_template_languages", mLanguageCount);  //No I18N
        outState.putString("com.fenrelia.ermsmessenger.language_name_single", deviceLanguage);  //No I18N
        outState.putBoolean("com.fenrelia.ermsmessenger.force_language", isDeliveryForSpecificLanguage); // No I18N
        outState.putBoolean("com.fenrelia.ermsmessenger.conference", isConferenceEnabled); // No I18N
        outState.putBoolean("com.fenrelia.ermsmessenger.transfer_number", isCallTransferEnabled); // No I18N
        outState.putBoolean("com.fenrelia.ermsmessenger.multi_part_sms", isAMultiPartSMS); // No I18N
        outState.putString("com.fenrelia.ermsmessenger.html_message_single", mHtmlMessage); // No I18N
        outState.putString("com.fenrelia.ermsmessenger.acknowledge_question_single", mAcknowledgeQuestion); // No I18N
        outState.putInt("com.fenrelia.ermsmessenger.device_name_position_in_list", mCurrentPositionOfDeviceInDevicesStateArrayList); // No I18N
        outState.putStringArrayList("com.fenrelia.ermsmessenger.media_audio_file_id", mDeviceAudioIdList); // No I18N
        outState.putStringArrayList("com.fenrelia.ermsmessenger.device_name", mDeviceNameList); // No I18N
        outState.putStringArrayList("com.fenrelia.ermsmessenger.device_id_language", mDeviceLanguageList); // No I18N
        outState.putStringArrayList("com.fenrelia.ermsmessenger.device_id_concatenated", mDeviceIdList); // No I18N
        outState.putStringArrayList("com.fenrelia.ermsmessenger.device_details", mDeviceDetails); // No I18N
        outState.putStringArrayList("com.fenrelia.ermsmessenger.modified.html_message", mHtmlMessageList); // No I18N
        outState.putStringArrayList("com.fenrelia.ermsmessenger.original.html_message", mHtmlMessageListOriginal); // No I18N
        outState.putStringArrayList("com.fenrelia.ermsmessenger.language_code", mLanguageCodeList); //no I18N
        outState.putStringArrayList("com.fenrelia.ermsmessenger.language_name", mLanguageNameList); //no I18N
        /*Position of the device in the row of the selected language; used as the index of its message*/
        outState.putInt("com.fenrelia.ermsmessenger.selected_device_current_row", devicePositionInArray); //No I18N
        outState.putStringArrayList("com.fenrelia.ermsmessenger.acknowledge_question", mAcknowledgeQuestionList); //No I18N
        outState.putSerializable("com.fenrelia.ermsmessenger.acknowledge_response_affirmative", mResponseAffirmativeMap); //No I18N
        outState.putSerializable("com.fenrelia.ermsmessenger.acknowledge_response_text", mResponseTextMap); //No I18N
        outState.putSerializable("com.fenrelia.ermsmessenger.acknowledge_response_text_original", mResponseTextMapOriginal); //No I18N
        outState.putSerializable("com.fenrelia.ermsmessenger.acknowledge_response_number", mResponseNumberMap); //No I18N
        outState.putBoolean("com.ermsmessenger.activity_verified", isActivityVerified);  //No I18N
        /*Whether the audio option is selected for this device*/
        outState.putBoolean("com.fenrelia.ermsmessenger.audio_toggle_on", isAudioToggleOn); //No I18N
        outState.putBoolean("com.fenrelia.ermsmessenger.new_view_launched", isThisANewView);
        outState.putBoolean("com.fenrelia.ermsmessenger.edit_text_updated", isEditTextViewContentUpdated);
    }

    //Housekeeping method to initialize local class variables that will be used to carry out prior and subsequent created  methods
    private void initializeVariables() {
        // Loads the empty-message map, the download record, the over-limit lists, the media-type
        // tables and the acknowledgement list, then derives this entry's limit and acknowledgement
        // settings from its media type; a missing preference is read as "" and fails to parse,
        // leaving the list empty.
        mEmptyMessageHashMap = new HashMap<>();
        if(mPreferences.getString("com.fenrelia.ermsmessenger.empty_messages_dictionary", null) != null) {  // No I18N
            try {
                JSONObject jsonObjectEmptyMessage = new JSONObject(mPreferences.getString("com.fenrelia.ermsmessenger.empty_messages_dictionary", null)); // No I18N
                try {
                    mEmptyMessageHashMap = mJsonObjectConverter.toMap(jsonObjectEmptyMessage);
                } catch (Exception e) {
                    Timber.e(new RuntimeException(e), "Empty Message conversion Exception");
                }
            } catch (JSONException e) {
                Timber.e(new RuntimeException(e), "Empty Message JSON Exception"); // No I18N
            }
        }
        // Download record: keys whose audio file was fully downloaded, so generateViews can skip
        // the download.
        mAudioFileDownloadStatus = new HashMap<>();
        try{
            if(!BlankAndNullCheck.isNullOrBlank(mPreferences.getString("com.fenrelia.ermsmessenger.audio_file_downloaded", ""))){ // No I18N
                JSONObject jsonObject = new JSONObject(mPreferences.getString("com.fenrelia.ermsmessenger.audio_file_downloaded", "")); // No I18N
                try {
                    mAudioFileDownloadStatus = mJsonObjectConverter.toMap(jsonObject);
                } catch (Exception e){
                    Timber.e(new RuntimeException(e), "mAudioFileDownloadStatus Exception");
                }
            }

        } catch (JSONException e) {
            Timber.e(new RuntimeException(e), "mAudioFileDownloadStatus JSONException"); // No I18N
        }
        // Views are looked up here; both must run before generateViews uses the audio layout, seek
        // bar, radio group or checkbox.
        initializeAudioObjects();
        initializeRadioGroupToggleAndCheckBox();
        // A missing key gives "" and new JSONArray("") throws, so the list simply stays empty.
        mOverLimitDevicesName = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(mPreferences.getString("com.fenrelia.ermsmessenger.device_character_over_limit", ""));
            try {
                mOverLimitDevicesName = mJsonObjectConverter.toStringList(jsonArray);
            } catch (Exception e) {
                Timber.e(e, "Character Over limit Device Name JSON Error"); // No I18N
            }
        } catch (JSONException e) {
            Timber.e(new RuntimeException(e), "Character Over limit Device Name JSON Error"); // No I18N
        }
        // Each item is read as a string and Boolean.valueOf turns anything other than "true" (any
        // case) into false.
        mOverLimitDevicesState = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(mPreferences.getString("com.fenrelia.ermsmessenger.device_character_over_limit_state", "")); // No I18N
            try {
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        mOverLimitDevicesState.add(Boolean.valueOf(jsonArray.getString(i)));
                    }
                }
            } catch (Exception e) {
                Timber.e(new RuntimeException(e), "Character Limit State JSON Error"); // No I18N
            }
        } catch (JSONException e) {
            Timber.e(new RuntimeException(e), "Character Limit State JSON Error"); // No I18N
        }
        mOverLimitDevicesCharMaxLength = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(mPreferences.getString("com.fenrelia.ermsmessenger.device_character_length_list", ""));
            try {
                mOverLimitDevicesCharMaxLength = mJsonObjectConverter.toStringList(jsonArray);
            } catch (Exception e) {
                Timber.e(new RuntimeException(e), "Character Max Limit JSON Error"); // No I18N
            }
        } catch (JSONException e) {
            Timber.e(new RuntimeException(e), "Character Max Limit JSON Error"); // No I18N
        }
        // Media types, their character limits and mAcknowledgmentsList share indexes; the matching
        // index is found below.
        List<String> mediaTypeList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(mPreferences.getString("com.fenrelia.ermsmessenger.media_types_array_list", "")); // No I18N
            try {
                mediaTypeList = mJsonObjectConverter.toStringList(jsonArray);
            } catch (Exception e) {
                Timber.e(new RuntimeException(e), "Media Type List to List Error"); // No I18N
            }
        } catch (JSONException e) {
            Timber.e(new RuntimeException(e), "Media Type List JSON Error"); // No I18N
        }
        List<String> messageLengthList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(mPreferences.getString("com.fenrelia.ermsmessenger.media_types_character_limit", "")); // No I18N
            try {
                messageLengthList = mJsonObjectConverter.toStringList(jsonArray);
            } catch (Exception e) {
                Timber.e(new RuntimeException(e), "Message Length Error"); // No I18N
            }
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    messageLengthList.add(jsonArray.getString(i));
                }
            }
        } catch (JSONException e) {
            Timber.e(new RuntimeException(e), "Media Type Character Limit Error"); // No I18N
        }
        // Acknowledgement permission per media type as "true"/"false" strings, written back to
        // preferences before navigating.
        mAcknowledgmentsList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(mPreferences.getString("com.fenrelia.ermsmessenger.acknowledgement_list", "")); // No I18N
            try {
                mAcknowledgmentsList = mJsonObjectConverter.toStringList(jsonArray);
            } catch (Exception e) {
                Timber.e(new RuntimeException(e), "Acknowledgement List Limit Error"); // No I18N
            }
        } catch (JSONException e) {
            Timber.e(new RuntimeException(e), "Media Type Acknowledgement Error"); // No I18N
        }
        // The audio dialog must exist before generateViews can start a download.
        createAudioDownloadDialog(PROGRESS_BAR_TYPE);
        // Any id containing "sms" in any case counts as an SMS entry and gets the shared budget in
        // generateViews.
        isSenderSms = mDeviceId.toLowerCase().contains("sms");  //No I18N
        // Media type is the text after the last underscore, e.g. "en_SMS" gives "SMS".
        String mediaType = mDeviceId.substring(mDeviceId.lastIndexOf('_') + 1);
        // The matching index gives this entry's acknowledgement permission, its position and its
        // character limit; if several types match the last wins, and with no match the limit stays
        // 0.
        if (mediaTypeList.size() != 0) {
            for (int i = 0; i < mediaTypeList.size(); i++) {
                if (mediaTypeList.get(i).equals(mediaType)) {
                    isAcknowledgementAllowed = (Boolean.valueOf(mAcknowledgmentsList.get(i)));
                    deviceAcknowledgementPositionInArray = i;
                    mMaxCharactersAllowed = Integer.valueOf(messageLengthList.get(i));
                    if (isSenderSms) {
                        mMaxCharactersAllowedSms = mMaxCharactersAllowed;
                    }
                }
            }
        }
    }

    //Finds the text-only checkbox and the radio group and colors the checkbox
    private void initializeRadioGroupToggleAndCheckBox() {
        // Sets the text-only checkbox's colors and finds the radio group; the group's listener is
        // attached later, in generateViews.
        mTextOnlyCheckBox = findViewById(R.id.checkBoxTextOnly);
        mTextOnlyCheckBox.setTextColor(ContextCompat.getColor(this, R.color.erms_login_gray));
        checkBoxFormatter.setCheckBoxColor(this, mTextOnlyCheckBox, false);
        mRadioGroup = findViewById(R.id.radioGroupMessageDetails);
    }

    /*Fills the message, audio controls and language table, and shows the checkboxes
        that apply to the selected device*/
    private void generateViews() {
        // Progress bar goes away once the data arrives; the rest chooses text, audio or text-only
        // mode for the entry.
        ProgressBar progressBar = findViewById(R.id.device_details_progress_bar);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (mHeaderTextView == null) {
            mHeaderTextView = findViewById(R.id.selected_device_header_counter);
        }
        // Touching the header hides the keyboard; returning false lets the touch continue as
        // usual.
        mHeaderTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                HideKeyboard.hideSoftKeyBoard(DeviceDetails.this);
                return false;
            }
        });
        // Views are looked up once; later calls reuse them.
        if (mEditTextMessage == null) {
            mEditTextMessage = findViewById(R.id.device_details_edit_text);
            mHeaderTextView.setTextColor(ContextCompat.getColor(this, R.color.white));
        }
        // Set before the focus-based watcher can react; the editor has no focus now, so this is
        // not counted as an edit.
        mEditTextMessage.setText(mHtmlMessage);
        // SMS entries share a budget of 1000 characters: the stored total minus this message gives
        // the others' use, e.g. total 950 with a 50-character message leaves others 900 and room
        // 100; a 160 limit does not fit, so the limit becomes 100 + 50 = 150.
        if (isSenderSms) {
            int currentCharacterCountForSms = mPreferences.getInt("com.fenrelia.ermsmessenger.sender_is_sms", 0); //No I18N
            if (currentCharacterCountForSms > 0) {
                currentCharacterCountForSms -= mHtmlMessage.length();
                final int MAX_CHARACTERS_FOR_SMS = 1000;
                if (mMaxCharactersAllowed <= MAX_CHARACTERS_FOR_SMS - currentCharacterCountForSms) {
                    // The limit fits the room, so the unreduced per-type limit is used again.
                    mMaxCharactersAllowed = mMaxCharactersAllowedSms;
                } else {
                    mMaxCharactersAllowed = (MAX_CHARACTERS_FOR_SMS - currentCharacterCountForSms) + mHtmlMessage.length();
                }
            }
        }
        mEditTextMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Only changes made while the editor has focus count, so text set by the code with
                // focus elsewhere is ignored.
                if (getCurrentFocus() == mEditTextMessage) {
                    // Audio mode: the header keeps the warning instead of a count.
                    if (isAudioToggleOn) {
                        mHeaderTextView.setBackgroundColor(ContextCompat.getColor(DeviceDetails.this, R.color.red));
                        mHeaderTextView.setText(getString(R.string.apply_to_all_message_warning_no_audio_edit));
                    } else {
                        // A change made while the screen sets its own text is skipped. User
                        // changes mark the entry edited, both globally and in mDeviceModifiedMap.
                        if (!isThisANewView) {
                            mHeaderTextView.setBackgroundColor(ContextCompat.getColor(DeviceDetails.this, R.color.erms_blue));
                            // Count shows the current length against the limit, e.g. "120 of 160".
                            mHeaderTextView.setText(String.format(getString(R.string.character_count_remaining), s.length(), mMaxCharactersAllowed));
                            // Latched on first edit; validateEditTextContent then updates the
                            // empty and permanent-overwrite maps before leaving.
                            if (!isEditTextViewContentUpdated) {
                                isEditTextViewContentUpdated = true;
                            }
                            if(!mPreferences.getBoolean("com.fenrelia.ermsmessenger.device_message_was_modified", false)){
                                //Flag that a device message was modified
                                mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.device_message_was_modified", true).apply();
                            }
                            // Same "language_position" key the radio listener uses, so either kind
                            // of change marks the entry.
                            if (mDeviceModifiedMap != null) {
                                if (!mDeviceModifiedMap.containsKey(mSelectedLanguage + "_" + mCurrentPositionOfDeviceInDevicesStateArrayList)) {  // No I18N
                                    mDeviceModifiedMap.put(mSelectedLanguage + "_" + mCurrentPositionOfDeviceInDevicesStateArrayList, "true"); // No I18N
                                }
                            } else {
                                mDeviceModifiedMap = new HashMap<>();
                                mDeviceModifiedMap.put(mSelectedLanguage + "_" + mCurrentPositionOfDeviceInDevicesStateArrayList, "true"); // No I18N
                            }
                            try {
                                if (s.length() <= mMaxCharactersAllowed) {
                                    mHeaderTextView.setBackgroundColor(ContextCompat.getColor(DeviceDetails.this, R.color.erms_blue));
                                } else {
                                    mHeaderTextView.setBackgroundColor(ContextCompat.getColor(DeviceDetails.this, R.color.red));
                                }
                            } catch (ArithmeticException e) {
                                Timber.e("Arithmetic Exception"); // No I18N
                            }
                            // Overflow is trimmed on the second over-limit change: with limit 160,
                            // the 161st character only sets the flag and turns the header red, the
                            // next change cuts the text to 160 and clears it; the trimming setText
                            // runs this watcher again with an in-limit length.
                            if (s.length() > mMaxCharactersAllowed) {
                                if (isCharacterLimitAtMaximum) {
                                    isCharacterLimitAtMaximum = false;
                                    mEditTextMessage.setText(s.subSequence(0, mMaxCharactersAllowed));
                                } else {
                                    isCharacterLimitAtMaximum = true;
                                }
                            }
                            // The typed text goes into both lists, so it also becomes the text
                            // restored when switching from audio back to text.
                            mHtmlMessage = mEditTextMessage.getText().toString();
                            mHtmlMessageList.set(devicePositionInArray, mHtmlMessage);
                            mHtmlMessageListOriginal.set(devicePositionInArray, mHtmlMessage);
                        }
                        // Clears the flag for later changes after a first focused change.
                        if (isThisANewView) {
                            isThisANewView = false;
                        }
                    }
                }
            }
        });
        // Three modes: a permanent overwrite shows text only, an entry with audio gets the
        // text/audio switch, and anything else shows text only.
        if (isAudioFilePermanentlyOverWritten) {
            mRadioGroup.setVisibility(View.GONE);
            mTextOnlyCheckBox.setVisibility(View.VISIBLE);
            mEditTextMessage.setVisibility(View.VISIBLE);
            mAudioControlsLayout.setVisibility(View.GONE);
            mHtmlMessageList.set(mCurrentPositionOfDeviceInDevicesStateArrayList, mHtmlMessageListOriginal.get(mCurrentPositionOfDeviceInDevicesStateArrayList));
            toggleAudioPlayerControls(false);
            setHeaderLabelTextAndBackgroundColor(false);
        } else if (isAnAudioFileAvailable()) {
            mRadioGroup.setVisibility(View.VISIBLE);
            mTextOnlyCheckBox.setVisibility(View.GONE);
            mEditTextMessage.setVisibility(View.GONE); // No I18N
            // The overwrite map decides which side of the switch is checked; any exception falls
            // back to audio mode.
            try {
                if (!BlankAndNullCheck.isNullOrBlank(mPreferences.getString("com.fenrelia.ermsmessenger.audio_file_overwritten", ""))) {
                    // Switched to text earlier: the editor shows the original text and the player
                    // stays hidden.
                    if (mOverwriteAudioMessageHashMap.containsKey(mSearchKey)) {
                        mRadioGroup.check(R.id.radioButtonText);
                        // The listener is attached after check, so selecting the side here does
                        // not run it on this first setup.
                        mRadioGroup.setOnCheckedChangeListener(mOnCheckChanged);
                        isAudioFileOverWrittenForSelectedLanguage = true;
                        mEditTextMessage.setVisibility(View.VISIBLE); // No I18N
                        mAudioControlsLayout.setVisibility(View.GONE); // No I18N
                        mHtmlMessageList.set(mCurrentPositionOfDeviceInDevicesStateArrayList, mHtmlMessageListOriginal.get(mCurrentPositionOfDeviceInDevicesStateArrayList));
                        setHeaderLabelTextAndBackgroundColor(false);
                        toggleAudioPlayerControls(false);
                    } else {
                        mRadioGroup.check(R.id.radioButtonAudio);
                        mRadioGroup.setOnCheckedChangeListener(mOnCheckChanged);
                        isAudioFileOverWrittenForSelectedLanguage = false;
                        mEditTextMessage.setVisibility(View.GONE); // No I18N
                        mAudioControlsLayout.setVisibility(View.VISIBLE); // No I18N
                        // The message list holds the audio_message_file string for an entry sent
                        // as audio.
                        mHtmlMessageList.set(mCurrentPositionOfDeviceInDevicesStateArrayList, getString(R.string.audio_message_file));
                        // A key missing from the download record means the file may need fetching:
                        // controls stay hidden until prepareAudio shows them.
                        if (!mAudioFileDownloadStatus.containsKey(mSearchKey)) { //No I18N
                            toggleAudioPlayerControls(false);
                            prepareAudioPlayer(mDeviceAudioIdList.get(mCurrentPositionOfDeviceInDevicesStateArrayList));
                        } else {
                            // Recorded as downloaded: the file is expected on disk, so no audio id
                            // is passed.
                            toggleAudioPlayerControls(true);
                            prepareAudioPlayer("");
                        }
                        setHeaderLabelTextAndBackgroundColor(true);
                    }
                } else {
                    mRadioGroup.check(R.id.radioButtonAudio);
                    mRadioGroup.setOnCheckedChangeListener(mOnCheckChanged);
                    isAudioFileOverWrittenForSelectedLanguage = false;
                    mEditTextMessage.setVisibility(View.GONE); // No I18N
                    mAudioControlsLayout.setVisibility(View.VISIBLE); // No I18N
                    mHtmlMessageList.set(mCurrentPositionOfDeviceInDevicesStateArrayList, getString(R.string.audio_message_file));
                    if (!mAudioFileDownloadStatus.containsKey(mSearchKey)) { //No I18N
                        toggleAudioPlayerControls(false);
                        prepareAudioPlayer(mDeviceAudioIdList.get(mCurrentPositionOfDeviceInDevicesStateArrayList));
                    } else {
                        toggleAudioPlayerControls(true);
                        prepareAudioPlayer("");
                    }
                    setHeaderLabelTextAndBackgroundColor(true);
                }
            } catch (Exception e) {
                mRadioGroup.check(R.id.radioButtonAudio);
                mRadioGroup.setOnCheckedChangeListener(mOnCheckChanged);
                isAudioFileOverWrittenForSelectedLanguage = false;
                mEditTextMessage.setVisibility(View.GONE); // No I18N
                mAudioControlsLayout.setVisibility(View.VISIBLE); // No I18N
                mHtmlMessageList.set(mCurrentPositionOfDeviceInDevicesStateArrayList, getString(R.string.audio_message_file));
                if (!mAudioFileDownloadStatus.containsKey(mSearchKey)) { //No I18N
                    toggleAudioPlayerControls(false);
                    prepareAudioPlayer(mDeviceAudioIdList.get(mCurrentPositionOfDeviceInDevicesStateArrayList));
                } else {
                    toggleAudioPlayerControls(true);
                    prepareAudioPlayer("");
                }
                setHeaderLabelTextAndBackgroundColor(true);
            }
        } else {
            // No audio for this entry: the switch is hidden and the editor shows the original
            // text.
            if (mRadioGroup != null) {
                mRadioGroup.setVisibility(View.GONE);
                mTextOnlyCheckBox.setVisibility(View.VISIBLE);
                mEditTextMessage.setVisibility(View.VISIBLE); // No I18N
                mAudioControlsLayout.setVisibility(View.GONE); // No I18N
                mHtmlMessageList.set(mCurrentPositionOfDeviceInDevicesStateArrayList, mHtmlMessageListOriginal.get(mCurrentPositionOfDeviceInDevicesStateArrayList));
                toggleAudioPlayerControls(false);
                setHeaderLabelTextAndBackgroundColor(false);
            }
        }
        // In audio mode the hidden editor holds the audio_message_file string, so
        // validateEditTextContent sees non-empty text.
        mEditTextMessage.setText(mHtmlMessageList.get(mCurrentPositionOfDeviceInDevicesStateArrayList));
        final ScrollView detailsScrollView = findViewById(R.id.scroll_view);
        // Touching the scroll area hides the keyboard without consuming the touch.
        detailsScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                HideKeyboard.hideSoftKeyBoard(DeviceDetails.this);
                return false;
            }
        });
        // The language count must be numeric; it sizes the array and picks the plural header.
        @SuppressWarnings("ConstantConditions")
        int currentLanguageLength = Integer.valueOf(mLanguageCount);
        TextView languageCountText = findViewById(R.id.language_count_text);
        if (languageCountText != null) {
            languageCountText.setText(mLanguageCount);
        }
        String languageHeader = getResources().getQuantityString(R.plurals.language_header, currentLanguageLength);
        TableLayout languageListTableLayout = findViewById(R.id.language_table);
        TextView languageHeaderTextView = findViewById(R.id.language_header);
        languageHeaderTextView.setText(languageHeader);
        // Each cell is "name (code)", e.g. "French (fr)"; a list longer than the count throws, and
        // the catch logs it and skips the table.
        String[] languageNameAndCode = new String[currentLanguageLength];
        try {
            for (int i = 0; i < mLanguageNameList.size(); i++) {
                languageNameAndCode[i] = mLanguageNameList.get(i) + " (" + mLanguageCodeList.get(i) + ")";
            }
            generateTableLayout(languageNameAndCode, languageListTableLayout);
        } catch (Exception e) {
            Timber.e(new RuntimeException(e), "languagesJson Error"); // No I18N
        }
        // Local formatter used for the option checkboxes below.
        CheckBoxFormatter checkBoxFormatter = new CheckBoxFormatter();
        // Single-language delivery is offered for entries other than the mobile-app and the social
        // and feed labels, and only when the organisation has more than one language.
        if (!mItemName.equals(getString(R.string.mobile_app_label_text))   //No I18N
                && !mItemName.equals("Facebook") && !mItemName.equals("Twitter") && !mItemName.equals("Rss")
                && mPreferences.getInt("com.fenrelia.ermsmessenger.org_info_language_count", 0) > 1) {  //No I18N
            LinearLayout onlyDeliverLinearLayout = findViewById(R.id.confine_delivery_linear_layout);
            if (onlyDeliverLinearLayout != null) {
                onlyDeliverLinearLayout.setVisibility(View.VISIBLE);
                CheckBox sendToLanguage = findViewById(R.id.confine_delivery_checkbox);
                checkBoxFormatter.setCheckBoxColor(this, sendToLanguage, false);
                if (sendToLanguage != null) {
                    //noinspection ConstantConditions
                    sendToLanguage.setChecked(isDeliveryForSpecificLanguage);
                }
            }
        }
        // Multi-part option only for the SMS label.
        if (mItemName.equals(getString(R.string.sms_label_text))) {
            CheckBox multi_part_sms = findViewById(R.id.multi_part_sms_checkBox);
            checkBoxFormatter.setCheckBoxColor(this, multi_part_sms, false);
            LinearLayout multi_part_linear_layout = findViewById(R.id.multi_part_linear_layout);
            if (multi_part_linear_layout != null && multi_part_sms != null) {
                multi_part_linear_layout.setVisibility(View.VISIBLE);
                //noinspection ConstantConditions
                multi_part_sms.setChecked(isAMultiPartSMS);
            }
        }
        // Call transfer and conference options only for the phone label.
        if (mItemName.equals(getString(R.string.phone_label_text))) {   // No I18N
            CheckBox callTransfer = findViewById(R.id.call_transfer_checkBox);
            checkBoxFormatter.setCheckBoxColor(this, callTransfer, false);
            CheckBox conference = findViewById(R.id.conference_checkBox);
            checkBoxFormatter.setCheckBoxColor(this, conference, false);
            LinearLayout call_transfer_linear_layout = findViewById(R.id.call_transfer_linear_layout);
            LinearLayout conference_call_linear_layout = findViewById(R.id.conference_call_linear_layout);
            if (call_transfer_linear_layout != null && conference_call_linear_layout != null && callTransfer != null && conference != null) {
                call_transfer_linear_layout.setVisibility(View.VISIBLE);
                conference_call_linear_layout.setVisibility(View.VISIBLE);
                //noinspection ConstantConditions
                callTransfer.setChecked(isCallTransferEnabled);
                //noinspection ConstantConditions
                conference.setChecked(isConferenceEnabled);
            }
        }
        // Setup menuItems based on if Acknowledgement is enabled for these selected set of devices
        /*The checkbox and the menu item depend on whether acknowledgements are allowed for this device,
        on the existing responses and on the acknowledgements_enabled preference.
         */
        if (!mItemName.equals(getString(R.string.mobile_app_label_text))   //No I18N
                && !mItemName.equals("Facebook") && !mItemName.equals("Twitter") && !mItemName.equals("Rss")) {

            mAcknowledgementCheckBox = findViewById(R.id.acknowledgement_checkBox);
            mAcknowledgementCheckBox.setVisibility(View.VISIBLE);
            //noinspection ConstantConditions
            switch (mResponseAffirmativeMap.size()) {
                case 0:
                    isAcknowledgementEnabled = false;
                    break;
                default:
                    isAcknowledgementEnabled = true;
                    break;
            }
            // The menu item is shown only when the media type allows acknowledgements and
            // responses exist; the checkbox colour follows the permission.
            if (isAcknowledgementAllowed) {
                if (isAcknowledgementEnabled) {
                    if (mAcknowledgeMenuItem != null) {
                        mAcknowledgeMenuItem.setVisible(true);
                    }
                }
                checkBoxFormatter.setCheckBoxColor(this, mAcknowledgementCheckBox, true);
            } else {
                checkBoxFormatter.setCheckBoxColor(this, mAcknowledgementCheckBox, false);
                if (mAcknowledgeMenuItem != null) {
                    mAcknowledgeMenuItem.setVisible(false);
                }
            }
            // A stored false in acknowledgements_enabled overrides the response-based state and
            // hides the menu item.
            if (!mPreferences.getBoolean("com.fenrelia.ermsmessenger.acknowledgements_enabled", true)) { //No I18N
                isAcknowledgementEnabled = false;
                if (mAcknowledgeMenuItem != null) {
                    mAcknowledgeMenuItem.setVisible(false);
                }
            }
            // Set before its listener is attached on this first setup, so the initial state does
            // not navigate.
            mAcknowledgementCheckBox.setChecked(isAcknowledgementEnabled);
            mAcknowledgementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking with empty text in text mode puts the box back and shows an alert;
                    // otherwise acknowledgements are enabled in preferences and the
                    // acknowledgement screen opens through goToNewActivity with sender 1.
                    if (buttonView.isChecked()) {
                        if (mEditTextMessage.getText().length() <= 0 && !isAudioToggleOn) {
                            //an empty text message cannot change the acknowledgement state
                            mAcknowledgementCheckBox.setChecked(false);
                            showFragmentAlert(Common.KEY_SENDER_IS_MESSAGE_SIZE_EXCEEDED, getString(R.string.empty_modified_message_error), null, getString(R.string.action_close), null, null, "");
                        } else {
                            mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.acknowledgements_enabled", true).apply(); //No I18N
                            // The modified-disabled flag is changed only when acknowledgements
                            // were enabled at or after launch; formatUploadData reads it.
                            if (mPreferences.getBoolean("com.fenrelia.ermsmessenger.acknowledgements_enabled_at_launch", false)
                                    || mPreferences.getBoolean("com.fenrelia.ermsmessenger.acknowledgements_enabled_after_launch", false)) {  //No I18N
                                mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.acknowledge_modified_disabled", false).apply();  //No I18N
                            }
                            if (mAcknowledgeMenuItem != null) {
                                mAcknowledgeMenuItem.setVisible(true);
                            }
                            isAcknowledgementEnabled = true;
                            isAcknowledgementTemporarilyDisabled = false;
                            goToNewActivity(1, new Intent(DeviceDetails.this, Acknowledgement.class));
                        }
                    } else {
                        if (mEditTextMessage.getText().length() <= 0 && !isAudioToggleOn) {
                            //an empty text message cannot change the acknowledgement state
                            mAcknowledgementCheckBox.setChecked(true);
                            showFragmentAlert(Common.KEY_SENDER_IS_MESSAGE_SIZE_EXCEEDED, getString(R.string.empty_modified_message_error), null, getString(R.string.action_close), null, null, "");
                        } else {
                            /*unchecking the acknowledgement checkbox disables acknowledgements for this entry*/
                            if (mPreferences.getBoolean("com.fenrelia.ermsmessenger.acknowledgements_enabled_at_launch", false)
                                    || mPreferences.getBoolean("com.fenrelia.ermsmessenger.acknowledgements_enabled_after_launch", false)) {  //No I18N
                                mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.acknowledge_modified_disabled", true).apply();  //No I18N
                            }
                            mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.acknowledgements_enabled", false).apply(); // No I18N
                            isAcknowledgementEnabled = false;
                            isAcknowledgementTemporarilyDisabled = true;
                            mAcknowledgeMenuItem.setVisible(false);
                        }
                    }
                }
            });
        }
        // Later focused edits count as user edits.
        isThisANewView = false;
    }

    /**
     * Audio shows the red no-edit warning; text shows the current editor length against
     * mMaxCharactersAllowed on blue.
     */
    private void setHeaderLabelTextAndBackgroundColor(Boolean isThisAnAudioFile) {
        if (isThisAnAudioFile) {
            mHeaderTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.red));
            mHeaderTextView.setText(getString(R.string.apply_to_all_message_warning_no_audio_edit));
        } else {
            mHeaderTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.erms_blue));
            mHeaderTextView.setText(String.format(getString(R.string.character_count_remaining), mEditTextMessage.getText().toString().length(), mMaxCharactersAllowed));
        }
    }

    /**
     * Creates a table layout with n number of rows with every other row containing a divider of a preset width and color.
     *
     * @param itemsArray     holds the text to be used in the row
     * @param tableLayout    is the name of the layout
     */
    private void generateTableLayout(String[] itemsArray, TableLayout tableLayout) {
        // Each item becomes one row followed by a 1-pixel divider row in the alternate colour.
        int colorAlternate = ContextCompat.getColor(this, R.color.very_light_gray);
        //Row parameters; this is standard and is used for all rows
        TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        //Text view parameters for regular text row;
        TableRow.LayoutParams tableRowParamsText = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        // The weight lets the text fill the row so it is cut with an ellipsis at the end.
        tableRowParamsText.weight = 4; // to enable accurate truncation were necessary
        //Divider row
        TableRow.LayoutParams tableRowParamsDivider = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1);

        for (int i = 0; i < itemsArray.length; i++) {
            //Creating the row
            TableRow tableRow = new TableRow(this);
            tableRow.setBackgroundColor(Color.TRANSPARENT);
            //Creating the TextView
            TextView textViewTableRowText = new TextView(this);
            generateTableRowTextView(textViewTableRowText, itemsArray, i);
            tableRow.addView(textViewTableRowText, tableRowParamsText);
            //Setting up the horizontal divider which is the color set above and can be manipulated in the parameterDivider;
            TableRow tableRowDivider = new TableRow(this);
            tableRowDivider.setBackgroundColor(Color.TRANSPARENT);
            View view = new View(this);
            view.setBackgroundColor(colorAlternate);
            tableRowDivider.addView(view, tableRowParamsDivider);
            if (tableLayout != null) {
                tableLayout.addView(tableRow, tableRowParams);
            }
            // The condition holds for each index in the loop, so a divider follows every row, the
            // last included.
            if (i < itemsArray.length) {
                if (tableLayout != null) {
                    tableLayout.addView(tableRowDivider);
                }
            }
        }
    }

    /**
     * One line per language, cut with an ellipsis when too long; START gravity follows the text
     * direction.
     */
    private void generateTableRowTextView(TextView textView, String[] array, Integer i) {
        textView.setText(array[i]);
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setBackgroundColor(Color.TRANSPARENT);
        //Setting up the alignment for RTL scripts
        textView.setGravity(Gravity.START);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setHorizontallyScrolling(false);
        textView.setSingleLine(false);
        textView.setMaxLines(1);
        textView.setPadding(0, 0, 40, 10);
    }

    private void initializeAudioObjects() {
        // Example: template id "T9" and key "en_SMS_42" give
        // "T9_en_SMS_42_erms_messenger_audio.mp3".
        mAudioFileName = mTemplateId + "_" + mSearchKey + "_erms_messenger_audio.mp3"; // No I18N
        mAudioControlsLayout = findViewById(R.id.audio_controls_linear_layout_message);
        mSeekBar = findViewById(R.id.seekBarMessage);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        mPlayButton = findViewById(R.id.playButton);
        mPauseButton = findViewById(R.id.pauseButton);
        mStopButton = findViewById(R.id.stopButton);
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Playing starts the seek-bar runnable, which reposts itself every 100 ms on
                    // the singleton's handler until manageMediaPlayerTransition or onDestroy
                    // removes it.
                    AudioManagerErms.getInstance().playAudio();
                    if (AudioManagerErms.getInstance().getMediaPlayer() != null) {
                        mAudioPlaybackPosition = AudioManagerErms.getInstance().getMediaPlayer().getCurrentPosition();
                        mSeekBar.setProgress(mAudioPlaybackPosition);
                        AudioManagerErms.getInstance().getHandler().postDelayed(updateSeekBarTime, 100);
                    }
                }
            });
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioManagerErms.getInstance().pauseAudio();
                }
            });
        }
        if (mStopButton != null) {
            mStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioManagerErms.getInstance().stopAudio();
                }
            });
        }
        // Audio views start hidden; generateViews or prepareAudio shows them for audio mode.
        mAudioControlsLayout.setVisibility(View.GONE);
        mSeekBar.setVisibility(View.GONE);
    }

    /*Checks the message length and the empty message cases before the requested transition is carried out*/
    private void validateEditTextContent(Intent intent, int sender) {
        //noinspection ConstantConditions
        if (mEditTextMessage != null && mEditTextMessage.getText().toString().length() > 0) {
            //noinspection ConstantConditions
            if (mEditTextMessage.getText().toString().length() <= mMaxCharactersAllowed) {
                //noinspection ConstantConditions
                final String deviceName = mDeviceId.substring(mDeviceId.indexOf("_") + 1); /* No I18N */
                // Checks, in order: non-empty text within the limit proceeds; text over the limit
                // alerts; empty text while audio is in use proceeds unless the audio was
                // permanently replaced; empty edited or permanently replaced text alerts;
                // otherwise only the back action (-1) leaves. For edited text, related entries in
                // text mode lose their empty marker when their original is not blank, and those
                // with audio are marked permanently overwritten.
                if (isEditTextViewContentUpdated) {
                    for (int i = 0; i < mHtmlMessageListOriginal.size(); i++) {
                        String mapValue = mDeviceIdList.get(i).substring(mDeviceIdList.get(i).indexOf("_") + 1); /* No I18N */
                        if (deviceName.equals(mapValue)) {
                            if (!isAudioToggleOn) {
                                if (!BlankAndNullCheck.isNullOrBlank(mHtmlMessageListOriginal.get(i))) {
                                    mEmptyMessageHashMap.remove(mDeviceIdList.get(i) + "_" + mDeviceDetails.get(i)); // No I18N
                                }
                                if (!BlankAndNullCheck.isNullOrBlank(mDeviceAudioIdList.get(i))) {
                                    mAudioFilePermanentlyOverWrittenForSelectedLanguageMap.put(mDeviceIdList.get(i) + "_" + mDeviceDetails.get(i), mapValue); // No I18N
                                }
                            }
                        }
                    }
                    // Both maps are saved before the transition so the next screen sees them.
                    JSONObject jsonObjectPermanent = new JSONObject(mAudioFilePermanentlyOverWrittenForSelectedLanguageMap);
                    mPreferences.edit().putString("com.fenrelia.ermsmessenger.edit_text_updated_permanently", jsonObjectPermanent.toString()).apply(); // No I18N
                    JSONObject jsonObjectEmpty = new JSONObject(mEmptyMessageHashMap);
                    mPreferences.edit().putString("com.fenrelia.ermsmessenger.empty_messages_dictionary", jsonObjectEmpty.toString()).apply(); // No I18N
                }
                // Persists the lists, then navigates or shows the send alert.
                processTransitionRequest(intent, sender);
            } else {
                //noinspection ConstantConditions
                showFragmentAlert(Common.KEY_SENDER_IS_MESSAGE_SIZE_EXCEEDED, String.format(getString(R.string.device_list_individual_modified_message_error_singular),
                        String.valueOf(mMaxCharactersAllowed), mItemName), null, getString(R.string.action_close), null, null, "");
            }
        } else if (!isAudioFileOverWrittenForSelectedLanguage && isAnAudioFileAvailable()) {
            // Audio in use but permanently replaced by text earlier: the empty editor is not a
            // valid message.
            if (isAudioFilePermanentlyOverWritten) {
                showFragmentAlert(Common.KEY_SENDER_IS_MESSAGE_SIZE_EXCEEDED, getString(R.string.empty_modified_message_error), null, getString(R.string.action_close), null, null, "");
            } else {
                processTransitionRequest(intent, sender);
            }
        } else if (isEditTextViewContentUpdated) {
            // Text was edited down to nothing: leaving is blocked.
            showFragmentAlert(Common.KEY_SENDER_IS_MESSAGE_SIZE_EXCEEDED, getString(R.string.empty_modified_message_error), null, getString(R.string.action_close), null, null, "");
        } else if (isAudioFilePermanentlyOverWritten) {
            showFragmentAlert(Common.KEY_SENDER_IS_MESSAGE_SIZE_EXCEEDED, getString(R.string.empty_modified_message_error), null, getString(R.string.action_close), null, null, "");
        } else {
            // Nothing was edited and no audio applies: returning to the list is allowed, every
            // other action shows the empty-message alert.
            switch (sender) {
                case -1:
                    jsonDownloader.cancelJsonAction();
                    JSONArray jsonArray = new JSONArray(mAcknowledgmentsList);
                    mPreferences.edit().putString("com.fenrelia.ermsmessenger.acknowledgement_list", jsonArray.toString()).apply(); // No I18N
                    startActivity(intent);
                    break;
                default:
                    showFragmentAlert(Common.KEY_SENDER_IS_MESSAGE_SIZE_EXCEEDED, getString(R.string.empty_modified_message_error), null, getString(R.string.action_close), null, null, "");
                    break;
            }
        }
    }

    /**
     * True when an entry with exactly this id has a non-empty audio id; a whitespace-only id
     * counts as present.
     */
    private boolean isAnAudioFileAvailable() {
        boolean isAnAudioFileAvailable = false;
        for (int i = 0; i < mDeviceIdList.size(); i++) {
            //noinspection ConstantConditions
            if (mDeviceIdList.get(i).equals(mDeviceId) && !mDeviceAudioIdList.get(i).equals("")) {
                isAnAudioFileAvailable = true;
                break;
            }
        }
        return isAnAudioFileAvailable;
    }

    /**
     * Clears this entry's over-limit state and removes its name from the over-limit lists, saves
     * the lists and both message lists, then starts the intent for senders -1 and 1; for sender 0
     * it shows either the send confirmation or an over-limit error.
     */
    private void processTransitionRequest(Intent intent, int sender) {
        /*Update character over limit status*/
        mOverLimitDevicesState.set(mCurrentPositionOfDeviceInDevicesStateArrayList, false);
        JSONArray jsonArray = new JSONArray(mOverLimitDevicesState);
        mPreferences.edit().putString("com.fenrelia.ermsmessenger.device_character_over_limit_state", jsonArray.toString()).apply(); // No I18N
        // Every name equal to this entry's label is removed, with its maximum length at the same
        // index.
        for (int i = 0; i < mOverLimitDevicesName.size(); i++) {
            if (mOverLimitDevicesName.get(i).equals(mItemName)) {
                mOverLimitDevicesName.remove(i);
                mOverLimitDevicesCharMaxLength.remove(i);
                // The next entry has moved into this index
                i--;
            }
        }
        JSONArray jsonArrayOverLimitNames = new JSONArray(mOverLimitDevicesName);
        mPreferences.edit().putString("com.fenrelia.ermsmessenger.device_character_over_limit", jsonArrayOverLimitNames.toString()).apply(); //no I18N
        JSONArray jsonArrayOverLimitLengths = new JSONArray(mOverLimitDevicesCharMaxLength);
        mPreferences.edit().putString("com.fenrelia.ermsmessenger.device_character_length_list", jsonArrayOverLimitLengths.toString()).apply(); //no I18N
        // Both message lists are saved so the list and delivery screens read the current text.
        JSONArray jsonArrayModifiedHtml = new JSONArray(mHtmlMessageList);
        mPreferences.edit().putString("com.fenrelia.ermsmessenger.modified.html_message", jsonArrayModifiedHtml.toString()).apply(); //no 118N
        JSONArray jsonArrayOriginalHtml = new JSONArray(mHtmlMessageListOriginal);
        mPreferences.edit().putString("com.fenrelia.ermsmessenger.original.html_message", jsonArrayOriginalHtml.toString()).apply(); //no 118N
        switch (sender) {
            case -1:
            case 1:
                jsonDownloader.cancelJsonAction();
                JSONArray jsonArrayAcknowledgments = new JSONArray(mAcknowledgmentsList);
                mPreferences.edit().putString("com.fenrelia.ermsmessenger.acknowledgement_list", jsonArrayAcknowledgments.toString()).apply(); // No I18N
                startActivity(intent);
                break;
            case 0:
                // No entry is over its limit: ask to send, with yes, cancel and review choices,
                // e.g. naming template "Alerts" and its id.
                if (mOverLimitDevicesName.size() == 0) {
                    //noinspection ConstantConditions
                    showFragmentAlert(Common.KEY_SENDER_IS_REVIEW_3_OPTIONS, String.format(getString(R.string.send_template_question), mTemplateName, mTemplateId), getString(R.string.action_yes), getString(R.string.action_cancel), getString(R.string.action_review), intent, mTemplateId);
                } else {
                    String joinedString;
                    // Names of entries still over their limit, joined for the alert, e.g. "SMS,
                    // Email".
                    if (mOverLimitDevicesName.size() == 1) {
                        joinedString = mOverLimitDevicesName.get(0);
                    } else {
                        joinedString = TextUtils.join(", ", mOverLimitDevicesName);
                    }
                    showFragmentAlert(Common.KEY_SENDER_IS_MESSAGE_SIZE_EXCEEDED, String.format(getString(R.string.device_details_send_modified_message_error), joinedString),
                            getString(R.string.action_yes), getString(R.string.action_cancel), null, goToNewActivity(0, null), "");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves the audio states, builds a copy of the audio ids with disabled entries blanked, e.g.
     * ids ["a1", "b2"] with states ["true", "false"] give ["a1", ""], then picks an upload variant
     * from the preference flags.
     */
    private void formatUploadData() {
        JSONArray jsonArray = new JSONArray(mAudioMessageEnabledState);
        mPreferences.edit().putString("com.fenrelia.ermsmessenger.audio_toggle_on_list", jsonArray.toString()).apply(); // No I18N
        mDeviceAudioIdListCopy = new ArrayList<>(mDeviceAudioIdList);
        for (int i = 0; i < mAudioMessageEnabledState.size(); i++) {
            if (!Boolean.valueOf(mAudioMessageEnabledState.get(i))) {
                mDeviceAudioIdListCopy.set(i, ""); // No I18N
            }
        }
        CreateCampaignDataSet campaignDataSet = new CreateCampaignDataSet();
        /*First check if campaign acknowledgment was modified. If not, test if any device and its associated (audio/text) content was modified. If so flag
        that data for upload*/
        if (!mPreferences.getBoolean("com.fenrelia.ermsmessenger.acknowledge_modified", false)) {
            // Upload data is built only when a message, toggle or acknowledgement setting changed;
            // the branches below are tried in order and the first match decides whether the
            // response list is included.
            if (mPreferences.getBoolean("com.fenrelia.ermsmessenger.all_device_message_was_modified", false)
                    || mPreferences.getBoolean("com.fenrelia.ermsmessenger.device_message_was_modified", false)
                    || mPreferences.getBoolean("com.fenrelia.ermsmessenger.acknowledgements_enabled_at_launch", false)
                    || mPreferences.getBoolean("com.fenrelia.ermsmessenger.edit_text_toggled_content", false)
                    || mPreferences.getBoolean("com.fenrelia.ermsmessenger.acknowledgements_enabled_after_launch", false)) {
                // Acknowledgements were switched off on a screen: the response list goes in with
                // the flag false.
                if (mPreferences.getBoolean("com.fenrelia.ermsmessenger.acknowledge_modified_disabled", false)) {
                    //noinspection ConstantConditions
                    campaignDataSet.createDataSetForUpload(mDeviceAudioIdListCopy, mDeviceLanguageList, mDeviceIdList, mHtmlMessageListOriginal, mAcknowledgeQuestionList, SharedDataSet.getInstance().getResponseList(), false);
                } else if (!mPreferences.getBoolean("com.fenrelia.ermsmessenger.acknowledgements_enabled_after_launch", false)
                        && mPreferences.getBoolean("com.fenrelia.ermsmessenger.acknowledgements_enabled_at_launch", false)) {
                    //noinspection ConstantConditions
                    campaignDataSet.createDataSetForUpload(mDeviceAudioIdListCopy, mDeviceLanguageList, mDeviceIdList, mHtmlMessageListOriginal, mAcknowledgeQuestionList, SharedDataSet.getInstance().getResponseList(), true);
                } else if (mPreferences.getBoolean("com.fenrelia.ermsmessenger.acknowledgements_enabled_after_launch", false)) {
                    //noinspection ConstantConditions
                    campaignDataSet.createDataSetForUpload(mDeviceAudioIdListCopy, mDeviceLanguageList, mDeviceIdList, mHtmlMessageListOriginal, mAcknowledgeQuestionList, SharedDataSet.getInstance().getResponseList(), true);
                } else if (mPreferences.getBoolean("com.fenrelia.ermsmessenger.device_message_was_modified", false)) {
                    //noinspection ConstantConditions
                    campaignDataSet.createDataSetForUpload(mDeviceAudioIdListCopy, mDeviceLanguageList, mDeviceIdList, mHtmlMessageListOriginal, mAcknowledgeQuestionList, null, false);
                }
            }
        } else {
            // Acknowledgements were changed elsewhere: the responses are included unless turned
            // off on this screen or no response list exists.
            if (!isAcknowledgementTemporarilyDisabled) {
                if (SharedDataSet.getInstance().getResponseList() != null) {
                    //noinspection ConstantConditions
                    campaignDataSet.createDataSetForUpload(mDeviceAudioIdListCopy, mDeviceLanguageList, mDeviceIdList, mHtmlMessageListOriginal, mAcknowledgeQuestionList, SharedDataSet.getInstance().getResponseList(), true);
                } else {
                    //noinspection ConstantConditions
                    campaignDataSet.createDataSetForUpload(mDeviceAudioIdListCopy, mDeviceLanguageList, mDeviceIdList, mHtmlMessageListOriginal, mAcknowledgeQuestionList, null, false);
                }
            } else {
                //noinspection ConstantConditions
                campaignDataSet.createDataSetForUpload(mDeviceAudioIdListCopy, mDeviceLanguageList, mDeviceIdList, mHtmlMessageListOriginal, mAcknowledgeQuestionList, null, false);
            }
        }
    }

    /**
     * A cached file is played directly; otherwise the data dialog closes, the download dialog
     * opens and DownloadAudioFile fetches the file, whose onPostExecute prepares the player.
     */
    private void prepareAudioPlayer(String audioFileId) {
        File file = new File(getFilesDir(), mAudioFileName);
        if (file.exists()) {
            prepareAudio();
        } else {
            mDownloadDataProgressDialog.dismiss();
            mDownloadAudioProgressDialog.show();
            new DownloadAudioFile().execute("https://media.example/audio/streamfile.cfm?guid=" + audioFileId + "&type=mp3"); // No I18N
        }
    }

    //Creates the progress dialog shown while an audio file is downloaded
    private void createAudioDownloadDialog(int id) {
        // Only the progress type builds a dialog; the case falls into the default break.
        switch (id) {
            case PROGRESS_BAR_TYPE:
                mDownloadAudioProgressDialog = new ProgressDialog(this);
                mDownloadAudioProgressDialog.setIndeterminate(false);
                mDownloadAudioProgressDialog.setProgress(0);
                // With a maximum of 100 the horizontal style shows the percentages published by
                // DownloadAudioFile.
                mDownloadAudioProgressDialog.setMax(100);
                // With a maximum of 100 the horizontal style shows the percentages published by
                // DownloadAudioFile.
                mDownloadAudioProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mDownloadAudioProgressDialog.setCancelable(false);
            default:
                break;
        }
    }

    /**
     * Builds a fresh player in the singleton, points it at the cached file and prepares it
     * synchronously; on success the controls and seek bar are shown.
     */
    private void prepareAudio() {
        AudioManagerErms.getInstance().createMediaPlayer();
        AudioManagerErms.getInstance().createFilePath(mAudioFileName, this);
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(AudioManagerErms.getInstance().getFilePath());
            // Playback reads through the file descriptor; the platform lets the caller close it
            // once setDataSource returns, which the finally block does.
            AudioManagerErms.getInstance().getMediaPlayer().setDataSource(fileInputStream.getFD());
            AudioManagerErms.getInstance().getMediaPlayer().setAudioStreamType(AudioManager.STREAM_MUSIC);
            AudioManagerErms.getInstance().getMediaPlayer().prepare();
            // At the end the player rewinds to the start, so Play begins again from zero.
            AudioManagerErms.getInstance().getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if (mp.isPlaying()) {
                        mp.pause();
                    }
                    mp.seekTo(0);
                }
            });
            // Returning true marks the error as handled, so the platform does not also call the
            // completion listener.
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
            // The seek bar range is the duration in milliseconds, the same unit as
            // getCurrentPosition and seekTo. A player that could not be prepared shows no seek bar.
            mSeekBar.setMax(AudioManagerErms.getInstance().getMediaPlayer().getDuration());
            mSeekBar.setClickable(true);
            mSeekBar.setVisibility(View.VISIBLE);
            mAudioControlsLayout.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            // A missing or unreadable file leaves the controls as they were, and the seek bar
            // range is not set.
            Timber.e("Audio Error"); // No I18N
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    Timber.e("Audio Error"); // No I18N
                }
            }
        }
    }

    /**
     * Showing the controls also removes the permanent-overwrite marker from every related entry
     * that has audio and saves the map, so choosing audio undoes a permanent replacement by text.
     */
    private void toggleAudioPlayerControls(boolean isVisible) {
        if (isVisible) {
            mPlayButton.setVisibility(View.VISIBLE);
            mPauseButton.setVisibility(View.VISIBLE);
            mStopButton.setVisibility(View.VISIBLE);
            mSeekBar.setVisibility(View.VISIBLE);
            final String deviceName = mDeviceId.substring(mDeviceId.indexOf("_") + 1);
            for (int i = 0; i < mHtmlMessageListOriginal.size(); i++) {
                String mapValue = mDeviceIdList.get(i).substring(mDeviceIdList.get(i).indexOf("_") + 1); /* No I18N */
                if (deviceName.equals(mapValue)) {
                    if (!BlankAndNullCheck.isNullOrBlank(mDeviceAudioIdList.get(i))) {
                        mAudioFilePermanentlyOverWrittenForSelectedLanguageMap.remove(mDeviceIdList.get(i) + "_" + mDeviceDetails.get(i));// No I18N
                    }
                }
            }
            JSONObject jsonObject = new JSONObject(mAudioFilePermanentlyOverWrittenForSelectedLanguageMap);
            mPreferences.edit().putString("com.fenrelia.ermsmessenger.edit_text_updated_permanently", jsonObject.toString()).apply(); // No I18N
        } else {
            mPlayButton.setVisibility(View.GONE);
            mPauseButton.setVisibility(View.GONE);
            mStopButton.setVisibility(View.GONE);
            mSeekBar.setVisibility(View.GONE);
        }
    }

    //Resets the seek bar and stops any audio that is playing
    private void manageMediaPlayerTransition() {
        // Resets the seek bar and download progress, stops a playing player and ends the seek-bar
        // updates; failures are only logged.
        try {
            mSeekBar.setProgress(0);
            mDownloadAudioProgressDialog.setProgress(0);
            if (AudioManagerErms.getInstance().getMediaPlayer() != null) {
                if (AudioManagerErms.getInstance().getMediaPlayer().isPlaying()) {
                    AudioManagerErms.getInstance().stopAudio();
                }
            }
            // Assumes the singleton has a handler; an exception here is caught and logged.
            AudioManagerErms.getInstance().getHandler().removeCallbacks(updateSeekBarTime);
        } catch (Exception e) {
            Timber.e("manageMediaPlayerTransition Error"); // No I18N
        }
    }

    /*Adds the current device and template state to the intent, then validates the message and runs the requested transition*/
    private Intent goToNewActivity(int sender, Intent intent) {
        // Copies the entry state into the intent, saves the acknowledgement and modified flags,
        // stops audio, validates and possibly navigates, then builds upload data; with a null
        // intent only the last three steps run, and the intent is returned for the alert's use.
        HideKeyboard.hideSoftKeyBoard(this);
        if (intent != null) {
            // The receiving screens read these keys the same way onCreate does.
            intent.putExtra("DO_NOT_RELOAD", true); //No I18N
            intent.putExtra("deviceAcknowledgementPositionInArray", deviceAcknowledgementPositionInArray);
            intent.putExtra("com.fenrelia.ermsmessenger.language_name", mLanguageNameList);
            intent.putExtra("com.fenrelia.ermsmessenger.language_code", mLanguageCodeList);
            intent.putExtra("com.fenrelia.ermsmessenger.selected_language", mSelectedLanguage);
            intent.putExtra("com.fenrelia.ermsmessenger.media_audio_file_id", mDeviceAudioIdList);
            intent.putExtra("com.fenrelia.ermsmessenger.media_audio_file_id_copy", mDeviceAudioIdListCopy);
            intent.putExtra("com.fenrelia.ermsmessenger.device_name", mDeviceNameList);
            intent.putExtra("com.fenrelia.ermsmessenger.device_name_original_single", mItemName);
            intent.putExtra("com.fenrelia.ermsmessenger.language_concat_single", mDeviceId);
            intent.putExtra("com.fenrelia.ermsmessenger.device_name_single", itemNameConcat);
            intent.putExtra("com.fenrelia.ermsmessenger.device_id_language", mDeviceLanguageList);
            intent.putExtra("com.fenrelia.ermsmessenger.device_id_concatenated", mDeviceIdList);
            intent.putExtra("com.fenrelia.ermsmessenger.device_details", mDeviceDetails);
            intent.putExtra("com.fenrelia.ermsmessenger.modified.html_message", mHtmlMessageList);
            intent.putExtra("com.fenrelia.ermsmessenger.original.html_message", mHtmlMessageListOriginal);
            intent.putExtra("com.fenrelia.ermsmessenger.device_name_position_in_list", mCurrentPositionOfDeviceInDevicesStateArrayList);
            intent.putExtra("com.fenrelia.ermsmessenger.acknowledge_question", mAcknowledgeQuestionList);
            intent.putExtra("com.fenrelia.ermsmessenger.acknowledge_question_single", mAcknowledgeQuestion);
            intent.putExtra("com.fenrelia.ermsmessenger.acknowledge_response_text", mResponseTextMap);
            intent.putExtra("com.fenrelia.ermsmessenger.acknowledge_response_text_original", mResponseTextMapOriginal);
            intent.putExtra("com.fenrelia.ermsmessenger.acknowledge_response_affirmative", mResponseAffirmativeMap);
            intent.putExtra("com.fenrelia.ermsmessenger.acknowledge_response_number", mResponseNumberMap);
            intent.putExtra("com.fenrelia.ermsmessenger.selected_device_current_row", devicePositionInArray);
            intent.putExtra("com.fenrelia.ermsmessenger.multi_part_sms", isAMultiPartSMS);
            intent.putExtra("com.fenrelia.ermsmessenger.device_language_id_single", itemLanguageCode);
            intent.putExtra("com.fenrelia.ermsmessenger.template_id", mTemplateId);
            intent.putExtra("com.fenrelia.ermsmessenger.language_name_single", deviceLanguage);
            intent.putExtra("com.fenrelia.ermsmessenger.force_language", isDeliveryForSpecificLanguage);
            intent.putExtra("com.fenrelia.ermsmessenger.number_of_template_languages", String.valueOf(mLanguageCount));
            intent.putExtra("com.fenrelia.ermsmessenger.html_message_single", mHtmlMessage);
            intent.putExtra("com.fenrelia.ermsmessenger.transfer_number", isCallTransferEnabled);
            intent.putExtra("com.fenrelia.ermsmessenger.conference", isConferenceEnabled);
            intent.putExtra("com.fenrelia.ermsmessenger.audio_toggle_on", isAudioToggleOn);
            // Saved here so the next onCreate, on this or another screen, restores it.
            mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.acknowledge_temporarily_disabled", isAcknowledgementTemporarilyDisabled).apply(); // No I18N
            // Modified marks are saved only when some exist; onCreate reloads them.
            if (mDeviceModifiedMap != null) {
                JSONObject jsonObjectModifiedResponse = new JSONObject(mDeviceModifiedMap);
                mPreferences.edit().putString("com.fenrelia.ermsmessenger.device_content_edited_map", jsonObjectModifiedResponse.toString()).apply(); // No I18N
            }
            // If the target screen is already in the task, the screens above it are finished.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Audio stops before validation, so it does not keep playing behind an alert or the next
        // screen.
        manageMediaPlayerTransition();
        validateEditTextContent(intent, sender);
        // Runs even when validation showed an alert instead of navigating.
        formatUploadData();
        return intent;
    }

    private void showFragmentAlert(int sender, String message, String positiveResponse, String negativeResponse,
                                   String neutralResponse, Intent intent, String templateId) {
        // An alert already shown under the "dialog" tag is removed in the same transaction that
        // shows the new one.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialog"); //No I18N
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }
        AlertGenerator.newInstance(sender, message, positiveResponse, negativeResponse, neutralResponse, intent, templateId, this).
                show(fragmentTransaction, "dialog"); //No I18N
    }

    private final SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Last position reported, in milliseconds, used when the thumb is released.
        int progress = 0;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
            progress = progressValue;
        }

        // Dragging pauses playback so the position does not move under the thumb.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Pause playback while the seek bar is dragged
            if (AudioManagerErms.getInstance().getMediaPlayer() != null) {
                if (AudioManagerErms.getInstance().getMediaPlayer().isPlaying()) {
                    AudioManagerErms.getInstance().getMediaPlayer().pause();
                }
            }
        }

        // Releasing seeks to the chosen position and starts playing, whether or not audio was
        // playing before the drag.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seek bar released, move to the selected position
            if (AudioManagerErms.getInstance().getMediaPlayer() != null) {
                AudioManagerErms.getInstance().getMediaPlayer().seekTo(progress);
                // Start playing from current position
                AudioManagerErms.getInstance().getMediaPlayer().start();
            }
        }
    };

    private final Runnable updateSeekBarTime = new Runnable() {
        // Copies the player position to the seek bar and schedules itself again in 100 ms; only
        // removeCallbacks on the handler ends the loop.
        public void run() {
            //get current position
            mAudioPlaybackPosition = AudioManagerErms.getInstance().getMediaPlayer().getCurrentPosition();
            //set seekbar progress
            mSeekBar.setProgress(mAudioPlaybackPosition);
            //repeat yourself that again in 100 milliseconds
            AudioManagerErms.getInstance().getHandler().postDelayed(this, 100);
        }
    };

    /**
     * The download writes the file named mAudioFileName in the app's private files directory,
     * where prepareAudioPlayer looks for it.
     */
    private class DownloadAudioFile extends AsyncTask<String, String, String> {
        /**
         * Shows the download dialog, also shown by prepareAudioPlayer before execute.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDownloadAudioProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... audioUrl) {
            try {
                URL url = new URL(audioUrl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                int fileLength = connection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream(), 10240);
                OutputStream output = openFileOutput(mAudioFileName, Context.MODE_PRIVATE); // No I18N
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    publishProgress("" + (int) ((total * 100) / fileLength));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                Timber.e("Audio File Download Error"); // No I18N
                return e.toString();
            }
            return null;
        }

        /**
         * Progress arrives as a decimal string from doInBackground.
         */
        protected void onProgressUpdate(String... progress) {
            mDownloadAudioProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * @param failure null when the file was downloaded, else what went wrong
         */
        @Override
        protected void onPostExecute(String failure) {
            try {
                mDownloadAudioProgressDialog.dismiss();
                //dismiss the dialog after the file was downloaded
                dismissDialog(PROGRESS_BAR_TYPE);
            } catch (Exception e) {
                Timber.e("Dialog Dismiss Exception");
            }
            // A downloaded file's key is recorded so the next generateViews for this entry
            // prepares the player without downloading again.
            // Nothing of a failed download is kept, so the next view fetches the file again.
            if (failure == null) {
                mAudioFileDownloadStatus.put(mSearchKey, mAudioFileName); // No I18N
            } else {
                deleteFile(mAudioFileName);
            }
            try {
                JSONObject jsonObject = new JSONObject(mAudioFileDownloadStatus);
                mPreferences.edit().putString("com.fenrelia.ermsmessenger.audio_file_downloaded", jsonObject.toString()).apply(); // No I18N
            } catch (Exception e) {
                Timber.e("Audio File Map Exception");
            }
            prepareAudio();
        }
    }

    /*Handles broadcasts about template sending, send permission checks, forced logouts and template id validation.*/
    @SuppressLint("NewApi")
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Each known key is checked on its own, so one broadcast can trigger several steps: send
        // start, send completion, send permission, forced-out status and template-id validity.
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Send under way: the data dialog shows the template name.
                if (extras.containsKey("com.fenrelia.ermsmessenger.template_send_started")) {  // No I18N
                    //noinspection ConstantConditions
                    mDownloadDataProgressDialog.setMessage(String.format(getString(R.string.send_template_started), mTemplateName));
                    mDownloadDataProgressDialog.show();
                }
                // Send finished: the alert offers the template list screen.
                if (extras.containsKey("com.fenrelia.ermsmessenger.template_send_completed")) {  // No I18N
                    if (mDownloadDataProgressDialog != null) {
                        mDownloadDataProgressDialog.hide();
                    }
                    Intent goToTemplateListActivity = new Intent(DeviceDetails.this, TemplateList.class);
                    showFragmentAlert(Common.KEY_SENDER_IS_UPLOAD_SUCCESSFUL_WITH_INTENT, String.format(getResources().getString(R.string.send_template_success_with_intent), mTemplateName), getString(R.string.action_yes), getResources().getString(R.string.action_close), null, goToTemplateListActivity, mTemplateId);
                }
                // Permission answer: for the home trigger a permitted send leads to the
                // template-id check, for the upload trigger to the upload; a refusal shows an
                // alert leading home.
                if (extras.containsKey("com.fenrelia.ermsmessenger.can_send_message") && extras.containsKey("com.fenrelia.ermsmessenger.who_is_the_trigger")) { //No I18N
                    isActivityVerified = true;
                    boolean isMessengerSendEnabled = extras.getBoolean("com.fenrelia.ermsmessenger.can_send_message");  // No I18N
                    String sender = extras.getString("com.fenrelia.ermsmessenger.who_is_the_trigger");  // No I18N
                    if (sender != null && sender.equals("com.fenrelia.ermsmessenger.other_triggered_home_activity")) { //No I18N
                        if (isMessengerSendEnabled) {
                            if (mDownloadDataProgressDialog != null) {
                                mDownloadDataProgressDialog.show();
                            }
                            jsonDownloader.checkForValidTemplateId(mTemplateId);
                        } else {
                            if (mDownloadDataProgressDialog != null) {
                                mDownloadDataProgressDialog.hide();
                            }
                            Intent goToHomeActivity = new Intent(DeviceDetails.this, Home.class);  // No I18N
                            showFragmentAlert(Common.KEY_SENDER_IS_VALIDATION_FAILED, getResources().getString(R.string.template_send_not_allowed), null, getString(R.string.action_close), null, goToHomeActivity, "");
                        }
                    } else if (sender != null && sender.equals("com.fenrelia.ermsmessenger.other_triggered_upload")) { //No I18N
                        if (isMessengerSendEnabled) {
                            jsonDownloader.uploadTemplate(mTemplateId);
                        } else {
                            if (mDownloadDataProgressDialog != null) {
                                mDownloadDataProgressDialog.hide();
                            }
                            Intent goToHomeActivity = new Intent(DeviceDetails.this, Home.class);  // No I18N
                            showFragmentAlert(Common.KEY_SENDER_IS_VALIDATION_FAILED, getResources().getString(R.string.template_send_not_allowed), null, getString(R.string.action_close), null, goToHomeActivity, "");
                        }
                    }
                }
                // Not forced out: organisation info is requested with the home trigger tag, the
                // tag handled in the permission branch above.
                if (extras.containsKey("com.fenrelia.ermsmobile.user_was_forced_out")) { // No I18N
                    if (!extras.getBoolean("com.fenrelia.ermsmobile.user_was_forced_out")) { //No I18N
                        if (mDownloadDataProgressDialog != null) {
                            mDownloadDataProgressDialog.show();
                        }
                        jsonDownloader.downloadOrganizationInfo("com.fenrelia.ermsmessenger.other_triggered_home_activity"); // No I18N
                    } else {
                        if (mDownloadDataProgressDialog != null) {
                            mDownloadDataProgressDialog.hide();
                        }
                    }
                }
                // The template id was accepted, so the entry views are filled, on first launch
                // this is where generateViews runs.
                if (extras.containsKey("com.fenrelia.ermsmessenger.template_id_valid")) { //No I18N
                    mDownloadDataProgressDialog.hide();
                    generateViews();
                }
            }
        }
    };
}
