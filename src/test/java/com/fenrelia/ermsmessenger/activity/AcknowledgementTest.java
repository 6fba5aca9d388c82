/*
 * Robolectric tests of the acknowledgement screen reached from a device's details in template
 * 1001. The first test edits the question and responses, checks the 512-character cap and the
 * character counter, and follows Back to confirm that the edits reach the device list row and
 * SharedDataSet's campaign upload data. The second test sends from the screen and reads the
 * question and responses back from the request body. Both tests reach the screen through
 * DeviceScreens, going from the device list to the details and then to the acknowledgement screen.
 * The response and rows helpers read the RecyclerView's laid-out children rather than its adapter.
 */
package com.fenrelia.ermsmessenger.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.DeviceScreens;
import com.fenrelia.ermsmessenger.HomeScreens;
import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.TemplateScreens;
import com.fenrelia.ermsmessenger.data.SharedDataSet;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AcknowledgementTest {
    @Before
    public void forgetEarlierScreens() {
        HomeScreens.forgetEarlierScreens();
    }

    @Test
    public void editsTheQuestionAndResponsesAndBackCarriesThemToTheDevice() throws Exception {
        // Index 1 is the second device row of the list; the list assertion further down shows it
        // as the SMS row.
        ActivityController<DeviceDetails> details = DeviceScreens.deviceDetails(DeviceScreens.deviceList("1001"), 1);
        CheckBox acknowledge = details.get().findViewById(R.id.acknowledgement_checkBox);
        assertTrue(acknowledge.isChecked());
        assertTrue(TemplateScreens.actionBarMenu(details.get()).findItem(R.id.action_acknowledge).isVisible());
        // Unchecking hides the acknowledge menu action. The second tap checks the box again, and
        // the screen it starts is then built as the acknowledgement.
        DeviceScreens.tap(acknowledge);
        assertFalse(TemplateScreens.actionBarMenu(details.get()).findItem(R.id.action_acknowledge).isVisible());
        DeviceScreens.tap(acknowledge);
        ActivityController<Acknowledgement> controller = DeviceScreens.acknowledgement(DeviceScreens.started(details));
        Acknowledgement acknowledgement = controller.get();
        EditText question = acknowledgement.findViewById(R.id.response_question);
        TextView count = acknowledgement.findViewById(R.id.character_count);
        RecyclerView responses = acknowledgement.findViewById(R.id.acknowledgement_recycler_list);

        assertEquals("Are you safe?", question.getText().toString());
        assertEquals(List.of("1 Safe true", "2 Need help false", "3  false"), rows(responses).subList(0, 3));

        // Typing 600 characters leaves 512 in the field, so the question is capped at 512 and the
        // counter shows the full count.
        DeviceScreens.type(acknowledgement, question, "?".repeat(600));
        assertEquals(512, question.length());
        assertEquals("Question: 512 of 512 characters", count.getText().toString());
        DeviceScreens.type(acknowledgement, question, "Are you out of the building?");
        DeviceScreens.type(acknowledgement, response(responses, 0), "Safe outside");
        DeviceScreens.type(acknowledgement, response(responses, 1), "Still inside");
        // The counter follows the field last typed into: "Still inside" is 12 characters of the
        // 256 a response allows.
        assertEquals("Response 2: 12 of 256 characters", count.getText().toString());
        DeviceScreens.type(acknowledgement, response(responses, 2), "Outside");
        // The third row starts unchecked ("3  false"); this tap makes it affirmative, as the
        // upload data below expects.
        DeviceScreens.tap(responses.getChildAt(2).findViewById(R.id.response_affirmative));

        // Back returns to the details with the box still checked, then to the list, whose row now
        // ends with the edited question.
        acknowledgement.onBackPressed();
        details = DeviceScreens.deviceDetails(DeviceScreens.started(controller));
        assertTrue(((CheckBox) details.get().findViewById(R.id.acknowledgement_checkBox)).isChecked());
        details.get().onBackPressed();
        DeviceList list = DeviceScreens.deviceList(DeviceScreens.started(details)).get();

        assertEquals("SMS ** | Evacuate the main building now. | Are you out of the building?", DeviceScreens.rows(list).get(1));
        // Entry 2 of the upload data is the SMS message; each response prints as a map of
        // Affirmative, Text and ResponseNumber.
        Map<?, ?> sms = SharedDataSet.getInstance().getCampaignUploadData().get(2);
        assertEquals("Sms Are you out of the building? [{Affirmative=true, Text=Safe outside, ResponseNumber=1}, "
                + "{Affirmative=false, Text=Still inside, ResponseNumber=2}, {Affirmative=true, Text=Outside, ResponseNumber=3}]",
                sms.get("MediaType") + " " + sms.get("Question") + " " + sms.get("Responses"));
    }

    @Test
    public void sendCarriesTheQuestionAndResponsesEditedHere() throws Exception {
        ActivityController<DeviceDetails> details = DeviceScreens.deviceDetails(DeviceScreens.deviceList("1001"), 1);
        DeviceScreens.tapMenu(details.get(), R.id.action_acknowledge);
        Acknowledgement acknowledgement = DeviceScreens.acknowledgement(DeviceScreens.started(details)).get();
        RecyclerView responses = acknowledgement.findViewById(R.id.acknowledgement_recycler_list);
        DeviceScreens.type(acknowledgement, acknowledgement.findViewById(R.id.response_question), "Are you out?");
        DeviceScreens.type(acknowledgement, response(responses, 1), "Still inside");

        // confirmSend gives back the body of the request the send produced.
        String body = DeviceScreens.confirmSend(acknowledgement, DeviceScreens.tapSend(acknowledgement));

        // Only two responses reach the body: the third, still empty here, is absent, while
        // response 1 keeps its shown text "Safe".
        JsonObject sms = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("Messages").get(2).getAsJsonObject();
        assertEquals("Are you out? [{\"Affirmative\":true,\"Text\":\"Safe\",\"ResponseNumber\":1},"
                + "{\"Affirmative\":false,\"Text\":\"Still inside\",\"ResponseNumber\":2}]",
                sms.get("Question").getAsString() + " " + sms.get("Responses"));
    }

    /**
     * getChildAt counts laid-out children, so the row index matches the response number only while
     * the list is unscrolled.
     */
    private static EditText response(RecyclerView responses, int row) {
        return responses.getChildAt(row).findViewById(R.id.response_text);
    }

    /**
     * Each row reads as "number text checked"; an empty text leaves two spaces, as in "3  false".
     */
    private static List<String> rows(RecyclerView responses) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < responses.getChildCount(); i++) {
            View row = responses.getChildAt(i);
            shown.add(((TextView) row.findViewById(R.id.response_number)).getText() + " "
                    + ((TextView) row.findViewById(R.id.response_text)).getText() + " "
                    + ((CheckBox) row.findViewById(R.id.response_affirmative)).isChecked());
        }
        return shown;
    }
}
