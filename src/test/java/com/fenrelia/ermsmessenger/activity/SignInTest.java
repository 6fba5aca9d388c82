/*
 * Robolectric tests of signing in through StandIn.signIn, which returns the intent of the next
 * screen or null. A good sign-in must open Home and leave a token and an authenticated flag in the
 * app's preferences without storing the password. A wrong password must show the bad-credentials
 * message. The logged sign-in request must carry the organization and division taken from one
 * field, and the app's version name split into numbers.
 */
package com.fenrelia.ermsmessenger.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The preferences file whose keys the assertions read; mode 0 is Context.MODE_PRIVATE. JUnit
     * builds a new test instance for each method, so each test reads the application Robolectric
     * makes for that test.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.fenrelia.ermsmobile.pref", 0);

    @Test
    public void goodCredentialsOpenHomeAndStoreTheToken() throws Exception {
        Intent next = StandIn.signIn("ACME", "jdoe", "Passw0rd!");

        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        // A successful sign-in must leave a non-empty token and the authenticated flag. The
        // password key must be absent: with a null default, null comes back only when the key was
        // never stored, which an empty-string default could not show.
        assertFalse(preferences.getString("com.fenrelia.ermsmobile.token_from_server", "").isEmpty());
        assertTrue(preferences.getBoolean("com.fenrelia.ermsmobile.user_authenticated", false));
        assertNull(preferences.getString("com.fenrelia.ermsmobile.password_key", null));
    }

    @Test
    public void wrongPasswordShowsBadCredentials() throws Exception {
        Intent next = StandIn.signIn("ACME", "jdoe", "wrong");

        // A refused sign-in yields no next intent. The dialog text is compared with the app's own
        // string resource, not a literal, so rewording the resource keeps the test passing.
        assertNull(next);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.bad_login_creds_body),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void divisionTypedAfterTheOrganizationAndAVersionOfSeveralDigitsReachTheServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Each part of this version name is written into the package info that Robolectric's
        // PackageManager hands the app. Parts with more than one digit let the assertion below
        // check whole numbers such as 12 and 34.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "12.34.5";

        // One field carries organization and division: "ACME/NORTH-7" is expected to reach the
        // server as OrganizationId ACME and DivisionId NORTH-7.
        StandIn.signIn("ACME/NORTH-7", "jdoe", "Passw0rd!");

        // Keeps only the last sign-in POST line, so an earlier sign-in in the same log can't
        // satisfy the checks. With no such line the empty string makes the assertions fail, each
        // showing the line as its message, instead of throwing.
        String signIn = StandIn.log().lines().filter(line -> line.startsWith("POST /webservices/mobile/api/ermsmobilelogin"))
                .reduce((first, last) -> last).orElse("");
        assertTrue(signIn, signIn.contains("\"DivisionId\":\"NORTH-7\"") && signIn.contains("\"OrganizationId\":\"ACME\""));
        // The third part of "12.34.5", 5, is expected as Build and the second, 34, as Minor.
        assertTrue(signIn, signIn.contains("\"Version\":{\"Major\":12,\"Build\":5,\"Minor\":34}"));
    }
}
