/*
 * Robolectric tests of the template list on a phone, started through TemplateScreens and read back
 * through views, the action bar menu and the request log. They cover the listed rows, the
 * description alert, pull to refresh, search by id or name, cancelling tagged Volley requests on
 * back, and turning an organization that may not send back to Home. The rows helper is shared with
 * the tablet tests: it lays out the recycler and reads each visible row.
 */
package com.fenrelia.ermsmessenger.activity;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;
import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.StandIn;
import com.fenrelia.ermsmessenger.TemplateScreens;
import com.fenrelia.ermsmessenger.utility.Common;
import com.lordenex.JsonParserVolley;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TemplateListTest {
    @Test
    public void listsTheTemplatesThatMaySendAndRefreshes() throws Exception {
        TemplateList list = TemplateScreens.templateList();

        // Exactly these three templates, in this order; each row reads as id, name and
        // description.
        assertEquals(List.of("1001 Building evacuation Evacuate the main building now",
                "1002 Weather closure Offices closed because of the storm",
                "1005 Social media update Service status for the public"), rows(list));
        assertEquals("Templates (3)", text(list, R.id.mailbox_listview_title));
        assertEquals("Acme Alerts", text(list, R.id.customer_name));
        NetworkImageView logo = list.findViewById(R.id.customer_logo_imageView);
        // The logo comes through a network image load, so the test waits for a drawable instead of
        // checking at once.
        StandIn.waitFor("the logo", () -> logo.getDrawable() != null);

        RecyclerView recycler = list.findViewById(R.id.item_recycler_list);
        // Tapping the icon of the second row, 1002, must open an alert holding that template's
        // description.
        recycler.getChildAt(1).findViewById(R.id.imageView).performClick();
        StandIn.waitFor("the description", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Offices closed because of the storm",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The trailing space after the slash matches only the list call. Log lines put a space
        // between the path and the status, so "GET /webservices/mobile/api/templates/1002/ 200" is
        // not counted.
        long before = TemplateScreens.requests("GET /webservices/mobile/api/templates/ ");
        TemplateScreens.pullToRefresh(list.findViewById(R.id.swipeRefreshLayout));
        // The wait needs exactly one more list request and the refresh indicator stopped, so the
        // rows are read only after the new answer was shown.
        StandIn.waitFor("the list again", () -> TemplateScreens.requests("GET /webservices/mobile/api/templates/ ") == before + 1
                && !((SwipeRefreshLayout) list.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        assertEquals(3, rows(list).size());
    }

    @Test
    public void searchFiltersByIdOrName() throws Exception {
        TemplateList list = TemplateScreens.templateList();
        Menu menu = TemplateScreens.actionBarMenu(list);
        assertTrue(menu.findItem(R.id.action_search).isVisible());

        list.onOptionsItemSelected(menu.findItem(R.id.action_search));
        Spinner spinner = list.findViewById(R.id.search_spinner);
        EditText search = list.findViewById(R.id.searchText);
        assertEquals(View.VISIBLE, list.findViewById(R.id.template_filter_linear_layout).getVisibility());
        // The spinner offers three search modes: index 0 shows everything, index 1 searches by id,
        // index 2 by name.
        assertEquals(3, spinner.getCount());

        spinner.setSelection(1);
        // Each idle after a selection or text change runs the callbacks and filter results posted
        // to the main looper before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, search.getVisibility());
        // "002" must leave only 1002.
        search.setText("002");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("1002 Weather closure Offices closed because of the storm"), rows(list));
        assertEquals("Templates (1)", text(list, R.id.mailbox_listview_title));

        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // "UIL" is expected to match "Building evacuation", which starts with "Bui", so the name
        // match ignores case and is not limited to the start of the name.
        search.setText("UIL");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("1001 Building evacuation Evacuate the main building now"), rows(list));

        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Going back to index 0 must hide the search box and restore all three rows and the count.
        assertEquals(View.GONE, search.getVisibility());
        assertEquals(3, rows(list).size());
        assertEquals("Templates (3)", text(list, R.id.mailbox_listview_title));
    }

    @Test
    public void backCancelsTheRequestsStillPending() throws Exception {
        TemplateList list = TemplateScreens.templateList();
        TemplateScreens.pullToRefresh(list.findViewById(R.id.swipeRefreshLayout));
        // Reads Volley's private set of requests in flight by reflection. Volley guards that set
        // by synchronizing on the set itself, hence the synchronized block around the read.
        Set<Request<?>> queued = ReflectionHelpers.getField(JsonParserVolley.getInstance(list).getRequestQueue(), "mCurrentRequests");
        Set<Request<?>> pending = new HashSet<>();
        synchronized (queued) {
            // The tag is compared as an Integer, so only requests tagged with an Integer of that
            // value are taken. They are copied into pending because cancelled or finished requests
            // leave the queue's set.
            queued.stream().filter(request -> Integer.valueOf(Common.KEY_JSON_CANCEL_REQUEST_TAG).equals(request.getTag())).forEach(pending::add);
        }
        // Without this check the loop below could pass on nothing: the refresh must still have
        // tagged requests open when back is pressed.
        assertFalse(pending.isEmpty());

        list.onBackPressed();

        for (Request<?> request : pending) {
            assertTrue(request.getUrl(), request.isCanceled());
        }
    }

    @Test
    public void organizationThatMayNotSendIsSentBackHome() throws Exception {
        // Signs in to QUIET as reader and stops Home before the list activity is built.
        ActivityController<Home> home = TemplateScreens.home("QUIET", "reader", "ReadOnly1");
        home.pause().stop();
        // Counts only list calls, through the trailing space, so the final check can show that no
        // list was fetched.
        long before = TemplateScreens.requests("GET /webservices/mobile/api/templates/ ");

        TemplateList list = Robolectric.buildActivity(TemplateList.class).setup().get();
        // The refusal arrives as a DialogFragment tagged "dialog", shown after the screen starts,
        // hence the wait.
        StandIn.waitFor("the alert", () -> list.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        AlertDialog alert = (AlertDialog) ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals("You are not allowed to send messages.", shadowOf(alert).getMessage().toString());
        assertEquals(before, TemplateScreens.requests("GET /webservices/mobile/api/templates/ "));

        // The negative button must send the user to Home; the idle runs the click's posted work
        // before the started activity is read.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Home.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The 480 by 800 exact measure and layout give the RecyclerView a size, so it creates and
     * binds views for the rows that fit. Only rows on screen become children, and so only those
     * are returned.
     */
    static List<String> rows(TemplateList list) {
        RecyclerView recycler = list.findViewById(R.id.item_recycler_list);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.id)).getText() + " " + ((TextView) row.findViewById(R.id.content)).getText()
                    + " " + ((TextView) row.findViewById(R.id.details)).getText());
        }
        return rows;
    }

    private static String text(TemplateList list, int id) {
        return ((TextView) list.findViewById(id)).getText().toString();
    }
}
