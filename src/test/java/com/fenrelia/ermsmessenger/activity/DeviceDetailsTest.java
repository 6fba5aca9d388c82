/*
 * Robolectric tests of DeviceDetails, opened from a DeviceList row to view or edit one device's
 * message for a template. They cover the character counter and its colour against the media type's
 * limit, cutting input past the limit, switching a phone device between audio and text, and
 * refusing an emptied message. They also check how edits show in the list and in SharedDataSet's
 * campaign upload data after Back. A third test checks that an audio message whose download failed
 * is requested again by id when the device is reopened. Requests are read from StandIn's log, and
 * the NetworkDispatcher threads are counted before and after opening.
 */
package com.fenrelia.ermsmessenger.activity;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.fenrelia.ermsmessenger.DeviceScreens;
import com.fenrelia.ermsmessenger.HomeScreens;
import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.StandIn;
import com.fenrelia.ermsmessenger.TemplateScreens;
import com.fenrelia.ermsmessenger.data.SharedDataSet;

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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailsTest {
    /**
     * Opaque ARGB colours compared with the counter's ColorDrawable: blue while the text fits the
     * limit, red when it is over the limit or the message is audio.
     */
    private static final int BLUE = 0xFF1976D2;
    private static final int RED = 0xFFC62828;

    @Before
    public void forgetEarlierScreens() {
        HomeScreens.forgetEarlierScreens();
    }

    @Test
    public void editsTheMessageWithinTheMediaTypesLimitAndKeepsTheEditOnBack() throws Exception {
        ActivityController<DeviceList> list = DeviceScreens.deviceList("1001");
        String before = StandIn.log();
        long volleyThreads = volleyThreads();
        ActivityController<DeviceDetails> controller = DeviceScreens.deviceDetails(list, 1);
        // drawn after the checks: token, permission to send, template id, all through the app's one request queue
        assertEquals(List.of("GET /webservices/mobile/api/mobilelogin/ 204", "GET /webservices/mobile/api/organizationinfo/ 200",
                "HEAD /webservices/mobile/api/templates/1001/ 204"), List.of(HomeScreens.logSince(before).trim().split("\n")));
        // Equal thread counts show that opening the screen started no new Volley RequestQueue,
        // since each started queue runs its own NetworkDispatcher threads.
        assertEquals(volleyThreads, volleyThreads());
        DeviceDetails details = controller.get();
        TextView header = details.findViewById(R.id.selected_device_header_counter);
        EditText message = details.findViewById(R.id.device_details_edit_text);

        assertEquals("en-US: SMS (template 1001)", ((TextView) details.findViewById(R.id.mailbox_listview_title)).getText().toString());
        assertEquals("Evacuate the main building now.", message.getText().toString());
        // 31 is the length of "Evacuate the main building now." and 160 is the SMS limit shown for
        // this device.
        assertEquals("31 of 160 characters", header.getText().toString());
        assertEquals("2 Languages", ((TextView) details.findViewById(R.id.language_count_text)).getText() + " "
                + ((TextView) details.findViewById(R.id.language_header)).getText());
        assertEquals(List.of("English (en-US)", "French (Canada) (fr-CA)"), languages(details));
        // the read-only options of an SMS: deliver only in the language (not set) and multi-part SMS (set)
        assertOption(details, R.id.confine_delivery_linear_layout, R.id.confine_delivery_checkbox, false);
        assertOption(details, R.id.multi_part_linear_layout, R.id.multi_part_sms_checkBox, true);
        assertEquals(View.GONE, details.findViewById(R.id.call_transfer_linear_layout).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.conference_call_linear_layout).getVisibility());

        DeviceScreens.type(details, message, "Leave now.");
        assertEquals("10 of 160 characters", header.getText().toString());
        assertEquals(BLUE, ((ColorDrawable) header.getBackground()).getColor());
        String limit = "x".repeat(160);
        // One character over the limit is kept and shown in red as 161 of 160, but the next input
        // of 162 characters is cut back to exactly 160 and the counter turns blue again; the test
        // pins both behaviours.
        DeviceScreens.type(details, message, limit + "y");
        assertEquals("161 of 160 characters", header.getText().toString());
        assertEquals(RED, ((ColorDrawable) header.getBackground()).getColor());
        DeviceScreens.type(details, message, limit + "yz");
        assertEquals(limit, message.getText().toString());
        assertEquals("160 of 160 characters", header.getText().toString());
        assertEquals(BLUE, ((ColorDrawable) header.getBackground()).getColor());
        DeviceScreens.type(details, message, "Leave the building now.");

        details.onBackPressed();
        // Back starts DeviceList with the edit; DeviceScreens.started turns the recorded intent
        // into a controller for that list.
        ActivityController<DeviceList> backList = DeviceScreens.deviceList(DeviceScreens.started(controller));
        DeviceList back = backList.get();

        // "**" after the media name marks the edited device; the untouched phone row in position 0
        // has none.
        assertEquals("SMS ** | Leave the building now. | Are you safe?", DeviceScreens.rows(back).get(1));
        assertEquals("Phone - (Voice) | Audio message | Are you safe?", DeviceScreens.rows(back).get(0));
        // Entry 2 of the upload data is the SMS, after the two phone entries that the second test
        // reads with subList(0, 2).
        Map<?, ?> sms = SharedDataSet.getInstance().getCampaignUploadData().get(2);
        assertEquals("Sms Leave the building now.", sms.get("MediaType") + " " + sms.get("HtmlMessage"));
        // the edited SMS opens again as an SMS
        DeviceDetails again = DeviceScreens.deviceDetails(backList, 1).get();
        assertEquals("en-US: SMS (template 1001)", ((TextView) again.findViewById(R.id.mailbox_listview_title)).getText().toString());
        assertOption(again, R.id.multi_part_linear_layout, R.id.multi_part_sms_checkBox, true);
    }

    @Test
    public void switchesADeviceWithAudioBetweenItsAudioAndItsText() throws Exception {
        ActivityController<DeviceList> list = DeviceScreens.deviceList("1001");
        ActivityController<DeviceDetails> controller = DeviceScreens.deviceDetails(list, 0);
        DeviceDetails details = controller.get();
        TextView header = details.findViewById(R.id.selected_device_header_counter);
        EditText message = details.findViewById(R.id.device_details_edit_text);
        View player = details.findViewById(R.id.seekBarMessage);
        // The player becomes visible only once the audio has loaded, so the test polls before
        // reading the header.
        StandIn.waitFor("the audio player", () -> player.getVisibility() == View.VISIBLE);

        assertTrue(((RadioButton) details.findViewById(R.id.radioButtonAudio)).isChecked());
        assertEquals("Audio messages cannot be edited.", header.getText().toString());
        assertEquals(RED, ((ColorDrawable) header.getBackground()).getColor());
        assertEquals(View.GONE, message.getVisibility());
        // the read-only options of a phone: call transfer (not set) and conference (set)
        assertOption(details, R.id.call_transfer_linear_layout, R.id.call_transfer_checkBox, false);
        assertOption(details, R.id.conference_call_linear_layout, R.id.conference_checkBox, true);

        DeviceScreens.tap(details.findViewById(R.id.radioButtonText));
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Evacuate the main building now. Use the nearest exit.", message.getText().toString());
        // 53 is the length of the phone's text, and 1000 is the text limit for this device.
        assertEquals("53 of 1000 characters", header.getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.audio_controls_linear_layout_message).getVisibility());

        DeviceScreens.tap(details.findViewById(R.id.radioButtonAudio));
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.audio_controls_linear_layout_message).getVisibility());
        assertEquals("Audio messages cannot be edited.", header.getText().toString());

        DeviceScreens.tap(details.findViewById(R.id.radioButtonText));
        // a single edit counts: the emptied text is refused
        DeviceScreens.type(details, message, "");
        details.onBackPressed();
        // Back with an empty text does not leave the screen; the alert appears asynchronously and
        // shows the empty_modified_message_error string, and its negative button dismisses it so
        // editing can go on.
        StandIn.waitFor("the empty-message alert", () -> HomeScreens.alert(details) != null && HomeScreens.alert(details).isShowing());
        assertEquals(details.getString(R.string.empty_modified_message_error), shadowOf(HomeScreens.alert(details)).getMessage().toString());
        HomeScreens.alert(details).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        DeviceScreens.type(details, message, "Use the stairs.");
        assertEquals("15 of 1000 characters", header.getText().toString());
        details.onBackPressed();
        DeviceList back = DeviceScreens.deviceList(DeviceScreens.started(controller)).get();

        assertEquals("Phone - (Voice) ** | Use the stairs. | Are you safe?", DeviceScreens.rows(back).get(0));
        // the phone goes out as text in both languages
        List<String> phones = new ArrayList<>();
        // Entries 0 and 1 are the phone in English and French; a null AudioFileId in both shows
        // that the switch to text applies to every language, while only the English text was
        // edited.
        for (Map<?, ?> upload : SharedDataSet.getInstance().getCampaignUploadData().subList(0, 2)) {
            phones.add(upload.get("MediaType") + " " + upload.get("AudioFileId") + " " + upload.get("HtmlMessage"));
        }
        assertEquals(List.of("Phone null Use the stairs.", "Phone null Évacuez le bâtiment principal maintenant."), phones);
    }

    @Test
    public void anAudioMessageThatFailedToDownloadIsFetchedAgainByItsIdWhenTheDeviceOpensAgain() throws Exception {
        ActivityController<DeviceList> failedList = DeviceScreens.deviceList(TemplateScreens.templateDetailsAfterAFailedAudioDownload());
        // The first open happens inside withoutTheStandInsAudio, and the log taken just before
        // lets waitForTheFailedAudioDownload look only at requests made by this open.
        ActivityController<DeviceDetails> controller = TemplateScreens.withoutTheStandInsAudio(() -> {
            String earlier = StandIn.log();
            ActivityController<DeviceDetails> failed = DeviceScreens.deviceDetails(failedList, 0);
            TemplateScreens.waitForTheFailedAudioDownload(earlier);
            return failed;
        });
        // Snapshot taken after the failure, so only the reopen's requests are searched below.
        String before = StandIn.log();

        controller.get().onBackPressed();
        ActivityController<DeviceList> list = DeviceScreens.deviceList(DeviceScreens.started(controller));
        DeviceScreens.deviceDetails(list, 0);

        // The expected GET carries the audio's id in its query string, and the 200 status shows
        // the reopen fetched it successfully.
        StandIn.waitFor("the audio again", () -> HomeScreens.logSince(before).contains("GET /audio/streamfile.cfm?guid=a7e3-evac-en&type=mp3 200"));
    }

    private static long volleyThreads() {
        // Counts live threads of Volley's NetworkDispatcher class across the whole JVM, not just
        // those of one queue.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    private static List<String> languages(DeviceDetails details) {
        TableLayout table = details.findViewById(R.id.language_table);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            // Only the first cell of each row is read, and a row is skipped when that cell is not
            // a TextView.
            View cell = ((TableRow) table.getChildAt(i)).getChildAt(0);
            if (cell instanceof TextView) {
                shown.add(((TextView) cell).getText().toString());
            }
        }
        return shown;
    }

    private static void assertOption(DeviceDetails details, int layout, int box, boolean checked) {
        assertEquals(View.VISIBLE, details.findViewById(layout).getVisibility());
        CheckBox option = details.findViewById(box);
        assertEquals(checked, option.isChecked());
        // A clickable box could be changed by the user, so not clickable is what makes the option
        // read-only here.
        assertFalse(option.isClickable());
    }
}
