/*
 * Tests sending template 1001 from the details screen on a phone and from the two-pane template
 * list on a tablet. Each counts send requests in the log before and after, so one confirmation
 * must add exactly one POST. Each also checks the progress dialogs shown while sending.
 */
package com.fenrelia.ermsmessenger.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.fenrelia.ermsmessenger.CampaignScreens;
import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.StandIn;
import com.fenrelia.ermsmessenger.TemplateScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendTemplateTest {
    private static final String SEND = "POST /webservices/mobile/api/templates/1001/send/";

    @Test
    public void sendFromTheDetailsAsksSendsTheUneditedTemplateWithAnEmptyBodyAndShowsTheSuccess() throws Exception {
        TemplateDetailsActivity details = TemplateScreens.templateDetails("1001");
        // Sends made earlier stay in the log, so the count before this test is the baseline.
        int sends = sends().size();

        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_send));
        CampaignScreens.alert(details, "Send template Building evacuation (ID 1001)?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CampaignScreens.alert(details, "Template Building evacuation was sent. Go back to the template list?");

        List<String> after = sends();
        assertEquals(sends + 1, after.size());
        // An unedited template is sent with an empty body.
        assertEquals(SEND + " 204 body: ", after.get(sends));
        // The sending dialog showed the template name and was closed once the send finished.
        assertTrue(sendingWasShown("Sending Building evacuation…"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void oneSendOnATabletMakesOneCampaignAndClosesTheSendingDialogs() throws Exception {
        TemplateList list = TemplateScreens.tabletDetails("1001");
        int sends = sends().size();

        list.onOptionsItemSelected(TemplateScreens.actionBarMenu(list).findItem(R.id.action_send));
        CampaignScreens.alert(list, "Send template Building evacuation (ID 1001)?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CampaignScreens.alert(list, "Template Building evacuation was sent.");
        // Waits a full second after the success alert so that a duplicate send would have time to
        // reach the log.
        long settled = System.currentTimeMillis() + 1000;
        StandIn.waitFor("any other send", () -> System.currentTimeMillis() > settled);

        assertEquals(sends + 1, sends().size());
        // None of the sending dialogs may still be open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    private static List<String> sends() {
        return CampaignScreens.requests(SEND);
    }

    private static boolean sendingWasShown(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // True only for a progress dialog that is closed now and showed the given message.
            if (dialog instanceof ProgressDialog && !dialog.isShowing() && message.equals(shadowOf((ProgressDialog) dialog).getMessage().toString())) {
                return true;
            }
        }
        return false;
    }
}
