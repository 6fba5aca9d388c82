/*
 * Hosts the template detail fragment, reads the template id, template name and system info JSON
 * from shared preferences, and collects the device names, device language map, HTML message lists
 * and selected row that the fragment reports through its listener callbacks. Whenever the device
 * list or language map arrives, loadMediaTypes rebuilds the media type and length lists from the
 * system info and writes them back to preferences. processSendAction checks the stored message
 * against those limits and the stored empty-message dictionary, records per-device over-limit
 * flags, then either shows an AlertGenerator dialog or starts the given intent. It needs the
 * device list callback to have run first, since both of its branches read mDeviceNameList.
 */
package com.fenrelia.ermsmessenger.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.data.JsonObjectConverter;
import com.fenrelia.ermsmessenger.utility.AlertGenerator;
import com.fenrelia.ermsmessenger.utility.AudioManagerErms;
import com.fenrelia.ermsmessenger.utility.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class TemplateDetailsActivity extends AppCompatActivity
        implements TemplateDetailFragment.FragmentSelectedPositionListListener, TemplateDetailFragment.FragmentCurrentDevicesListListener, TemplateDetailFragment.FragmentLanguageCodeAndNameMapListener, TemplateDetailFragment.FragmentHtmlMessageListModifiedListener, TemplateDetailFragment.FragmentHtmlMessageListOriginalListener {

    /**
     * Static, so these four values are shared by every instance of the activity and are
     * overwritten on each onCreate.
     */
    private static SharedPreferences mPreferences;
    private static String mTemplateId;
    private static String mTemplateName;
    private static String mSystemInfoJsonString;
    /**
     * Copy of the fragment's device names; one over-limit flag per entry is written in
     * processSendAction.
     */
    private ArrayList<String> mDeviceNameList;
    private ArrayList<String> mHtmlMessageList;
    private ArrayList<String> mHtmlMessageListOriginal;
    /**
     * Parallel to mMessageLengthList by index, because loadMediaTypes appends to both in the same
     * step. After loading it holds display labels from formatMediaType rather than raw media type
     * names.
     */
    private ArrayList<String> mMediaTypeList;
    private ArrayList<String> mMessageLengthList;

    /**
     * Set by the fragment callback, or replaced from TemplateList extras in processSendAction;
     * only 0, 1 and 2 lead to navigation.
     */
    private int theSelectedPosition;
    /**
     * Looked up with the part of each empty-message key before the first underscore, to name the
     * language in the empty-message error.
     */
    private Map<String, String> mDeviceLanguageMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById and before the fragment is added to its
        // container.
        setContentView(R.layout.activity_template_details);

        // get preferences
        mPreferences = getApplicationContext().getSharedPreferences("com.fenrelia.ermsmobile.pref", MODE_PRIVATE);
        // Missing keys fall back to the supplied defaults, so the title and dialogs can show an
        // empty template id or name.
        mTemplateName = mPreferences.getString("com.fenrelia.ermsmessenger.template_name", "");
        mTemplateId = mPreferences.getString("com.fenrelia.ermsmessenger.template_id", "");
        mSystemInfoJsonString = mPreferences.getString("com.fenrelia.ermsmessenger.system_info_json", "");

        // show the node detail presented in this activity.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            TemplateDetailFragment fragment = new TemplateDetailFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.item_detail_header, fragment)
                    .commit();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The custom view must be set before the title lookup below, because the title
            // TextView lives in that custom layout.
            actionBar.setCustomView(R.layout.actionbar_template_detail_activity);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setHomeButtonEnabled(false);
            actionBar.show();

            TextView actionBarTitle = findViewById(R.id.mailbox_listview_title);
            if (actionBarTitle != null) {
                // The title resource is a format string filled with the template id.
                actionBarTitle.setText(String.format(getString(R.string.title_activity_item_detail), mTemplateId));
            }
        }
    }

    /**
     * Home returns to the list, send broadcasts a trigger, and any other item is passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasItemSelected;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {

                goToTemplateListActivity();

                wasItemSelected = true;
                break;
            }

            case R.id.action_send: {

                // broadcast trigger to fragment instance
                Intent sendIntent = new Intent("com.fenrelia.ermsmessenger.basic_intent");
                sendIntent.putExtra("com.fenrelia.ermsmessenger.send_was_triggered", true);
                LocalBroadcastManager.getInstance(TemplateDetailsActivity.this).sendBroadcast(sendIntent);

                wasItemSelected = true;
                break;
            }

            default: {
                wasItemSelected = super.onOptionsItemSelected(item);
                break;
            }
        }

        return wasItemSelected;
    }

    // this method used to inflate our buttons at runtime
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_with_send_action, menu);
        // Sets the title from the string resource, replacing whatever title the menu XML supplies.
        menu.findItem(R.id.action_send).setTitle(R.string.action_send);
        return true;
    }

    @Override
    public void onBackPressed() {
        try {
            // The shared player is reset and released whether or not it was playing; any exception
            // is only logged, so navigation below still runs.
            if (AudioManagerErms.getInstance().getMediaPlayer() != null) {

                if (AudioManagerErms.getInstance().getMediaPlayer().isPlaying()) {
                    AudioManagerErms.getInstance().stopAudio();
                }

                AudioManagerErms.getInstance().getMediaPlayer().reset();
                AudioManagerErms.getInstance().getMediaPlayer().release();
            }
        } catch (Exception e) {
            Timber.e("onBackPressed found NO Audio to terminate");
        }

        // super.onBackPressed is not called, so in the two-pane layout back pressing only stops
        // audio and leaves this activity open.
        goToTemplateListActivity();
    }

    private void goToTemplateListActivity() {

        // enable the following for single pane
        boolean isTwoPaneMode = getResources().getBoolean(R.bool.isTwoPaneMode);
        // Only the single-pane layout navigates; CLEAR_TOP brings an existing TemplateList in the
        // task forward and clears the activities above it.
        if (!isTwoPaneMode) {
            Intent intent = new Intent(TemplateDetailsActivity.this, TemplateList.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    // interface methods from our fragment parent
    @Override
    public void theRowPosition(int position) {
        // Read later by processSendAction to choose which follow-up action runs.
        theSelectedPosition = position;
    }

    @Override
    public void theDevicesArrayList(ArrayList<String> arrayList) {
        mDeviceNameList = new ArrayList<>(arrayList);

        // Both this callback and the language map callback reload media types, so each arrival
        // replaces the media lists with fresh instances and rewrites the three preference arrays.
        loadMediaTypes();
    }

    @Override
    public void theDevicesLanguageMap(Map<String, String> hashMap) {
        mDeviceLanguageMap = new HashMap<>(hashMap);

        loadMediaTypes();
    }

    @Override
    public void theHtmlMessageModifiedArrayList(ArrayList<String> arrayList) {
        mHtmlMessageList = new ArrayList<>(arrayList);
    }

    @Override
    public void theHtmlMessageOriginalArrayList(ArrayList<String> arrayList) {
        mHtmlMessageListOriginal = new ArrayList<>(arrayList);
    }

    /**
     * Builds the media lists from the system info "MediaTypes" array. Missing or unparsable system
     * info makes the JSONObject constructor throw, which is caught below and leaves the previous
     * lists in place.
     */
    private void loadMediaTypes() {
        try {
            JSONObject systemInfoObject = new JSONObject(mSystemInfoJsonString);
            JSONArray mediaTypesArray = systemInfoObject.getJSONArray("MediaTypes");
            // New lists are assigned before parsing, so an exception partway through the loop
            // leaves these fields partly filled and skips the preference writes.
            mMediaTypeList = new ArrayList<>();
            mMessageLengthList = new ArrayList<>();
            ArrayList<String> acknowledgmentsList = new ArrayList<>();

            for (int i = 0; i < mediaTypesArray.length(); i++) {
                String media = mediaTypesArray.getJSONObject(i).getString("MediaType");
                // Five media types are excluded by name. Example: entries Phone (160), Twitter
                // (280) and Fax (0) leave only Phone with "160"; Twitter is dropped by name and
                // Fax by its zero length.
                if ( (!(media.equals("AppArmor"))) && (!(media.equals("Twitter"))) && (!(media.equals("Facebook"))) && (!(media.equals("Alertus"))) && (!(media.equals("Rss"))) ) {

                    // Media types with a length of zero or less are skipped, so every stored limit
                    // is positive.
                    if (mediaTypesArray.getJSONObject(i).getInt("MessageLength") > 0) {

                        mMediaTypeList.add(mediaTypesArray.getJSONObject(i).getString("MediaType"));
                        // getString turns a numeric length such as 160 into the text "160", which
                        // processSendAction later parses back.
                        mMessageLengthList.add(mediaTypesArray.getJSONObject(i).getString("MessageLength"));
                        acknowledgmentsList.add(mediaTypesArray.getJSONObject(i).getString("Acknowledgments"));
                    }
                }
            }

            // The three arrays are written with the same order and length, so index i in one
            // matches index i in the others.
            mPreferences.edit().putString("com.fenrelia.ermsmessenger.media_types_array_list", new JSONArray(mMediaTypeList).toString()).apply();

            mPreferences.edit().putString("com.fenrelia.ermsmessenger.media_types_character_limit", new JSONArray(mMessageLengthList).toString()).apply();

            mPreferences.edit().putString("com.fenrelia.ermsmessenger.acknowledgement_list", new JSONArray(acknowledgmentsList).toString()).apply();

            // Labels are applied only after saving, so preferences keep the raw media type names
            // while the field holds the display text.
            for (int i = 0; i < mMediaTypeList.size(); i++) {
                String media = mMediaTypeList.get(i);
                media = formatMediaType(media);
                mMediaTypeList.set(i, media);
            }

        } catch (JSONException e) {
            RuntimeException ex = new RuntimeException(e);
            // The error is logged but not rethrown, so the activity keeps running with whatever
            // lists it already has.
            Timber.e(ex, "System Info Error");
        }
    }

    /**
     * Maps raw media type names to localized labels; both email kinds share one label, and unknown
     * names are returned unchanged.
     */
    private String formatMediaType(String mediaType) {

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
        }

        return mediaType;
    }

    /**
     * theSender decides the follow-up: a TemplateDetailsActivity sender leads to a confirm dialog,
     * a fragment sender uses the stored row, and a TemplateList sender reads the row from the
     * intent extras.
     */
    void processSendAction(Intent theIntent, String theSender) {

        List<String> theDevicesArray = new ArrayList<>();                       // device names list that are over their character limit
        List<String> theDevicesSizeArray = new ArrayList<>();                   // device lengths list that are over their character limit
        List<String> theDevicesMaxSizeArray = new ArrayList<>();                // device max lengths list that are over their character limit
        List<String> theDevicesMergedArray = new ArrayList<>();                 // merged device names and message lengths list that are over their character limit
        List<Boolean> theDevicesOverLimitBool = new ArrayList<>();              // new list of bools for "device_character_over_limit_state" defaulted to false
        Map<String, String> theDevicesSizeMap = new HashMap<>();                // map of all device names and message lengths

        // Every limit check compares this one stored message length against each media type's
        // limit.
        int characterCount = mPreferences.getString("com.fenrelia.ermsmessenger.device_message", "").length();

        // Limits are checked only when the apply-to-all flag is set and the single-device flag is
        // not; otherwise every device gets a false flag.
        if ((mPreferences.getBoolean("com.fenrelia.ermsmessenger.all_device_message_was_modified", false)) && (!mPreferences.getBoolean("com.fenrelia.ermsmessenger.device_message_was_modified", false))) {
            // Duplicate device names are removed through the set; the order is lost, which the
            // containment checks below do not depend on.
            Set<String> deviceNameListAsASet = new HashSet<>(mDeviceNameList);
            List<String> deviceNameList = new ArrayList<>(deviceNameListAsASet);

            // Keys of theDevicesSizeMap are the display labels in mMediaTypeList, so the lookup
            // below matches a device only if its name equals a label.
            for (int i = 0; i < mMediaTypeList.size(); i++) {
                String characterLimit = mMessageLengthList.get(i);
                theDevicesSizeMap.put(mMediaTypeList.get(i), characterLimit);

                if (Integer.parseInt(characterLimit) > 0) {
                    for (int j = 0; j < deviceNameList.size(); j++) {
                        // Substring match: for label "Sms", limit "160", device name "Sms" and a
                        // 200-character message, "Sms" is added, both size lists get "160", and
                        // the merged text is "Sms (160 )". A label that contains several device
                        // names is added once per match.
                        if ((mMediaTypeList.get(i).contains(deviceNameList.get(j))) && (characterCount > Integer.parseInt(characterLimit))) {

                            theDevicesArray.add(mMediaTypeList.get(i));
                            theDevicesMaxSizeArray.add(mMessageLengthList.get(i));
                            theDevicesSizeArray.add(characterLimit);

                            theDevicesMergedArray.add(mMediaTypeList.get(i) + " (" + mMessageLengthList.get(i) + " )");
                        }
                    }
                }
            }

            // A device found in the size map is flagged when characterCount exceeds its limit, and
            // any other device adds false, so the list holds one flag per entry of mDeviceNameList.
            for (int i = 0; i < mDeviceNameList.size(); i++) {
                if (theDevicesSizeMap.containsKey(mDeviceNameList.get(i))) {
                    // A device whose name is a size-map key is flagged when the message is longer
                    // than that limit.
                    int size = Integer.valueOf(theDevicesSizeMap.get(mDeviceNameList.get(i)));

                    theDevicesOverLimitBool.add(characterCount > size);
                } else {
                    theDevicesOverLimitBool.add(false);
                }
            }

        } else {
            for (int i = 0; i < mDeviceNameList.size(); i++) {
                theDevicesOverLimitBool.add(false);
            }
        }

        // Written in both branches, with one entry per mDeviceNameList entry in the same order.
        mPreferences.edit().putString("com.fenrelia.ermsmessenger.device_character_over_limit_state", new JSONArray(theDevicesOverLimitBool).toString()).apply();

        Map<String, String> emptyMessageMap;
        JsonObjectConverter jsonObjectConverter = new JsonObjectConverter();
        // Parse or conversion failures fall back to an empty map, which the checks below treat as
        // having no empty messages.
        if (mPreferences.getString("com.fenrelia.ermsmessenger.empty_messages_dictionary", null) != null) {
            JSONObject jsonObjectEmptyMessage = null;
            try {
                jsonObjectEmptyMessage = new JSONObject(mPreferences.getString("com.fenrelia.ermsmessenger.empty_messages_dictionary", null));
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

        // Only when no empty messages are recorded does the character-limit result decide what
        // happens next.
        if (emptyMessageMap.isEmpty()) {

            // Over-limit devices are stored in preferences and a yes/cancel dialog receives the
            // intent with task flags already added.
            if (theDevicesArray.size() > 0) {
                mPreferences.edit().putString("com.fenrelia.ermsmessenger.device_character_over_limit", new JSONArray(theDevicesArray).toString()).apply();

                mPreferences.edit().putString("com.fenrelia.ermsmessenger.device_character_length_list", new JSONArray(theDevicesSizeArray).toString()).apply();

                mPreferences.edit().putString("com.fenrelia.ermsmessenger.device_max_length_list", new JSONArray(theDevicesMaxSizeArray).toString()).apply();

                theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                if (theDevicesArray.size() == 1) {
                    // The singular format gets the limit, then the device label twice; the plural
                    // format below gets the count and the merged "label (limit )" texts joined by
                    // commas.
                    showFragmentAlert(Common.KEY_SENDER_IS_MESSAGE_SIZE_EXCEEDED, String.format(getString(R.string.apply_to_all_error_singular), theDevicesSizeArray.get(0), theDevicesArray.get(0), theDevicesArray.get(0)), getString(R.string.action_yes), getString(R.string.action_cancel), null, theIntent, "");
                } else {
                    String joinedString = TextUtils.join(", ", theDevicesMergedArray);
                    showFragmentAlert(Common.KEY_SENDER_IS_MESSAGE_SIZE_EXCEEDED, String.format(getString(R.string.apply_to_all_error_plural), theDevicesSizeArray.size(), joinedString), getString(R.string.action_yes), getString(R.string.action_cancel), null, theIntent, "");
                }

            } else {

                // With no limits exceeded, a send from this activity offers a three-option dialog
                // whose intent carries both HTML message lists.
                if (theSender.equals(TemplateDetailsActivity.class.getSimpleName())) {
                    Intent intent = new Intent(TemplateDetailsActivity.this, DeliverySettings.class);
                    intent.putExtra("com.fenrelia.ermsmessenger.original.html_message", mHtmlMessageListOriginal);
                    intent.putExtra("com.fenrelia.ermsmessenger.modified.html_message", mHtmlMessageList);

                    showFragmentAlert(Common.KEY_SENDER_IS_REVIEW_3_OPTIONS, String.format(getString(R.string.send_template_question), mTemplateName, mTemplateId), getString(R.string.action_yes), getString(R.string.action_cancel), getString(R.string.action_review), intent, mTemplateId);

                } else if (theSender.equals(TemplateDetailFragment.class.getSimpleName())) {

                    // Row 0 clears the upload flag before navigating, rows 1 and 2 add the
                    // template id, and any other value does nothing.
                    switch (theSelectedPosition) {
                        case 0:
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
                    }
                } else if (theSender.equals(TemplateList.class.getSimpleName())){
                    // The row comes from an int extra keyed by TemplateList's simple name and
                    // replaces theSelectedPosition; if the extra is absent, nothing happens.
                    Bundle extras = theIntent.getExtras();
                    if ((extras != null) && (extras.containsKey(TemplateList.class.getSimpleName()))) {
                        theSelectedPosition = extras.getInt(TemplateList.class.getSimpleName());

                        switch (theSelectedPosition) {
                            case 0:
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
                        }
                    }

                }

            }
        } else {
            // show error alert for empty messages
            List<String> allKeys = new ArrayList<>(emptyMessageMap.keySet());
            // Each entry pairs the label for the media type stored as the value with the language
            // name for the key's prefix. Example: key "en_1" with value "Sms" gives the Sms label
            // followed by the language name mapped to "en" in parentheses; a prefix missing from
            // the map prints as "null".
            List<String> errorMessageArray = new ArrayList<>();

            // The key set is copied to a list so it can be indexed alongside the map's size.
            for (int i = 0; i < emptyMessageMap.size(); i++) {
                errorMessageArray.add(formatMediaType(emptyMessageMap.get(allKeys.get(i))) + " (" + mDeviceLanguageMap.get(allKeys.get(i).split("_")[0]) + ")");
            }

            // A send from this activity always shows the empty-message error with only a close
            // button.
            if (theSender.equals(TemplateDetailsActivity.class.getSimpleName())) {
                String joinedString = TextUtils.join(", ", errorMessageArray);

                showFragmentAlert(10,  getString(R.string.empty_modified_message_error)+"\n\n"+joinedString, null, getString(R.string.action_close), null, null, "");

            } else {
                // From other senders, row 0 still navigates after clearing the upload flag despite
                // empty messages; any other row shows the error.
                switch (theSelectedPosition) {
                    case 0:
                        mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.template_list_triggered_upload", false).apply();

                        goToNewActivity(theIntent);
                        break;
                    default:
                        String joinedString = TextUtils.join(", ", errorMessageArray);

                        showFragmentAlert(10,  getString(R.string.empty_modified_message_error)+"\n\n"+joinedString, null, getString(R.string.action_close), null, null, "");
                        break;

                }

            }


        }
    }

    private void goToNewActivity(Intent intent) {
        // Sets the same task flags as the other navigations, so an existing target activity is
        // reused and the activities above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Shows at most one dialog: any fragment tagged "dialog" is removed in the same transaction
     * that show commits for the new AlertGenerator. Null button labels are passed for buttons that
     * should not appear.
     */
    private void showFragmentAlert(int sender, String message, String positiveResponse, String negativeResponse, String neutralResponse, Intent intent, String templateId) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("dialog");
        FragmentTransaction theTransaction = getSupportFragmentManager().beginTransaction();
        if (previousFragment != null) {
            theTransaction.remove(previousFragment);
        }

        // create and show the dialog.
        AlertGenerator.newInstance(sender, message, positiveResponse, negativeResponse, neutralResponse, intent, templateId, TemplateDetailsActivity.this).show(theTransaction, "dialog");
    }
}
