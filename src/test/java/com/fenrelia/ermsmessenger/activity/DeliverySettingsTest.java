/*
 * Robolectric tests of two read-only summary screens for a template's campaign: DeliverySettings,
 * reached through the recipients review, and AdvancedOptions. They compare the title, recipient
 * and language counts, the language and device-order tables, and every option field against the
 * data served for templates 1001 and 1002. Each test then broadcasts the campaign option defaults
 * with CampaignCycles blank and checks that the cycles field is emptied. The helpers read texts,
 * checkbox states and table rows, and assert each view is shown, so a hidden field cannot pass on
 * stale text.
 */
package com.fenrelia.ermsmessenger.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.HomeScreens;
import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.RecipientScreens;
import com.fenrelia.ermsmessenger.StandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeliverySettingsTest {
    @Before
    public void forgetEarlierScreens() throws Exception {
        // StandIn is made to run before earlier screens are forgotten, and both happen before
        // every test, so each test builds its screens afresh against a running StandIn.
        StandIn.ensureRunning();
        HomeScreens.forgetEarlierScreens();
    }

    @Test
    public void reviewShowsTheTemplateItsRecipientsLanguagesDeviceOrderAndOptions() throws Exception {
        DeliverySettings settings = RecipientScreens.review(RecipientScreens.recipients("1001")).get();

        assertEquals("Summary: template 1001", text(settings, R.id.device_listview_title));
        assertEquals("Building evacuation", text(settings, R.id.template_name_text));
        assertEquals("Evacuate the main building now", text(settings, R.id.template_description_text));
        assertEquals("664", text(settings, R.id.number_of_recipients_textValue));
        // Count and header are separate views; joining them checks that the header's wording
        // agrees with the number, for example "2" with "Languages" here and "1" with "Language"
        // for template 1002.
        assertEquals("2 Languages", text(settings, R.id.number_of_languages_textValue) + " " + text(settings, R.id.language_header));
        assertEquals(List.of("English (en-US)", "French (Canada) (fr-CA)"), rows(settings, R.id.language_table));
        assertEquals(List.of("1 Mobile phone", "2 Work phone", "3 Work email"), rows(settings, R.id.device_order_table));
        // Expected values pair with ids by position, so adding or reordering an id means moving
        // its expected string too; texts also fails if any of these fields is hidden.
        assertEquals(List.of("Off", "2", "Contact all", "On", "On", "5", "3", "On", "1", "On", "Off", "Off", "On", "2 days", "3", "10", "On", "4 Hours"),
                texts(settings, R.id.only_deliver_to_select_language_textValue, R.id.device_depth_textValue, R.id.notification_type_textValue,
                        R.id.confirmation_authentication_textValue, R.id.priority_campaign_textValue, R.id.retry_period_textValue,
                        R.id.retry_attempts_textValue, R.id.contact_backups_textValue, R.id.resource_depth_textValue, R.id.reply_textValue,
                        R.id.return_to_menu_textValue, R.id.delivery_consolidation_textValue, R.id.override_suspend_textValue,
                        R.id.move_to_history_duration, R.id.campaign_cycles_textView, R.id.minutes_between_cycles_textView,
                        R.id.campaign_duration, R.id.campaign_duration_time));
        // No responder count is shown for template 1001, while template 1002 shows one ("2").
        assertEquals(View.GONE, settings.findViewById(R.id.number_of_responders_row).getVisibility());

        // The screen must react to option data arriving again after it is open, not only to its
        // first load.
        arriveWithoutANumberOfCycles(settings);
        assertEquals("", text(settings, R.id.campaign_cycles_textView));
    }

    @Test
    public void advancedOptionsShowTheOptionsAsReadOnlyCheckboxesAndValues() throws Exception {
        AdvancedOptions options = RecipientScreens.advancedOptions("1002").get();

        assertEquals("Advanced options: template 1002", text(options, R.id.device_listview_title));
        assertEquals("6", text(options, R.id.number_of_recipients_textValue));
        assertEquals("1 Language", text(options, R.id.number_of_languages_textValue) + " " + text(options, R.id.language_header));
        assertEquals(List.of("English (en-US)"), rows(options, R.id.language_table));
        assertEquals(List.of("First to respond", "2", "5", "2", "3", "1", "hours", "1"),
                texts(options, R.id.notification_type_textValue, R.id.number_of_responders_textValue, R.id.retry_period_textValue,
                        R.id.retry_attempts_textValue, R.id.device_depth_textValue, R.id.move_to_history_duration,
                        R.id.move_to_history_type, R.id.campaign_cycles_textView));
        // checked casts every id to CheckBox, so confirmation_authentication_textValue is a
        // checkbox on this screen despite its name; only the first box is ticked for template
        // 1002.
        assertEquals(List.of(true, false, false, false, false, false, false, false, false),
                checked(options, R.id.only_deliver_to_select_language_checkbox, R.id.confirmation_authentication_textValue,
                        R.id.priority_campaign_checkbox, R.id.contact_backups_checkbox, R.id.reply_checkbox, R.id.return_to_menu_checkbox,
                        R.id.delivery_consolidation_checkbox, R.id.override_suspend_checkbox, R.id.campaign_duration_checkbox));
        // The minutes-between-cycles row is hidden for template 1002 both before and after the
        // blank cycles value arrives.
        assertEquals(View.GONE, options.findViewById(R.id.minutes_between_cycles_row).getVisibility());
        assertEquals(View.GONE, options.findViewById(R.id.resource_depth_row).getVisibility());

        arriveWithoutANumberOfCycles(options);
        assertEquals("", text(options, R.id.campaign_cycles_textView));
        assertEquals(View.GONE, options.findViewById(R.id.minutes_between_cycles_row).getVisibility());
    }

    /** Campaign options arrive again, as the stand-in's defaults but with a blank CampaignCycles. */
    private static void arriveWithoutANumberOfCycles(Activity screen) throws Exception {
        // Paths.get resolves against the working directory, so the tests must run from a directory
        // that holds stubs/data.json.
        JsonObject options = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs", "data.json")), "UTF-8"))
                .getAsJsonObject().getAsJsonObject("CampaignOptionDefaults");
        // Only CampaignCycles is blanked, so the emptied cycles field can come only from that
        // value.
        options.addProperty("CampaignCycles", "");
        // Sent on the app's local broadcast action with the options extra, as if an options
        // response had arrived; idle() then runs the main looper until the receiver has updated
        // the views.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("com.fenrelia.ermsmessenger.basic_intent")
                .putExtra("com.fenrelia.ermsmessenger.acknowledge_campaign_options_json", options.toString()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> texts(Activity activity, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            // isShown is false if the view or any of its ancestors is not visible; the resource
            // entry name goes into the failure message to identify the field.
            assertTrue(activity.getResources().getResourceEntryName(id) + " is shown", activity.findViewById(id).isShown());
            texts.add(text(activity, id));
        }
        return texts;
    }

    /** Whether each checkbox is ticked; each must be shown and not take taps. */
    private static List<Boolean> checked(Activity activity, int... ids) {
        List<Boolean> checked = new ArrayList<>();
        for (int id : ids) {
            CheckBox box = activity.findViewById(id);
            assertTrue(activity.getResources().getResourceEntryName(id) + " is shown", box.isShown());
            // Not being clickable is how the helper proves the box is read-only, alongside being
            // shown.
            assertFalse(activity.getResources().getResourceEntryName(id) + " takes taps", box.isClickable());
            checked.add(box.isChecked());
        }
        return checked;
    }

    /** The texts of each row of the table that holds any, cells joined by a space. */
    private static List<String> rows(Activity activity, int tableId) {
        TableLayout table = activity.findViewById(tableId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            // The cast fails with a ClassCastException if the table holds a child other than a
            // TableRow; cells that are not TextViews are skipped, and rows with no text are
            // dropped.
            TableRow row = (TableRow) table.getChildAt(i);
            List<String> cells = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++) {
                if (row.getChildAt(j) instanceof TextView) {
                    cells.add(((TextView) row.getChildAt(j)).getText().toString());
                }
            }
            if (!cells.isEmpty()) {
                rows.add(String.join(" ", cells));
            }
        }
        return rows;
    }
}
