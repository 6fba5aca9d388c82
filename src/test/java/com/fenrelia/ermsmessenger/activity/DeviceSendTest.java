/*
 * Robolectric tests of sending a message from the device screens, driven through DeviceScreens
 * helpers and checked against the request log that StandIn keeps. The first test declines the send
 * question on the list, details and acknowledgement screens, edits the message and one response
 * along the way, and only then confirms. A log snapshot taken first must show no send before that
 * confirmation, and the posted JSON must carry both edits. The second test checks that a send
 * question restored after the process is ended still sends once confirmed.
 */
package com.fenrelia.ermsmessenger.activity;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.fenrelia.ermsmessenger.DeviceScreens;
import com.fenrelia.ermsmessenger.HomeScreens;
import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.StandIn;
import com.fenrelia.ermsmessenger.utility.AlertGenerator;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceSendTest {
    @Before
    public void forgetEarlierScreens() {
        // Runs before each test, so screen state that HomeScreens kept from an earlier test does
        // not carry over.
        HomeScreens.forgetEarlierScreens();
    }

    @Test
    public void sendAsksOnEachDeviceScreenAndSendsTheEditedMessageAndResponses() throws Exception {
        ActivityController<DeviceList> list = DeviceScreens.deviceList("1001");
        String before = StandIn.log();
        // Answering No on the list's send question must not send anything; the log check further
        // down covers this.
        DeviceScreens.tapSend(list.get()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Opens the details screen of the device at position 1 of the list.
        ActivityController<DeviceDetails> details = DeviceScreens.deviceDetails(list, 1);
        DeviceScreens.type(details.get(), details.get().findViewById(R.id.device_details_edit_text), "Leave the building now.");
        DeviceScreens.tapMenu(details.get(), R.id.action_acknowledge);
        // The acknowledgement screen is built from the intent the details screen started after the
        // menu tap.
        ActivityController<Acknowledgement> acknowledgement = DeviceScreens.acknowledgement(DeviceScreens.started(details));
        DeviceScreens.tapSend(acknowledgement.get()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        RecyclerView responses = acknowledgement.get().findViewById(R.id.acknowledgement_recycler_list);
        // Edits the response in the second row of the list; the expected JSON below shows the
        // first response keeping its own text.
        DeviceScreens.type(acknowledgement.get(), responses.getChildAt(1).findViewById(R.id.response_text), "Still inside");
        acknowledgement.get().onBackPressed();
        // Going back from the acknowledgement screen returns to the details screen through the
        // intent it starts, so the typed message is still there.
        details = DeviceScreens.deviceDetails(DeviceScreens.started(acknowledgement));
        // Every step so far either declined or only moved between screens, so no logged request
        // path may contain /send/.
        assertFalse("sent before the user said yes", HomeScreens.logSince(before).contains("/send/"));

        String body = DeviceScreens.confirmSend(details.get(), DeviceScreens.tapSend(details.get()));

        // Entry 2 of the Messages array is the SMS one; it must hold the message typed on the
        // details screen and the edited second response.
        JsonObject sms = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("Messages").get(2).getAsJsonObject();
        assertEquals("{\"HtmlMessage\":\"Leave the building now.\",\"Language\":{\"Bcp47\":\"en-US\"},\"MediaType\":\"Sms\","
                + "\"Question\":\"Are you safe?\",\"Responses\":[{\"Affirmative\":true,\"Text\":\"Safe\",\"ResponseNumber\":1},"
                + "{\"Affirmative\":false,\"Text\":\"Still inside\",\"ResponseNumber\":2}]}", sms.toString());
    }

    @Test
    public void theSendQuestionRestoredInANewProcessStillSends() throws Exception {
        ActivityController<DeviceList> list = DeviceScreens.deviceList("1001");
        DeviceScreens.tapSend(list.get());
        // Android ends the process while the question shows, then restores the screen and the question in a new one
        ReflectionHelpers.setStaticField(AlertGenerator.class, "mPreferences", null);
        ReflectionHelpers.setStaticField(AlertGenerator.class, "mIntent", null);

        // recreate() rebuilds the activity from its saved state, and idling the main looper lets
        // the restored question show before it is looked up.
        list.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        // The restored question is found through HomeScreens.alert and confirmed just like one
        // shown in the first process.
        DeviceScreens.confirmSend(list.get(), HomeScreens.alert(list.get()));
    }
}
