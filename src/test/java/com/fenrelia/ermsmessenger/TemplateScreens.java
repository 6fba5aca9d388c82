package com.fenrelia.ermsmessenger;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.activity.Home;
import com.fenrelia.ermsmessenger.activity.TemplateDetailFragment;
import com.fenrelia.ermsmessenger.activity.TemplateDetailsActivity;
import com.fenrelia.ermsmessenger.activity.TemplateList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: reaches the template screens through the app's own screens against the stand-in
 * (signed in as ACME/jdoe unless an organization and user are given). Each method returns the live
 * activity once its data has loaded; the screen it left is paused and stopped, as Android does
 * when one activity starts another.
 */
public final class TemplateScreens {
    private TemplateScreens() {
    }

    /**
     * Signs in and returns Home once its rows are shown. The local broadcast manager is a static
     * singleton that outlives a test in Robolectric: it is dropped first so that the screens of
     * earlier tests, still registered with it, receive nothing of this one.
     */
    public static ActivityController<Home> home(String organization, String userId, String password) throws IOException {
        forgetEarlierReceivers();
        Intent toHome = StandIn.signIn(organization, userId, password);
        assertNotNull("sign-in opened nothing", toHome);
        ActivityController<Home> home = Robolectric.buildActivity(Home.class, toHome).setup();
        ListView rows = home.get().findViewById(R.id.list);
        StandIn.waitFor("Home's rows", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        return home;
    }

    /** Signs in as ACME/jdoe, taps "send from template" on Home and returns the loaded TemplateList. */
    public static TemplateList templateList() throws IOException {
        return templateListController().get();
    }

    /** As {@link #templateList()}, with the activity's controller (to pause, stop or recreate it). */
    public static ActivityController<TemplateList> templateListController() throws IOException {
        ActivityController<Home> home = home("ACME", "jdoe", "Passw0rd!");
        ListView rows = home.get().findViewById(R.id.list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent toList = nextStarted(home);
        assertEquals(TemplateList.class.getName(), toList.getComponent().getClassName());
        ActivityController<TemplateList> list = Robolectric.buildActivity(TemplateList.class, toList).setup();
        loaded(list.get());
        return list;
    }

    /** Waits until the template list shows its rows. */
    public static TemplateList loaded(TemplateList list) {
        RecyclerView rows = list.findViewById(R.id.item_recycler_list);
        StandIn.waitFor("the templates", () -> rows.getAdapter().getItemCount() > 0 && rows.getChildCount() > 0);
        return list;
    }

    /** Taps the row of the template in the list. */
    public static void tapTemplate(TemplateList list, String templateId) {
        RecyclerView rows = list.findViewById(R.id.item_recycler_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (templateId.contentEquals(((TextView) row.findViewById(R.id.id)).getText())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row for template " + templateId);
    }

    /** Signs in as ACME/jdoe, taps the template's row in the list (phone) and returns the loaded details. */
    public static TemplateDetailsActivity templateDetails(String templateId) throws IOException {
        return templateDetailsController(templateId).get();
    }

    /** As {@link #templateDetails(String)}, with the activity's controller. */
    public static ActivityController<TemplateDetailsActivity> templateDetailsController(String templateId) throws IOException {
        audioFilesPlayable();
        ActivityController<TemplateList> list = templateListController();
        tapTemplate(list.get(), templateId);
        Intent toDetails = nextStarted(list);
        assertEquals(TemplateDetailsActivity.class.getName(), toDetails.getComponent().getClassName());
        ActivityController<TemplateDetailsActivity> details = Robolectric.buildActivity(TemplateDetailsActivity.class, toDetails).setup();
        loaded(details.get());
        return details;
    }

    /**
     * On a tablet (a test run with {@code @Config(qualifiers = "sw600dp")}): signs in as ACME/jdoe,
     * opens the template list, taps the template's row and returns the list once the details
     * beside it have loaded.
     */
    public static TemplateList tabletDetails(String templateId) throws IOException {
        audioFilesPlayable();
        TemplateList list = templateList();
        tapTemplate(list, templateId);
        StandIn.waitFor("the template details beside the list", () -> detailsLoaded(list));
        return list;
    }

    /** Waits until the details fragment shows its rows and the first device's message (or audio) header. */
    public static TemplateDetailsActivity loaded(TemplateDetailsActivity details) {
        StandIn.waitFor("the template details", () -> detailsLoaded(details));
        return details;
    }

    /**
     * Whether the details fragment in the activity shows its rows, the selected message's header
     * and either the message or the audio player with its downloaded file.
     */
    public static boolean detailsLoaded(FragmentActivity activity) {
        ListView rows = activity.findViewById(R.id.item_list);
        TextView header = activity.findViewById(R.id.selected_device_header_counter);
        return rows != null && rows.getAdapter() != null && rows.getAdapter().getCount() == 3
                && header != null && header.getText().length() > 0
                && (activity.findViewById(R.id.item_detail).getVisibility() == View.VISIBLE
                        || activity.findViewById(R.id.seekBarMessage).getVisibility() == View.VISIBLE);
    }

    /**
     * Robolectric's MediaPlayer is the host's player: it plays what it is told a source holds. The
     * app hands it the downloaded file by descriptor, so every source is given the media info of
     * the stand-in's audio file (stubs/silence.mp3: 4 frames of 36 ms, ready at once).
     */
    public static void audioFilesPlayable() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AUDIO_DURATION_MS, 0));
    }

    /**
     * Runs the step while the stand-in cannot serve its audio file (stubs/silence.mp3 is moved away
     * for that time), so that each audio download fails as on a server error.
     */
    public static <T> T withoutTheStandInsAudio(Callable<T> step) throws Exception {
        Path audio = Paths.get("stubs", "silence.mp3");
        Path away = Paths.get("target", "silence.mp3.away");
        Files.move(audio, away, StandardCopyOption.REPLACE_EXISTING);
        try {
            return step.call();
        } finally {
            Files.move(away, audio, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Opens the details of template 1001 (phone) while the stand-in cannot serve its audio file,
     * and returns them once the download of the first device's audio has failed.
     */
    public static ActivityController<TemplateDetailsActivity> templateDetailsAfterAFailedAudioDownload() throws Exception {
        audioFilesPlayable();
        StandIn.ensureRunning();
        String before = StandIn.log();
        return withoutTheStandInsAudio(() -> {
            ActivityController<TemplateList> list = templateListController();
            tapTemplate(list.get(), "1001");
            ActivityController<TemplateDetailsActivity> details = Robolectric.buildActivity(TemplateDetailsActivity.class, nextStarted(list)).setup();
            waitForTheFailedAudioDownload(before);
            return details;
        });
    }

    /** Waits until the stand-in has refused the audio file and the screen has shut its download dialog. */
    public static void waitForTheFailedAudioDownload(String earlierLog) {
        StandIn.waitFor("the failed audio download", () -> HomeScreens.logSince(earlierLog).contains("GET /audio/streamfile.cfm?guid=a7e3-evac-en&type=mp3 404")
                && ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog instanceof ProgressDialog
                        && ((ProgressDialog) dialog).getMax() == 100 && dialog.isShowing()));
    }

    /** Duration of the stand-in's audio file, in milliseconds. */
    public static final int AUDIO_DURATION_MS = 144;

    /** The details fragment shown in the activity's item_detail_header. */
    public static TemplateDetailFragment fragment(FragmentActivity activity) {
        return (TemplateDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.item_detail_header);
    }

    /** Waits for the activity that the screen starts, then pauses and stops the screen, as Android does. */
    public static Intent nextStarted(ActivityController<? extends Activity> from) {
        ShadowActivity shadow = shadowOf(from.get());
        StandIn.waitFor("the next screen", () -> shadow.peekNextStartedActivity() != null);
        from.pause().stop();
        return shadow.getNextStartedActivity();
    }

    /**
     * Drags a finger down the layout, as a user pulls a list to refresh. Robolectric draws no
     * frames, so the spinner's animation never ends by itself: its end is given to the layout's
     * own animation listener, which then calls the refresh listener as on a device.
     */
    public static void pullToRefresh(SwipeRefreshLayout layout) {
        long time = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 600; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue("the pull did not start a refresh", layout.isRefreshing());
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
            listener.setAccessible(true);
            ((Animation.AnimationListener) listener.get(layout)).onAnimationEnd(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The stand-in's request log ({@link StandIn#log()}), for use inside waitFor conditions. */
    public static String requests() {
        try {
            return StandIn.log();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** How many requests the stand-in answered whose line starts with the given text. */
    public static long requests(String start) {
        return requests().lines().filter(line -> line.startsWith(start)).count();
    }

    /** The menu shown in the activity's action bar. */
    public static Menu actionBarMenu(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = find(activity.getWindow().getDecorView(), Toolbar.class);
        assertNotNull("no action bar", toolbar);
        return toolbar.getMenu();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void forgetEarlierReceivers() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
