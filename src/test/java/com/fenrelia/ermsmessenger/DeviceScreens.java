package com.fenrelia.ermsmessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.activity.Acknowledgement;
import com.fenrelia.ermsmessenger.activity.DeviceDetails;
import com.fenrelia.ermsmessenger.activity.DeviceList;
import com.fenrelia.ermsmessenger.activity.TemplateDetailsActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: reaches the device screens through the app's own screens, signed in as ACME/jdoe
 * against the stand-in (template details, Devices row, a device's row, Acknowledgement), types
 * into them and sends from them.
 */
public final class DeviceScreens {
    private DeviceScreens() {
    }

    /** Opens the template's details and taps its Devices row; returns the device list it starts. */
    public static ActivityController<DeviceList> deviceList(String templateId) throws IOException {
        return deviceList(TemplateScreens.templateDetailsController(templateId));
    }

    /** Taps the Devices row of the loaded template details; returns the device list it starts. */
    public static ActivityController<DeviceList> deviceList(ActivityController<TemplateDetailsActivity> details) {
        ListView rows = details.get().findViewById(R.id.item_list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        return deviceList(started(details));
    }

    /** Builds the device list from the intent that starts it. */
    public static ActivityController<DeviceList> deviceList(Intent intent) {
        return open(DeviceList.class, intent);
    }

    /** Each row of the device list as "name | message | question". */
    public static List<String> rows(DeviceList list) {
        ListView rows = list.findViewById(R.id.device_listView);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            shown.add(text(row, R.id.device_name) + " | " + text(row, R.id.device_html_message) + " | "
                    + text(row, R.id.device_acknowledge_question));
        }
        return shown;
    }

    /** Taps the row of the device list; returns the device details it starts, once their check has drawn them. */
    public static ActivityController<DeviceDetails> deviceDetails(ActivityController<DeviceList> list, int row) {
        ListView rows = list.get().findViewById(R.id.device_listView);
        rows.performItemClick(rows.getChildAt(row), row, row);
        return deviceDetails(started(list));
    }

    /** Builds the device details from the intent that starts them and waits until they are drawn. */
    public static ActivityController<DeviceDetails> deviceDetails(Intent intent) {
        ActivityController<DeviceDetails> details = open(DeviceDetails.class, intent);
        TextView header = details.get().findViewById(R.id.selected_device_header_counter);
        StandIn.waitFor("the device details", () -> header.getText().length() > 0);
        return details;
    }

    /** Builds the Acknowledgement screen from the intent that starts it and waits for its check. */
    public static ActivityController<Acknowledgement> acknowledgement(Intent intent) {
        ActivityController<Acknowledgement> acknowledgement = open(Acknowledgement.class, intent);
        Dialog checking = ShadowAlertDialog.getLatestAlertDialog();
        StandIn.waitFor("the acknowledgement check", () -> !checking.isShowing());
        return acknowledgement;
    }

    /** The user puts the cursor into the field and changes its text. */
    public static void type(Activity activity, EditText field, String text) {
        field.requestFocus();
        // Robolectric's activity reports the focus it is told
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view and lets the screen handle what the tap posted. */
    public static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an item of the screen's action bar menu. */
    public static void tapMenu(Activity activity, int itemId) {
        TemplateScreens.actionBarMenu(activity).performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps Send in the screen's action bar; returns the alert that asks. */
    public static AlertDialog tapSend(AppCompatActivity activity) {
        tapMenu(activity, R.id.action_send);
        AlertDialog ask = HomeScreens.alert(activity);
        assertNotNull("Send asked nothing", ask);
        assertEquals("Send template Building evacuation (ID 1001)?", shadowOf(ask).getMessage().toString());
        return ask;
    }

    /** Answers yes to the send question and waits for the success alert; returns the body the stand-in received. */
    public static String confirmSend(AppCompatActivity activity, AlertDialog ask) throws IOException {
        String before = StandIn.log();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor("the sent alert", () -> HomeScreens.alert(activity) != null && HomeScreens.alert(activity) != ask);
        assertEquals("Template Building evacuation was sent. Go back to the template list?",
                shadowOf(HomeScreens.alert(activity)).getMessage().toString());
        String sent = HomeScreens.logSince(before);
        String send = "POST /webservices/mobile/api/templates/1001/send/ 204 body: ";
        assertEquals(sent, 1, sent.split(send, -1).length - 1);
        return sent.substring(sent.indexOf(send) + send.length()).split("\n")[0];
    }

    /**
     * The intent the screen starts, as Android delivers it to the new activity: written to a
     * parcel and read back (Robolectric hands over the very object, so the new screen would share
     * the extras' lists and maps with the old one).
     */
    public static Intent started(ActivityController<? extends Activity> from) {
        Intent sent = TemplateScreens.nextStarted(from);
        Parcel parcel = Parcel.obtain();
        try {
            sent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
