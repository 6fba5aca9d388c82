/*
 * Robolectric tests of the Attachment screen when it is started from outside with only a template
 * id extra. It asks the server for that template's recipient groups, Back leads to
 * TemplateDetailsActivity for the same template, and sending goes through a confirm dialog and
 * then a sent alert that opens TemplateList. Each test first opens that template's details screen
 * and then pauses and stops it before building Attachment.
 */
package com.fenrelia.ermsmessenger.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.DeviceScreens;
import com.fenrelia.ermsmessenger.HomeScreens;
import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.StandIn;
import com.fenrelia.ermsmessenger.TemplateScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {
    @Test
    public void startedByTheHostAsksForTheGroupsAndBackLeadsToTheDetails() throws Exception {
        ActivityController<TemplateDetailsActivity> details = TemplateScreens.templateDetailsController("1002");
        details.pause().stop();

        // The intent names Attachment directly and carries only the template id; the title and the
        // groups request show the screen read the id from it.
        Intent fromHost = new Intent(RuntimeEnvironment.getApplication(), Attachment.class)
                .putExtra("com.fenrelia.ermsmessenger.template_id", "1002");
        Attachment attachment = Robolectric.buildActivity(Attachment.class, fromHost).setup().get();
        assertEquals("Attachments: template 1002", ((TextView) attachment.findViewById(R.id.device_listview_title)).getText().toString());
        // The groups request completes in the background, so the test polls the request log until
        // the 200 line appears.
        StandIn.waitFor("the groups request", () -> TemplateScreens.requests().contains("GET /webservices/mobile/api/templates/1002/recipients/groups/ 200"));

        attachment.onBackPressed();
        // Back starts an activity instead of returning a result; Robolectric records that intent,
        // and building a real TemplateDetailsActivity from it shows it still carries template
        // 1002.
        Intent back = shadowOf(attachment).getNextStartedActivity();
        assertEquals(TemplateDetailsActivity.class.getName(), back.getComponent().getClassName());
        TemplateDetailsActivity again = TemplateScreens.loaded(Robolectric.buildActivity(TemplateDetailsActivity.class, back).setup().get());
        assertEquals("Template 1002", ((TextView) again.findViewById(R.id.mailbox_listview_title)).getText().toString());
    }

    @Test
    public void sendAsksSendsTheTemplateOnceAndTheSentAlertLeadsToTheTemplates() throws Exception {
        TemplateScreens.templateDetailsController("1001").pause().stop();
        Intent fromHost = new Intent(RuntimeEnvironment.getApplication(), Attachment.class)
                .putExtra("com.fenrelia.ermsmessenger.template_id", "1001");
        ActivityController<Attachment> attachment = Robolectric.buildActivity(Attachment.class, fromHost).setup();

        // confirmSend answers the dialog that tapSend opens, the template is sent once, and the
        // alert that follows is the sent notice whose positive button starts the template list.
        DeviceScreens.confirmSend(attachment.get(), DeviceScreens.tapSend(attachment.get()));
        HomeScreens.alert(attachment.get()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(TemplateList.class.getName(), TemplateScreens.nextStarted(attachment).getComponent().getClassName());
    }
}
