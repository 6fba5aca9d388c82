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

/**
 * Clears per-message editing state and removes downloaded audio files. Preferences and converter
 * are created lazily on first use.
 */
public class ResetAndRestoreSettings {

	private                 JsonObjectConverter mJsonObjectConverter;
	private SharedPreferences mPreferences;

	public void resetAndRestoreSettings(Context context) {
		if (mPreferences == null) mPreferences = context.getSharedPreferences("com.fenrelia.ermsmobile.pref", Context.MODE_PRIVATE);
		if (mJsonObjectConverter == null) mJsonObjectConverter = new JsonObjectConverter();

		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean("com.fenrelia.ermsmessenger.all_device_message_was_modified", false);
		editor.putBoolean("com.fenrelia.ermsmessenger.device_message_was_modified", false);
		editor.putString("com.fenrelia.ermsmessenger.device_message", "");
		editor.putString("com.fenrelia.ermsmessenger.device_character_over_limit", "");
		editor.putString("com.fenrelia.ermsmessenger.device_character_length_list", "");
		editor.putString("com.fenrelia.ermsmessenger.device_max_length_list", "");
		editor.putBoolean("com.fenrelia.ermsmessenger.new_global_message_found", false);
		editor.putString("com.fenrelia.ermsmessenger.original.html_message", "");
		editor.putBoolean("com.fenrelia.ermsmessenger.acknowledge_modified", false);
		editor.putBoolean("com.fenrelia.ermsmessenger.acknowledgements_enabled", true);
		editor.putBoolean("com.fenrelia.ermsmessenger.acknowledge_modified_disabled", false);
		editor.putBoolean("com.fenrelia.ermsmessenger.acknowledgements_enabled_at_launch", false);
		editor.putBoolean("com.fenrelia.ermsmessenger.acknowledgements_enabled_after_launch", false);
		editor.putInt("com.fenrelia.ermsmessenger.sender_is_sms", 0);
		editor.putString("com.fenrelia.ermsmessenger.selected_language", "");
		// putString with null removes the key, so readers get their own default rather than "".
		editor.putString("com.fenrelia.ermsmessenger.empty_messages_dictionary", null);
		editor.putString("com.fenrelia.ermsmessenger.edit_text_updated", null);
		editor.putString("com.fenrelia.ermsmessenger.edit_text_updated_permanently", null);
		editor.putString("com.fenrelia.ermsmessenger.audio_file_overwritten", "");
		editor.putBoolean("com.fenrelia.ermsmessenger.edit_text_toggled_content", false);
		editor.putString("com.fenrelia.ermsmessenger.audio_toggle_on_list", "");
		editor.putBoolean("com.fenrelia.ermsmessenger.acknowledge_temporarily_disabled", false);
		editor.putString("com.fenrelia.ermsmessenger.device_content_edited_toggle_state", null);
		editor.putString("com.fenrelia.ermsmessenger.device_content_edited_map", null);

		// audio_file_downloaded holds a JSON object whose values are file names in app-private
		// storage. Each file is deleted, then the entry is cleared.
		if(!BlankAndNullCheck.isNullOrBlank(mPreferences.getString("com.fenrelia.ermsmessenger.audio_file_downloaded", ""))) {

			try {
				JSONObject jsonObject = new JSONObject(mPreferences.getString("com.fenrelia.ermsmessenger.audio_file_downloaded", ""));
				Map<String, String> audioFileDownloadHashMap = mJsonObjectConverter.toMap(jsonObject);
				ArrayList<String> arrayList = new ArrayList<>(audioFileDownloadHashMap.values());
				for (int i=0;i<arrayList.size();i++){
					// deleteFile returns false for a missing file. The result is ignored, so files
					// already removed cause no error.
					context.deleteFile(arrayList.get(i));
				}

			} catch (JSONException e) {
				Throwable ex = new RuntimeException(e);
				Timber.e(ex, "audioFileDownloadHashMap Error");
			}
			// Runs even when parsing failed, dropping unreadable JSON. Applying this editor also
			// commits the reset keys staged above.
			editor.putString("com.fenrelia.ermsmessenger.audio_file_downloaded","").apply();

		}

		// Commits the reset keys when no audio list was stored.
		editor.apply();

		SharedDataSet.getInstance().setCampaignUploadData(null);
		SharedDataSet.getInstance().setResponseList(null);
	}

	/**
	 * Deletes stored audio except files whose names contain currentTemplateId; an empty id deletes
	 * all. The list entry then tracks the kept files alone.
	 */
	public void deleteStoredAudioFilesForNonMatchingTemplates(Context context, String currentTemplateId) {
		if (mPreferences == null) mPreferences = context.getSharedPreferences("com.fenrelia.ermsmobile.pref", Context.MODE_PRIVATE);
		if (mJsonObjectConverter == null) mJsonObjectConverter = new JsonObjectConverter();

		if(!BlankAndNullCheck.isNullOrBlank(mPreferences.getString("com.fenrelia.ermsmessenger.audio_file_downloaded", ""))) {

			Map<String, String> audioFileDownloadHashMap = new HashMap<>();
			try {
				JSONObject jsonObject = new JSONObject(mPreferences.getString("com.fenrelia.ermsmessenger.audio_file_downloaded", ""));
				audioFileDownloadHashMap = mJsonObjectConverter.toMap(jsonObject);
				ArrayList<String> arrayList = new ArrayList<>(audioFileDownloadHashMap.values());
				for (int i=0;i<arrayList.size();i++){
					// A substring match: id "12" keeps "a_12.mp3" and also "a_112.mp3".
					if(!arrayList.get(i).contains(currentTemplateId) || (currentTemplateId.equals(""))) {
						context.deleteFile(arrayList.get(i));
						audioFileDownloadHashMap.values().remove(arrayList.get(i));
					}
				}

			} catch (JSONException e) {
				Throwable ex = new RuntimeException(e);
				Timber.e(ex, "audioFileDownloadHashMap Error");
			}
			mPreferences.edit().putString("com.fenrelia.ermsmessenger.audio_file_downloaded",
					audioFileDownloadHashMap.isEmpty() ? "" : new JSONObject(audioFileDownloadHashMap).toString()).apply();
		}
	}
}
