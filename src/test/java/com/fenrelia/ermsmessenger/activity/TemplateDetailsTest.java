package com.fenrelia.ermsmessenger.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.StandIn;
import com.fenrelia.ermsmessenger.TemplateScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TemplateDetailsTest
{
    @Test
    public void phoneShowsTheFirstDeviceAndOpensEachRow() throws Exception
    {
        TemplateDetailsActivity details = TemplateScreens.templateDetails("1002");

        assertNotNull(TemplateScreens.fragment(details));
        assertEquals("Template 1002", ((TextView) details.findViewById(R.id.mailbox_listview_title)).getText().toString());
        assertEquals("Device: SMS", ((TextView) details.findViewById(R.id.selected_device_header)).getText().toString());
        assertEquals("Offices are closed today because of the storm.",
                ((EditText) details.findViewById(R.id.item_detail)).getText().toString());
        assertEquals("46 characters", ((TextView) details.findViewById(R.id.selected_device_header_counter)).getText().toString());
        assertFalse(details.findViewById(R.id.search_spinner).isEnabled());

        String log = StandIn.log();
        assertTrue(log.contains("GET /webservices/mobile/api/myprofile/ 200"));
        assertTrue(log.contains("GET /webservices/mobile/api/templates/1002/messages/ 200"));
        assertTrue(log.contains("GET /webservices/mobile/api/templates/1002/ 200"));

        ListView rows = details.findViewById(R.id.item_list);
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < 3; i++)
        {
            rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            Intent next = shadowOf(details).getNextStartedActivity();
            opened.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.template_detail_list_view_data)).getText()
                    + " " + next.getComponent().getShortClassName());
        }
        assertEquals(List.of("Devices .activity.DeviceList", "Recipients .activity.RecipientsList",
                "Advanced options .activity.AdvancedOptions"), opened);
    }
}
