package com.fenrelia.ermsmessenger;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.fenrelia.ermsmessenger.activity.Login;
import com.lordenex.JsonParserVolley;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the stand-in server (stubs/StandInServer.java) when nothing answers on port
 * 443 of the address in stubs/hosts, reads the requests it logged, idles the main looper until an
 * answer arrives, and signs in through the sign-in screen.
 */
public final class StandIn {
    private StandIn() {
    }

    public static synchronized void ensureRunning() throws IOException {
        try (Socket socket = new Socket()) {
            String address = new String(Files.readAllBytes(Paths.get("stubs", "hosts")), StandardCharsets.UTF_8).trim().split("\\s+")[0];
            socket.connect(new InetSocketAddress(address, 443), 500);
            return;
        } catch (IOException notRunning) {
            // started below
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process process = new ProcessBuilder(java, "stubs/StandInServer.java").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = output.readLine()) != null && !line.startsWith("stand-in listening")) {
            System.out.println(line);
        }
        if (line == null) {
            throw new IOException("the stand-in server did not start");
        }
        Thread copy = new Thread(() -> output.lines().forEach(System.out::println));
        copy.setDaemon(true);
        copy.start();
    }

    /** Every request the stand-in answered so far, one line each: method, path, status and body. */
    public static String log() throws IOException {
        try (InputStream in = new URL("https://www.alerts.example/standin/log").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until the condition holds, at most 20 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** True when every request the app queued has been answered and the answer handed to its screen. */
    public static boolean allAnswered() {
        Set<?> pending = ReflectionHelpers.getField(ReflectionHelpers.getField(
                JsonParserVolley.getInstance(RuntimeEnvironment.getApplication()), "mRequestQueue"), "mCurrentRequests");
        synchronized (pending) {
            return pending.isEmpty();
        }
    }

    /** Fills the sign-in screen, presses its log-in action and waits for the screen it starts. */
    public static Intent signIn(String organization, String userId, String password) throws IOException {
        ensureRunning();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.user_organization)).setText(organization);
        ((EditText) login.findViewById(R.id.user_id)).setText(userId);
        ((EditText) login.findViewById(R.id.user_password)).setText(password);
        login.onOptionsItemSelected(new RoboMenuItem(R.id.action_log_in));
        ShadowActivity shadow = shadowOf(login);
        waitFor("the sign-in answer", () -> shadow.peekNextStartedActivity() != null
                || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadow.getNextStartedActivity();
    }
}
