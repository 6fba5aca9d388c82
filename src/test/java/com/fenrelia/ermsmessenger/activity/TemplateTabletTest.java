package com.fenrelia.ermsmessenger.activity;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.TemplateScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class TemplateTabletTest {
    @Test
    public void listAndDetailsSideBySideAndSendAsks() throws Exception {
        TemplateList list = TemplateScreens.tabletDetails("1002");

        assertNotNull(TemplateScreens.fragment(list));
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(3, TemplateListTest.rows(list).size());
        assertEquals("Offices are closed today because of the storm.", list.<EditText>findViewById(R.id.item_detail).getText().toString());

        Menu menu = TemplateScreens.actionBarMenu(list);
        MenuItem send = menu.findItem(R.id.action_send);
        assertTrue(send.isVisible());
        assertEquals("Send 1002", send.getTitle().toString());

        list.onOptionsItemSelected(send);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals("Send template Weather closure (ID 1002)?", shadowOf(confirm).getMessage().toString());
        assertEquals("Yes", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
