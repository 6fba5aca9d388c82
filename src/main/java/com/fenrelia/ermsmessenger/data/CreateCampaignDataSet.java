/*
 * Turns parallel per-device lists into a list of upload maps and stores that list in the
 * SharedDataSet singleton. Every list is read at the same index as deviceIdList, so each must hold
 * at least as many entries as deviceIdList. Each map gets the keys MediaType, Language,
 * HtmlMessage, AudioFileId, Question and Responses. When responses are included, the caller's
 * responseList is also changed: each slot is replaced by a filtered copy.
 */
package com.fenrelia.ermsmessenger.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateCampaignDataSet {

    /**
     * Builds one map per index i of deviceIdList. An empty deviceIdList stores an empty list in
     * SharedDataSet.
     */
    public void createDataSetForUpload(List<String> deviceAudioIdList, List<String> deviceLanguageList, List<String> deviceIdList, List<String> htmlMessageList, List<String> acknowledgeQuestionList, List<List> responseList, boolean isResponseIncluded) {
        List<Map> uploadList = new ArrayList<>();

        for(int i = 0; i < deviceIdList.size(); i++) {
            Map<String, Object> uploadMap = new HashMap<>();

            String theDeviceName = deviceIdList.get(i);

            // Keeps only the text after the last underscore, so "a_b_c" gives "c". With no
            // underscore, lastIndexOf returns -1 and the whole id is kept.
            theDeviceName = theDeviceName.substring(theDeviceName.lastIndexOf('_') + 1);

            uploadMap.put("MediaType", theDeviceName);

            Map<String, String> languageCode = new HashMap<>();
            languageCode.put("Bcp47", deviceLanguageList.get(i));
            uploadMap.put("Language", languageCode);

            // A null or empty message is sent as an empty string. Any other message is
            // HTML-escaped with TextUtils.htmlEncode before upload.
            if(htmlMessageList.get(i) == null || htmlMessageList.get(i).isEmpty())
                uploadMap.put("HtmlMessage", "");
            else
                uploadMap.put("HtmlMessage", TextUtils.htmlEncode(htmlMessageList.get(i)));

            // An empty audio id is stored as a null value rather than an empty string.
            if(deviceAudioIdList.get(i).equals(""))
                uploadMap.put("AudioFileId", null);
            else
                uploadMap.put("AudioFileId", deviceAudioIdList.get(i));

            if(isResponseIncluded) {
                // The new ArrayList holds the same map objects as the original list. Removing an
                // entry below therefore changes the maps the caller still holds, not only this
                // copy.
                List<Map> tempResponseList = new ArrayList<>(responseList.get(i));

                for(Map<String, Object> map : tempResponseList) {
                    // Removes the entry keyed by the device id only when its value equals that
                    // same id. For example, a map {"x_Sms": "x_Sms"} loses that entry for device
                    // "x_Sms".
                    if(map.get(deviceIdList.get(i)) != null && map.get(deviceIdList.get(i)).equals(deviceIdList.get(i)))
                        map.remove(deviceIdList.get(i));
                }

                responseList.set(i, tempResponseList);

                // Ids containing "MobileApp" get an empty question and null responses, even when
                // responses are included.
                if(deviceIdList.get(i).contains("MobileApp")) {
                    uploadMap.put("Question", "");
                    uploadMap.put("Responses", null);
                } else {
                    if(acknowledgeQuestionList.get(i) == null || acknowledgeQuestionList.get(i).isEmpty())
                        uploadMap.put("Question", "");
                    else
                        uploadMap.put("Question", TextUtils.htmlEncode(acknowledgeQuestionList.get(i)));

                    uploadMap.put("Responses", responseList.get(i));
                }
            } else {
                uploadMap.put("Question", "");
                uploadMap.put("Responses", null);
            }

            uploadList.add(uploadMap);
        }

        // Replaces whatever upload data was stored before.
        SharedDataSet.getInstance().setCampaignUploadData(uploadList);
    }
}
