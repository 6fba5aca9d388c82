/*
 * Robolectric tests of the home screen and the sign-in and log-out around it, run against the
 * StandIn server, whose log of requests (method, path, status and any body) most assertions read.
 * Each test signs in through HomeScreens, then taps rows, double-taps or shakes the hotline view,
 * or uses the log-out menu. It then waits with StandIn.waitFor for the asynchronous result before
 * checking views, started intents, toasts, alerts or the shared preferences file. Log text is
 * taken from a snapshot made before the action, so earlier requests do not count. disconnect,
 * waitForHotline and count are helpers shared by several tests.
 */
package com.fenrelia.ermsmessenger.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.HomeScreens;
import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.StandIn;
import com.lordenex.JsonDownloader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The logo address Home is expected to request; its path and query are matched against the log
     * line of the fetch.
     */
    private static final String ACME_LOGO = "https://www.alerts.example/fsm_getfile.cfm?guidname=6f1c2a9e-acme-logo.png&w=80&h=80&type=i";
    /**
     * Log line of one successful hotline fetch; tests count its occurrences to learn how many
     * fetches happened.
     */
    private static final String HOTLINE = "GET /webservices/mobile/api/hotlineglobalstatus/ 200";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Read to check the token and the sign-in flags after a log-out or a forced sign-out; mode 0
     * is Context.MODE_PRIVATE.
     */
    private final SharedPreferences preferences = app.getSharedPreferences("com.fenrelia.ermsmobile.pref", 0);

    @Before
    public void forgetEarlierScreens() throws Exception {
        // The server is made sure to be running before earlier screens are forgotten, so any
        // sign-in in the test has something to answer it.
        StandIn.ensureRunning();
        HomeScreens.forgetEarlierScreens();
    }

    @Test
    public void homeShowsTheOrganizationItsLogoAndTheRowsAndPostsTheAppVersion() throws Exception {
        String before = StandIn.log();
        Home home = HomeScreens.signInToHome("ACME", "jdoe", "Passw0rd!");

        assertEquals("Acme Alerts", ((TextView) home.findViewById(R.id.customer_name)).getText().toString());
        ImageView logo = home.findViewById(R.id.customer_logo_imageView);
        // The image view keeps the requested address in its private mUrl field, read here by
        // reflection.
        assertEquals(ACME_LOGO, ReflectionHelpers.getField(logo, "mUrl"));
        // The image loads asynchronously; the drawable becomes a BitmapDrawable only once the
        // download has arrived.
        StandIn.waitFor("the logo", () -> logo.getDrawable() instanceof BitmapDrawable);
        // The log holds only the path and query, so the address is compared from /fsm_getfile
        // onward.
        assertTrue(StandIn.log().contains("GET " + ACME_LOGO.substring(ACME_LOGO.indexOf("/fsm_getfile")) + " 200"));
        ListView rows = home.findViewById(R.id.list);
        assertEquals(app.getString(R.string.send_from_template_text), rows.getAdapter().getItem(0));
        assertEquals(app.getString(R.string.stop_campaign_text), rows.getAdapter().getItem(1));
        String appVersion = "POST /webservices/mobile/api/appversion/ 204 body: {\"Major\":1,\"Build\":0,\"Minor\":0}";
        // Sign-in and Home each post the app version, so exactly two such lines must follow the
        // snapshot.
        StandIn.waitFor("the app version from Sign-in and Home", () -> count(HomeScreens.logSince(before), appVersion) == 2);
        String received = HomeScreens.logSince(before);
        int systemInfo = received.indexOf("GET /webservices/mobile/api/systeminfo/ 200");
        int organizationInfo = received.indexOf("GET /webservices/mobile/api/organizationinfo/ 200");
        // System info must come first, organization info next, and the last app-version post after
        // both; a missing fetch gives index -1 and fails the first clause or the ordering.
        assertTrue(received, 0 <= systemInfo && systemInfo < organizationInfo && organizationInfo < received.lastIndexOf(appVersion));
    }

    @Test
    public void hotlineShowsOnTheFirstHomeAfterSignInAndADoubleTapFetchesItAgain() throws Exception {
        String before = StandIn.log();
        Home home = HomeScreens.signInToHome("ACME", "jdoe", "Passw0rd!");
        WebView hotline = home.findViewById(R.id.global_message_webview);
        // The first Home after sign-in shows the hotline without a toast; the toast belongs only
        // to a refresh.
        waitForHotline(hotline, "<p><b>Hotline open.</b> No incidents at this time.</p>");
        assertNull(ShadowToast.getTextOfLatestToast());

        HomeScreens.doubleTap(hotline);

        // The double tap fetches again and shows the updated toast, making exactly two fetches
        // with the one made at sign-in.
        StandIn.waitFor("the hotline update", () -> app.getString(R.string.toast_hotline_updated).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, count(HomeScreens.logSince(before), HOTLINE));
    }

    @Test
    public void aShakeFetchesTheHotlineAtMostOnceIn200Milliseconds() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric adds no accelerometer on its own, so one is registered before sign-in to
        // exist when Home looks for it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        String before = StandIn.log();
        Home home = HomeScreens.signInToHome("ACME", "jdoe", "Passw0rd!");
        waitForHotline(home.findViewById(R.id.global_message_webview), "<p><b>Hotline open.</b> No incidents at this time.</p>");
        // A reading of 30 on the x axis, far above gravity's roughly 9.8, is what the test uses as
        // a shake.
        float[] shake = {30f, 0f, 0f};

        // Waits past the 200 ms window that follows the sign-in fetch, so the first shake is not
        // held back.
        Thread.sleep(250);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, shake).build());
        // A second shake right after the first falls inside its 200 ms window and must not fetch.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, shake).build());
        StandIn.waitFor("the hotline of the first shake", () -> count(HomeScreens.logSince(before), HOTLINE) >= 2);
        // a request of the second shake would have gone out with the first one's
        Thread.sleep(250);
        // Still exactly two after waiting: the sign-in fetch and the first shake's.
        assertEquals(2, count(HomeScreens.logSince(before), HOTLINE));

        // This shake comes more than 200 ms after the first, so it fetches and the count reaches
        // three.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, shake).build());
        StandIn.waitFor("the hotline of a shake 250 ms later", () -> count(HomeScreens.logSince(before), HOTLINE) == 3);
    }

    @Test
    public void aRowTapStillSavesTheOrganizationInfoWhenAnotherScreenMakesItsDownloaderMeanwhile() throws Exception {
        Home home = HomeScreens.signInToHome("ACME", "jdoe", "Passw0rd!");
        String before = StandIn.log();

        HomeScreens.tapRow(home, 0);
        // A second JsonDownloader is made while the row tap's request is still out. The waits
        // below require that the tap still opens the template list and that the saved organization
        // info turns on one hotline fetch.
        new JsonDownloader(home, null, null);

        StandIn.waitFor("the template list", () -> shadowOf(home).peekNextStartedActivity() != null);
        StandIn.waitFor("the hotline that the saved organization info turns on", () -> count(HomeScreens.logSince(before), HOTLINE) == 1);
    }

    @Test
    public void anOrganizationWithoutTheHotlineSignedInAfterOneWithItShowsNoneAndIgnoresADoubleTap() throws Exception {
        Home acme = HomeScreens.signInToHome("ACME", "jdoe", "Passw0rd!");
        waitForHotline(acme.findViewById(R.id.global_message_webview), "<p><b>Hotline open.</b> No incidents at this time.</p>");
        // Logs out of the first organization by confirming the log-out question.
        acme.onOptionsItemSelected(new RoboMenuItem(R.id.action_log_out));
        StandIn.waitFor("the log-out question", () -> HomeScreens.alert(acme) != null);
        HomeScreens.alert(acme).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The snapshot comes after log-out, so only requests of the second organization are
        // counted.
        String before = StandIn.log();

        Home quiet = HomeScreens.signInToHome("QUIET", "reader", "ReadOnly1");
        WebView hotline = quiet.findViewById(R.id.global_message_webview);
        // With the hotline off, the view is loaded with an empty paragraph.
        waitForHotline(hotline, "<p></p>");
        HomeScreens.doubleTap(hotline);
        // Waiting for the row tap's not-allowed alert gives the app time to handle the double tap
        // before the zero count is checked.
        HomeScreens.tapRow(quiet, 0);
        StandIn.waitFor("the not-allowed alert", () -> HomeScreens.alert(quiet) != null);

        // Neither sign-in, the double tap nor the row tap may fetch the hotline for this
        // organization.
        assertEquals(0, count(HomeScreens.logSince(before), HOTLINE));
    }

    @Test
    public void openingTheAppWithAStoredSignInStartsOneHome() throws Exception {
        HomeScreens.signInToHome("ACME", "jdoe", "Passw0rd!");

        // A new Login with a stored sign-in goes straight on to Home during setup.
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        assertEquals(Home.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes the intent it returns, so a null on the second call shows
        // that exactly one activity was started.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rowsOpenTheTemplateListAndTheActiveCampaigns() throws Exception {
        Home home = HomeScreens.signInToHome("ACME", "jdoe", "Passw0rd!");

        HomeScreens.tapRow(home, 0);
        // A row tap makes a request first, so the started intent is awaited rather than read at
        // once.
        StandIn.waitFor("the template list", () -> shadowOf(home).peekNextStartedActivity() != null);
        // Taking this intent off the queue lets the next wait see only the second row's intent.
        assertEquals(TemplateList.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        HomeScreens.tapRow(home, 1);
        StandIn.waitFor("the active campaigns", () -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(ActiveCampaigns.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowsShowNotAllowedWhereMessengerSendIsOff() throws Exception {
        // This organization has messenger send turned off, so both rows show alerts instead of
        // opening screens.
        Home home = HomeScreens.signInToHome("QUIET", "reader", "ReadOnly1");

        HomeScreens.tapRow(home, 0);
        StandIn.waitFor("the not-allowed alert", () -> HomeScreens.alert(home) != null);
        assertEquals(app.getString(R.string.template_send_not_allowed), shadowOf(HomeScreens.alert(home)).getMessage().toString());
        // The first alert is closed so that the wait below needs a second alert that is showing.
        HomeScreens.alert(home).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        HomeScreens.tapRow(home, 1);
        StandIn.waitFor("the second not-allowed alert", () -> HomeScreens.alert(home) != null && HomeScreens.alert(home).isShowing());
        assertEquals(app.getString(R.string.campaign_view_not_allowed), shadowOf(HomeScreens.alert(home)).getMessage().toString());
        // Neither row started any activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void logOutAsksThenOpensSignInWithOnlyTheOrganization() throws Exception {
        Home home = HomeScreens.signInToHome("ACME", "jdoe", "Passw0rd!");

        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_log_out));
        StandIn.waitFor("the log-out question", () -> HomeScreens.alert(home) != null);
        assertEquals(app.getString(R.string.log_out_body), shadowOf(HomeScreens.alert(home)).getMessage().toString());
        HomeScreens.alert(home).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.waitFor("the sign-in screen", () -> shadowOf(home).peekNextStartedActivity() != null);

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // The sign-in screen built from that intent keeps only the organization; user, password
        // and stored token are empty.
        Login login = Robolectric.buildActivity(Login.class, next).setup().get();
        assertEquals("ACME", ((EditText) login.findViewById(R.id.user_organization)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.user_id)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.user_password)).getText().toString());
        assertEquals("", preferences.getString("com.fenrelia.ermsmobile.token_from_server", null));
    }

    @Test
    public void aTokenEndedByANewSignInShowsVerificationFailedAndClosesToSignIn() throws Exception {
        Home home = HomeScreens.signInToHome("ACME", "mlee", "Secret#22");
        // A second sign-in of the same user ends the token this Home holds, so its next request is
        // answered with 401.
        HomeScreens.signInElsewhere("ACME", "mlee", "Secret#22");
        String before = StandIn.log();

        HomeScreens.tapRow(home, 0);
        StandIn.waitFor("the verification alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.verification_failed_header), shadowOf(alert).getTitle().toString());
        assertEquals(app.getString(R.string.verification_failed_body), shadowOf(alert).getMessage().toString());
        assertTrue(HomeScreens.logSince(before).contains("GET /webservices/mobile/api/organizationinfo/ 401"));
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StandIn.waitFor("the sign-in screen", () -> shadowOf(home).peekNextStartedActivity() != null);

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        Login login = Robolectric.buildActivity(Login.class, next).setup().get();
        // Unlike a plain log-out, a forced sign-out leaves even the organization empty and sets
        // the forced-out flag.
        assertEquals("", ((EditText) login.findViewById(R.id.user_organization)).getText().toString());
        assertTrue(preferences.getBoolean("com.fenrelia.ermsmobile.user_was_forced_out", false));
        assertEquals("", preferences.getString("com.fenrelia.ermsmobile.token_from_server", null));
        // With the token gone, this Login does not move on to Home.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aVerificationAlertClosedWithBackDoesNotTurnALaterErrorIntoALogOut() throws Exception {
        Home home = HomeScreens.signInToHome("ACME", "mlee", "Secret#22");
        HomeScreens.signInElsewhere("ACME", "mlee", "Secret#22");
        HomeScreens.tapRow(home, 0);
        StandIn.waitFor("the verification alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog verification = ShadowAlertDialog.getLatestAlertDialog();
        // Back closes the alert without its button, so it must not log out.
        verification.onBackPressed();
        // The next request then fails for lack of network rather than with 401.
        disconnect();

        HomeScreens.tapRow(home, 0);
        StandIn.waitFor("the no-network alert", () -> ShadowAlertDialog.getLatestAlertDialog() != verification
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog noNetwork = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_network_body), shadowOf(noNetwork).getMessage().toString());
        noNetwork.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Runs pending main-thread work so that a log-out wrongly triggered by the earlier alert
        // would already have started its activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        // Either nothing was started or something other than Login, and the user is still marked
        // as signed in.
        assertTrue(next == null || !Login.class.getName().equals(next.getComponent().getClassName()));
        assertTrue(preferences.getBoolean("com.fenrelia.ermsmobile.user_authenticated", false));
    }

    @Test
    public void noNetworkShowsTheNoNetworkAlert() {
        disconnect();

        // With no network, the alert appears while Login is being set up.
        Robolectric.buildActivity(Login.class).setup();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.no_network_header), shadowOf(alert).getTitle().toString());
        assertEquals(app.getString(R.string.no_network_body), shadowOf(alert).getMessage().toString());
    }

    private void disconnect() {
        // Sets a disconnected Wi-Fi network as the active one; the true argument is isAvailable,
        // subtype is 0.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    private static void waitForHotline(WebView hotline, String shown) {
        // Waits until the WebView's latest loadDataWithBaseURL content equals the expected HTML;
        // earlier loads with other content do not end the wait.
        StandIn.waitFor("the hotline " + shown, () -> shadowOf(hotline).getLastLoadDataWithBaseURL() != null
                && shadowOf(hotline).getLastLoadDataWithBaseURL().data.equals(shown));
    }

    private static int count(String text, String part) {
        // Splitting on the quoted text with limit -1 keeps trailing empty pieces, so pieces minus
        // one is the number of occurrences. For example, "aXbX" split on "X" gives a, b and an
        // empty piece, which counts 2; without -1 the empty piece is dropped and the count would
        // be 1.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
