package com.fenrelia.ermsmessenger.activity;

import android.app.Activity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.HomeScreens;
import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.RecipientScreens;
import com.fenrelia.ermsmessenger.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeliverySettingsTest
{
    @Before
    public void forgetEarlierScreens() throws Exception
    {
        StandIn.ensureRunning();
        HomeScreens.forgetEarlierScreens();
    }

    @Test
    public void reviewShowsTheTemplateItsRecipientsLanguagesDeviceOrderAndOptions() throws Exception
    {
        DeliverySettings settings = RecipientScreens.review(RecipientScreens.recipients("1001")).get();

        assertEquals("Summary: template 1001", text(settings, R.id.device_listview_title));
        assertEquals("Building evacuation", text(settings, R.id.template_name_text));
        assertEquals("Evacuate the main building now", text(settings, R.id.template_description_text));
        assertEquals("664", text(settings, R.id.number_of_recipients_textValue));
        assertEquals("2 Languages", text(settings, R.id.number_of_languages_textValue) + " " + text(settings, R.id.language_header));
        assertEquals(List.of("English (en-US)", "French (Canada) (fr-CA)"), rows(settings, R.id.language_table));
        assertEquals(List.of("1 Mobile phone", "2 Work phone", "3 Work email"), rows(settings, R.id.device_order_table));
        assertEquals(List.of("Off", "2", "Contact all", "On", "On", "5", "3", "On", "1", "On", "Off", "Off", "On", "2 days", "3", "10", "On", "4 Hours"),
                texts(settings, R.id.only_deliver_to_select_language_textValue, R.id.device_depth_textValue, R.id.notification_type_textValue,
                        R.id.confirmation_authentication_textValue, R.id.priority_campaign_textValue, R.id.retry_period_textValue,
                        R.id.retry_attempts_textValue, R.id.contact_backups_textValue, R.id.resource_depth_textValue, R.id.reply_textValue,
                        R.id.return_to_menu_textValue, R.id.delivery_consolidation_textValue, R.id.override_suspend_textValue,
                        R.id.move_to_history_duration, R.id.campaign_cycles_textView, R.id.minutes_between_cycles_textView,
                        R.id.campaign_duration, R.id.campaign_duration_time));
        assertEquals(View.GONE, settings.findViewById(R.id.number_of_responders_row).getVisibility());
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> texts(Activity activity, int... ids)
    {
        List<String> texts = new ArrayList<>();
        for (int id : ids)
        {
            assertTrue(activity.getResources().getResourceEntryName(id) + " is shown", activity.findViewById(id).isShown());
            texts.add(text(activity, id));
        }
        return texts;
    }

    /** The texts of each row of the table that holds any, cells joined by a space. */
    private static List<String> rows(Activity activity, int tableId)
    {
        TableLayout table = activity.findViewById(tableId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++)
        {
            TableRow row = (TableRow) table.getChildAt(i);
            List<String> cells = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++)
            {
                if (row.getChildAt(j) instanceof TextView)
                {
                    cells.add(((TextView) row.getChildAt(j)).getText().toString());
                }
            }
            if (!cells.isEmpty())
            {
                rows.add(String.join(" ", cells));
            }
        }
        return rows;
    }
}
