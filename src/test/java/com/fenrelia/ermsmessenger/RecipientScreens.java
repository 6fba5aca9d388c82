package com.fenrelia.ermsmessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.activity.AdvancedOptions;
import com.fenrelia.ermsmessenger.activity.DeliverySettings;
import com.fenrelia.ermsmessenger.activity.RecipientsList;
import com.fenrelia.ermsmessenger.activity.TemplateDetailsActivity;
import com.fenrelia.ermsmessenger.activity.TemplateList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: opens the recipients, advanced options and delivery settings screens as the app
 * joins them (template details rows, the send confirmation's Review button), signed in as
 * ACME/jdoe against the stand-in, and reads what the recipients list shows.
 */
public final class RecipientScreens {
    private RecipientScreens() {
    }

    /** Opens the template's details, taps its Recipients row and returns the list once its first page shows. */
    public static ActivityController<RecipientsList> recipients(String templateId) throws IOException {
        ActivityController<RecipientsList> recipients = Robolectric.buildActivity(RecipientsList.class,
                tapRow(TemplateScreens.templateDetailsController(templateId), 1, RecipientsList.class)).setup();
        ListView list = recipients.get().findViewById(R.id.hotline_listView);
        StandIn.waitFor("the first page of recipients", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return recipients;
    }

    /** Opens the template's details, taps its Advanced options row and returns the screen once its options show. */
    public static ActivityController<AdvancedOptions> advancedOptions(String templateId) throws IOException {
        return advancedOptions(TemplateScreens.templateDetailsController(templateId));
    }

    /** Taps the Advanced options row of the details and returns the screen it opens once its options show. */
    public static ActivityController<AdvancedOptions> advancedOptions(ActivityController<TemplateDetailsActivity> details) {
        ActivityController<AdvancedOptions> options = Robolectric.buildActivity(AdvancedOptions.class, tapRow(details, 2, AdvancedOptions.class)).setup();
        StandIn.waitFor("the advanced options", () -> shown(options.get()));
        return options;
    }

    /** Opens the template list the screen starts, taps the template and returns its loaded details. */
    public static ActivityController<TemplateDetailsActivity> templateDetailsFrom(ActivityController<? extends Activity> from, String templateId) {
        Intent toList = TemplateScreens.nextStarted(from);
        assertEquals(TemplateList.class.getName(), toList.getComponent().getClassName());
        ActivityController<TemplateList> list = Robolectric.buildActivity(TemplateList.class, toList).setup();
        TemplateScreens.tapTemplate(TemplateScreens.loaded(list.get()), templateId);
        ActivityController<TemplateDetailsActivity> details = Robolectric.buildActivity(TemplateDetailsActivity.class, TemplateScreens.nextStarted(list)).setup();
        TemplateScreens.loaded(details.get());
        return details;
    }

    /** Presses Send in the screen's menu and returns the send confirmation (alert 3). */
    public static AlertDialog pressSend(AppCompatActivity activity) {
        Menu menu = TemplateScreens.actionBarMenu(activity);
        activity.onOptionsItemSelected(menu.findItem(R.id.action_send));
        shadowOf(Looper.getMainLooper()).idle();
        return HomeScreens.alert(activity);
    }

    /** Presses Review in the screen's send confirmation and returns the delivery settings once they show. */
    public static ActivityController<DeliverySettings> review(ActivityController<? extends AppCompatActivity> from) {
        pressSend(from.get()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent toSettings = TemplateScreens.nextStarted(from);
        assertEquals(DeliverySettings.class.getName(), toSettings.getComponent().getClassName());
        ActivityController<DeliverySettings> settings = Robolectric.buildActivity(DeliverySettings.class, toSettings).setup();
        StandIn.waitFor("the delivery settings", () -> shown(settings.get())
                && ((TextView) settings.get().findViewById(R.id.number_of_recipients_textValue)).length() > 0);
        return settings;
    }

    /** The user ids, names and groups of the rows the recipients list shows, "id name last name (group)". */
    public static List<String> shownRecipients(RecipientsList recipients) {
        ListView list = recipients.findViewById(R.id.hotline_listView);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            shown.add(text(row, R.id.userId) + " " + text(row, R.id.userName) + " " + text(row, R.id.lastName) + " (" + text(row, R.id.userGroup) + ")");
        }
        return shown;
    }

    /** The number of recipient rows the list holds. */
    public static int rows(RecipientsList recipients) {
        ListView list = recipients.findViewById(R.id.hotline_listView);
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** Scrolls the recipients list to its first row. */
    public static void scrollToTop(RecipientsList recipients) {
        ListView list = recipients.findViewById(R.id.hotline_listView);
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls the recipients list to its last row. */
    public static void scrollToEnd(RecipientsList recipients) {
        ListView list = recipients.findViewById(R.id.hotline_listView);
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the search field and submits it from the keyboard. */
    public static void search(RecipientsList recipients, String text) {
        EditText field = recipients.findViewById(R.id.searchText);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent tapRow(ActivityController<TemplateDetailsActivity> details, int row, Class<? extends Activity> opens) {
        ListView rows = details.get().findViewById(R.id.item_list);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        Intent next = TemplateScreens.nextStarted(details);
        assertEquals(opens.getName(), next.getComponent().getClassName());
        return next;
    }

    private static boolean shown(Activity activity) {
        return activity.findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE
                && ((TextView) activity.findViewById(R.id.campaign_cycles_textView)).length() > 0;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
