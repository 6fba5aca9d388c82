/*
 * Checks that Login is the launcher activity and that signing in with a user and password but no
 * organization shows the no-organization toast instead of going further.
 */
package com.fenrelia.ermsmessenger.activity;

import android.content.Intent;
import android.widget.EditText;

import com.fenrelia.ermsmessenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void emptyOrganizationShowsTheNoOrganizationMessage() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity matching the launcher intent within this package must be Login.
        String launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        assertEquals(Login.class.getName(), launcher);

        Login login = Robolectric.buildActivity(Login.class, main).setup().get();
        ((EditText) login.findViewById(R.id.user_id)).setText("jdoe");
        ((EditText) login.findViewById(R.id.user_password)).setText("Passw0rd!");
        // The organization field is left empty, so the sign-in action stops at the check for it.
        login.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_log_in));

        assertEquals(login.getString(R.string.alert_notice_no_organization), ShadowToast.getTextOfLatestToast());
    }
}
