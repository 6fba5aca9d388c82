package com.fenrelia.ermsmessenger;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.fenrelia.ermsmessenger.activity.Home;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Test helper for the Home screen: signs in and opens Home as the sign-in screen starts it, taps
 * Home's rows and finds the app's alert.
 */
public final class HomeScreens {
    private HomeScreens() {
    }

    /**
     * Drops the receivers that screens of earlier tests left registered in the app-wide
     * LocalBroadcastManager (a static of the support library), so that only this test's screens
     * answer its broadcasts.
     */
    public static void forgetEarlierScreens() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Signs in through the sign-in screen and builds the Home it starts, once its menu shows. */
    public static Home signInToHome(String organization, String userId, String password) throws IOException {
        return open(StandIn.signIn(organization, userId, password));
    }

    /** Builds Home from the intent that started it and waits for its menu rows. */
    public static Home open(Intent intent) {
        Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
        ListView list = home.findViewById(R.id.list);
        StandIn.waitFor("the Home menu", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return home;
    }

    /** Taps a row of Home's menu. */
    public static void tapRow(Home home, int position) {
        ListView list = home.findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Two taps on a view, 150 ms apart. */
    public static void doubleTap(View view) {
        long start = SystemClock.uptimeMillis();
        for (long tap : new long[] {start, start + 150}) {
            view.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, 10, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(tap, tap + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        }
    }

    /** The dialog of the app's alert (AlertGenerator, tagged "dialog"), or null while none shows. */
    public static AlertDialog alert(AppCompatActivity activity) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /** The user signs in on another device: the stand-in ends the user's earlier session. */
    public static void signInElsewhere(String organization, String userId, String password) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    "https://www.service-host.example/webservices/mobile/api/ermsmobilelogin").openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("{\"OrganizationId\":\"" + organization + "\",\"UserId\":\"" + userId + "\",\"Password\":\""
                        + password + "\"}").getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("sign-in elsewhere answered " + connection.getResponseCode());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** What the stand-in logged after the given earlier log. */
    public static String logSince(String earlier) {
        try {
            return StandIn.log().substring(earlier.length());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
