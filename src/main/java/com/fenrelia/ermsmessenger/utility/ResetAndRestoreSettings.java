/*
 * Resets message, acknowledgement, language and audio settings in the app preferences, deletes
 * downloaded audio files and clears the data held in SharedDataSet. Downloaded audio is tracked as
 * a JSON object under KEY_AUDIO_FILE_DOWNLOAD_STATUS whose values are file names in the app's
 * private files directory. Both public methods create the preferences and converter lazily, so
 * either may be called first on a new instance, and both read and rewrite that JSON entry.
 */
package com.fenrelia.ermsmessenger.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenrelia.ermsmessenger.data.JsonObjectConverter;
import com.fenrelia.ermsmessenger.data.SharedDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ResetAndRestoreSettings {

	private                 JsonObjectConverter mJsonObjectConverter;
	private SharedPreferences mPreferences;

	public void resetAndRestoreSettings(Context context) {
		if (mPreferences == null) mPreferences = context.getSharedPreferences(Common.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (mJsonObjectConverter == null) mJsonObjectConverter = new JsonObjectConverter();

		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(Common.KEY_ALL_DEVICES_MESSAGE_MODIFIED, false);
		editor.putBoolean(Common.KEY_INDIVIDUAL_DEVICES_MESSAGE_MODIFIED, false);
		editor.putString(Common.KEY_DEVICE_MESSAGE_STRING, "");
		editor.putString(Common.KEY_DEVICE_CHARACTER_OVER_LIMIT, "");
		editor.putString(Common.KEY_DEVICE_CHAR_LENGTH_LIST, "");
		editor.putString(Common.KEY_DEVICE_CHARACTER_MAX_LENGTH_LIST, "");
		editor.putBoolean(Common.KEY_NEW_GLOBAL_MESSAGE, false);
		editor.putString(Common.KEY_HTML_MESSAGE_ORIGINAL, "");
		editor.putBoolean(Common.KEY_ACKNOWLEDGEMENT_MODIFIED, false);
		// Acknowledgements go back to enabled, unlike the other flags here, which reset to false.
		editor.putBoolean(Common.KEY_ACKNOWLEDGEMENTS_ENABLED, true);
		editor.putBoolean(Common.KEY_ACKNOWLEDGEMENT_MODIFIED_BUT_DISABLED, false);
		editor.putBoolean(Common.KEY_ACKNOWLEDGEMENTS_ENABLED_AT_LAUNCH, false);
		editor.putBoolean(Common.KEY_ACKNOWLEDGEMENTS_ENABLED_AFTER_LAUNCH, false);
		editor.putInt(Common.KEY_SENDER_IS_SMS_MESSAGE_WITH_AN_INTEGER_VALUE, 0);
		editor.putString(Common.KEY_SELECTED_LANGUAGE, "");
		// Putting null removes the key, so later reads return their default.
		editor.putString(Common.KEY_EMPTY_MESSAGES_MAP, null);
		editor.putString(Common.KEY_DEVICE_DETAILS_EDIT_TEXT_CONTENT_UPDATED, null);
		editor.putString(Common.KEY_DEVICE_DETAILS_EDIT_TEXT_CONTENT_UPDATED_PERMANENTLY, null);
		editor.putString(Common.KEY_AUDIO_FILE_OVERWRITTEN_FOR_SELECTED_LANGUAGE, "");
		editor.putBoolean(Common.KEY_DEVICE_DETAILS_USER_TOGGLED_CONTENT, false);
		editor.putString(Common.KEY_AUDIO_TOGGLE_ON_STATE_LIST, "");
		editor.putBoolean(Common.KEY_ACKNOWLEDGEMENT_TEMPORARILY_DISABLED, false);
		editor.putString(Common.KEY_SHOULD_SHOW_RESPONSE_MODIFIED_ALERT_MAP, null);
		editor.putString(Common.KEY_DEVICE_CONTENT_MODIFIED_MAP, null);

		// Skipped when no audio is recorded, and the key is left as it is.
		if(!BlankAndNullCheck.isNullOrBlank(mPreferences.getString(Common.KEY_AUDIO_FILE_DOWNLOAD_STATUS, ""))) {

			try {
				// Malformed JSON throws before any file is deleted, so no files are removed but
				// the key is still cleared below.
				JSONObject jsonObject = new JSONObject(mPreferences.getString(Common.KEY_AUDIO_FILE_DOWNLOAD_STATUS, ""));
				Map<String, String> audioFileDownloadHashMap = mJsonObjectConverter.toMap(jsonObject);
				ArrayList<String> arrayList = new ArrayList<>(audioFileDownloadHashMap.values());
				for (int i=0;i<arrayList.size();i++){
					// deleteFile removes a file from the app's private files directory and returns
					// false, without throwing, if it is missing.
					context.deleteFile(arrayList.get(i));
				}

			} catch (JSONException e) {
				Throwable ex = new RuntimeException(e);
				Timber.e(ex, "audioFileDownloadHashMap Error");
			}
			editor.putString(Common.KEY_AUDIO_FILE_DOWNLOAD_STATUS,"").apply();

		}

		editor.apply();

		// Clears the campaign upload data and response list held by the shared singleton.
		SharedDataSet.getInstance().setCampaignUploadData(null);
		SharedDataSet.getInstance().setResponseList(null);
	}

	/**
	 * Deletes stored audio except files whose names contain currentTemplateId; an empty id deletes
	 * all. The list entry then tracks the kept files alone.
	 */
	public void deleteStoredAudioFilesForNonMatchingTemplates(Context context, String currentTemplateId) {
		if (mPreferences == null) mPreferences = context.getSharedPreferences(Common.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		if (mJsonObjectConverter == null) mJsonObjectConverter = new JsonObjectConverter();

		if(!BlankAndNullCheck.isNullOrBlank(mPreferences.getString(Common.KEY_AUDIO_FILE_DOWNLOAD_STATUS, ""))) {

			Map<String, String> audioFileDownloadHashMap = new HashMap<>();
			try {
				JSONObject jsonObject = new JSONObject(mPreferences.getString(Common.KEY_AUDIO_FILE_DOWNLOAD_STATUS, ""));
				audioFileDownloadHashMap = mJsonObjectConverter.toMap(jsonObject);
				// Loops over a copy of the values so entries can be removed from the map inside
				// the loop.
				ArrayList<String> arrayList = new ArrayList<>(audioFileDownloadHashMap.values());
				for (int i=0;i<arrayList.size();i++){
					// currentTemplateId must not be null, because contains(null) throws. Example:
					// with values t12_a.mp3 and t7_a.mp3 and id "t12", only t7_a.mp3 is deleted.
					if(!arrayList.get(i).contains(currentTemplateId) || (currentTemplateId.equals(""))) {
						context.deleteFile(arrayList.get(i));
						// Removing through values() drops the first entry with this file name from
						// the map.
						audioFileDownloadHashMap.values().remove(arrayList.get(i));
					}
				}

			} catch (JSONException e) {
				Throwable ex = new RuntimeException(e);
				Timber.e(ex, "audioFileDownloadHashMap Error");
			}
			// After a parse error the map is still the empty one created above, so the entry is
			// cleared. An empty map is stored as an empty string, not "{}".
			mPreferences.edit().putString(Common.KEY_AUDIO_FILE_DOWNLOAD_STATUS,
					audioFileDownloadHashMap.isEmpty() ? "" : new JSONObject(audioFileDownloadHashMap).toString()).apply();
		}
	}
}
