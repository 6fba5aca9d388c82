/*
 * Robolectric tests of the template list in the smallest-width-600dp configuration, where the
 * chosen template's details appear inside the list activity instead of a new one. They check the
 * send menu item and its confirmation. They check that a row picked from a filtered list is
 * highlighted and stored as its position in the full list, for the next list to scroll to. They
 * also check that details restored on recreation still open their rows.
 */
package com.fenrelia.ermsmessenger.activity;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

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
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sw600dp qualifier makes Robolectric resolve the smallest-width-600dp resources for every
 * test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class TemplateTabletTest {
    @Test
    public void listAndDetailsSideBySideAndSendAsks() throws Exception {
        TemplateList list = TemplateScreens.tabletDetails("1002");

        assertNotNull(TemplateScreens.fragment(list));
        // No activity was started: on a tablet the details open inside the list activity.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(3, TemplateListTest.rows(list).size());
        assertEquals("Offices are closed today because of the storm.", list.<EditText>findViewById(R.id.item_detail).getText().toString());

        Menu menu = TemplateScreens.actionBarMenu(list);
        MenuItem send = menu.findItem(R.id.action_send);
        assertTrue(send.isVisible());
        // The send item's title names the selected template's id.
        assertEquals("Send 1002", send.getTitle().toString());

        list.onOptionsItemSelected(send);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        // The confirmation names the template and its id before anything is sent.
        assertEquals("Send template Weather closure (ID 1002)?", shadowOf(confirm).getMessage().toString());
        assertEquals("Yes", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void aTemplatePickedFromTheFilteredListIsSelectedAndIsTheRowAReloadScrollsTo() throws Exception {
        ActivityController<TemplateList> controller = TemplateScreens.templateListController();
        TemplateList list = controller.get();
        // 1005 is selected before the filter is applied, so it is chosen again below from a
        // shorter list.
        TemplateScreens.tapTemplate(list, "1005");
        shadowOf(Looper.getMainLooper()).idle();

        list.onOptionsItemSelected(TemplateScreens.actionBarMenu(list).findItem(R.id.action_search));
        ((Spinner) list.findViewById(R.id.search_spinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) list.findViewById(R.id.searchText)).setText("di");
        assertEquals(2, TemplateListTest.rows(list).size());
        TemplateScreens.tapTemplate(list, "1005");
        shadowOf(Looper.getMainLooper()).idle();
        // Lays the recycler out again so the rebound rows show the selection background.
        TemplateListTest.rows(list);
        RecyclerView rows = list.findViewById(R.id.item_recycler_list);
        assertEquals(ContextCompat.getColor(list, R.color.very_light_purple),
                ((ColorDrawable) rows.getChildAt(1).findViewById(R.id.list_row).getBackground()).getColor());

        controller.pause().stop();
        TemplateList again = TemplateScreens.loaded(Robolectric.buildActivity(TemplateList.class).setup().get());
        // A new list loads from scratch and reads the row to scroll to from the preferences. The
        // default of -1 makes the get below throw when nothing was stored.
        int scrolledTo = RuntimeEnvironment.getApplication().getSharedPreferences("com.fenrelia.ermsmobile.pref", 0)
                .getInt("com.fenrelia.ermsmessenger.selected_template_current_row", -1);
        // The stored row must be an index into the full list. There 1005 is row 2, while its
        // filtered index 1 would point at 1002 and fail the check.
        assertTrue(TemplateListTest.rows(again).get(scrolledTo).startsWith("1005 "));
    }

    @Test
    public void detailsRestoredBesideTheListOpenTheirRows() throws Exception {
        ActivityController<TemplateList> controller = TemplateScreens.templateListController();
        TemplateScreens.tapTemplate(controller.get(), "1002");
        // Waits until the details beside the list have loaded, so they are part of the state saved
        // on recreate.
        StandIn.waitFor("the template details beside the list", () -> TemplateScreens.detailsLoaded(controller.get()));
        // the session ends elsewhere: the recreated list loads nothing that would replace the restored details
        HomeScreens.signInElsewhere("ACME", "jdoe", "Passw0rd!");

        // recreate destroys the activity and builds it again from its saved state, so the details
        // beside the list are the restored ones.
        controller.recreate();
        ListView rows = controller.get().findViewById(R.id.item_list);
        // Clicking the first row of the restored details must still start DeviceList.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);

        assertEquals(DeviceList.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
