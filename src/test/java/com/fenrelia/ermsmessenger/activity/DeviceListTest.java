/*
 * Robolectric test that DeviceList shows the devices of the language currently picked on the
 * template details screen. It opens the list for the first language, then returns to the same
 * details screen, picks the second spinner entry and opens the list again. Each row from
 * DeviceScreens.rows has three parts joined by " | ", and a part may be empty, as for the email
 * row.
 */
package com.fenrelia.ermsmessenger.activity;

import android.widget.Spinner;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.DeviceScreens;
import com.fenrelia.ermsmessenger.HomeScreens;
import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.StandIn;
import com.fenrelia.ermsmessenger.TemplateScreens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    @Before
    public void forgetEarlierScreens() {
        HomeScreens.forgetEarlierScreens();
    }

    @Test
    public void showsTheDevicesOfTheSelectedLanguage() throws Exception {
        ActivityController<TemplateDetailsActivity> details = TemplateScreens.templateDetailsController("1001");
        DeviceList english = DeviceScreens.deviceList(details).get();

        assertEquals("Devices: template 1001", ((TextView) english.findViewById(R.id.device_listview_title)).getText().toString());
        assertEquals("English (en-US)", ((TextView) english.findViewById(R.id.device_language)).getText().toString());
        assertEquals(List.of("Phone - (Voice) | Audio message | Are you safe?",
                "SMS | Evacuate the main building now. | Are you safe?",
                "Email - (HTML) | Evacuation Leave the main building by the nearest exit and meet at lot B. | ",
                "Mobile app | Evacuate the main building now. | Are you safe?"), DeviceScreens.rows(english));

        // back on the template details, the user picks French and taps Devices again
        details.restart().resume();
        Spinner languages = details.get().findViewById(R.id.search_spinner);
        // Picking the second entry loads that language's details asynchronously, so the test waits
        // until the details are loaded and the spinner reports French before opening the devices
        // again.
        languages.setSelection(1);
        StandIn.waitFor("the French details", () -> TemplateScreens.detailsLoaded(details.get())
                && "French (Canada) (fr-CA)".equals(languages.getSelectedItem().toString()));
        DeviceList french = DeviceScreens.deviceList(details).get();

        assertEquals("French (Canada) (fr-CA)", ((TextView) french.findViewById(R.id.device_language)).getText().toString());
        // Only two devices are listed for French, and the SMS row has an empty last part.
        assertEquals(List.of("Phone - (Voice) | Audio message | Êtes-vous en sécurité ?",
                "SMS | Évacuez le bâtiment principal. | "), DeviceScreens.rows(french));
    }
}
