/*
 * Checks that the send question of template 1002 works the same on the recipients screen and on
 * the advanced options screen. sendAndReview asks, uses Review to open the delivery settings with
 * the template id, then asks again and confirms with Yes. The test runs it on the recipients
 * screen, answers Yes on the success alert, reaches advanced options through the template details
 * and runs it there again.
 */
package com.fenrelia.ermsmessenger.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.fenrelia.ermsmessenger.HomeScreens;
import com.fenrelia.ermsmessenger.RecipientScreens;
import com.fenrelia.ermsmessenger.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendFromRecipientsAndOptionsTest {
    @Before
    public void forgetEarlierScreens() throws Exception {
        StandIn.ensureRunning();
        HomeScreens.forgetEarlierScreens();
    }

    @Test
    public void sendAsksThenSendsAndReviewOpensTheDeliverySettings() throws Exception {
        ActivityController<? extends AppCompatActivity> screen = RecipientScreens.recipients("1002");
        sendAndReview(screen.get());

        // Answers Yes on the success alert left by the first round.
        HomeScreens.alert(screen.get()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen = RecipientScreens.advancedOptions(RecipientScreens.templateDetailsFrom(screen, "1002"));
        sendAndReview(screen.get());
    }

    /** Send asks, Review opens the delivery settings, and Send's Yes sends and shows the success alert. */
    private static void sendAndReview(AppCompatActivity screen) throws Exception {
        AlertDialog ask = RecipientScreens.pressSend(screen);
        assertEquals("Send template Weather closure (ID 1002)?", shadowOf(ask).getMessage().toString());
        assertEquals("Yes Cancel Review", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " "
                + ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + " " + ask.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        // Review is the neutral button; it opens the delivery settings instead of sending.
        ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent review = shadowOf(screen).getNextStartedActivity();
        assertEquals(DeliverySettings.class.getName(), review.getComponent().getClassName());
        // The delivery settings get the template id as an extra.
        assertEquals("1002", review.getStringExtra("com.fenrelia.ermsmessenger.template_id"));

        AlertDialog again = RecipientScreens.pressSend(screen);
        String before = StandIn.log();
        // This time Yes sends, and the snapshot just before it limits the log to this send.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The success alert is a different dialog from the question, so the wait looks past the
        // question itself.
        StandIn.waitFor("the success alert", () -> HomeScreens.alert(screen) != null && HomeScreens.alert(screen) != again);
        assertEquals("Template Weather closure was sent. Go back to the template list?", shadowOf(HomeScreens.alert(screen)).getMessage().toString());
        // Sending fetches organization info first and then posts to the send path with an empty
        // body; no other request may appear.
        assertEquals(List.of("GET /webservices/mobile/api/organizationinfo/ 200", "POST /webservices/mobile/api/templates/1002/send/ 204 body:"),
                HomeScreens.logSince(before).strip().lines().collect(Collectors.toList()));
    }
}
