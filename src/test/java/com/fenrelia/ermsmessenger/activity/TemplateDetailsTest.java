/*
 * Robolectric tests of the phone template details screen, each opened by
 * TemplateScreens.templateDetails with a template id and checked through its views, the request
 * log and Robolectric shadows. A text template, 1002, must show its message, a character count and
 * rows that each start another activity. An audio template, 1001, must download its file under a
 * progress dialog, store it, and drive the shared media player from the play, pause and stop
 * buttons and the seek bar. A failed audio download must be fetched again when its language is
 * chosen again.
 */
package com.fenrelia.ermsmessenger.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.HomeScreens;
import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.StandIn;
import com.fenrelia.ermsmessenger.TemplateScreens;
import com.fenrelia.ermsmessenger.utility.AudioManagerErms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TemplateDetailsTest {
    @Test
    public void phoneShowsTheFirstDeviceAndOpensEachRow() throws Exception {
        TemplateDetailsActivity details = TemplateScreens.templateDetails("1002");

        assertNotNull(TemplateScreens.fragment(details));
        assertEquals("Template 1002", ((TextView) details.findViewById(R.id.mailbox_listview_title)).getText().toString());
        assertEquals("Device: SMS", ((TextView) details.findViewById(R.id.selected_device_header)).getText().toString());
        assertEquals("Offices are closed today because of the storm.",
                ((EditText) details.findViewById(R.id.item_detail)).getText().toString());
        // The counter shows the length of the message text: "Offices are closed today because of
        // the storm." is 46 characters long.
        assertEquals("46 characters", ((TextView) details.findViewById(R.id.selected_device_header_counter)).getText().toString());
        // For the audio template below this same spinner lists two languages and is enabled; for
        // 1002 it is expected disabled.
        assertFalse(details.findViewById(R.id.search_spinner).isEnabled());

        // The expected lines have the shape StandInServer.handle logs: method, raw path with any
        // query, then status.
        String log = StandIn.log();
        assertTrue(log.contains("GET /webservices/mobile/api/myprofile/ 200"));
        assertTrue(log.contains("GET /webservices/mobile/api/templates/1002/messages/ 200"));
        assertTrue(log.contains("GET /webservices/mobile/api/templates/1002/ 200"));

        ListView rows = details.findViewById(R.id.item_list);
        List<String> opened = new ArrayList<>();
        // getNextStartedActivity removes the intent it returns, so each pass sees only the
        // activity its own click started. The label is read from a freshly made row view for the
        // same position.
        for (int i = 0; i < 3; i++) {
            rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            Intent next = shadowOf(details).getNextStartedActivity();
            opened.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.template_detail_list_view_data)).getText()
                    + " " + next.getComponent().getShortClassName());
        }
        // Short class names are relative to the app package, hence the leading dot.
        assertEquals(List.of("Devices .activity.DeviceList", "Recipients .activity.RecipientsList",
                "Advanced options .activity.AdvancedOptions"), opened);
    }

    @Test
    public void audioMessageIsDownloadedStoredAndPlayed() throws Exception {
        TemplateDetailsActivity details = TemplateScreens.templateDetails("1001");

        Spinner languages = details.findViewById(R.id.search_spinner);
        assertTrue(languages.isEnabled());
        assertEquals(2, languages.getCount());
        // For an audio message the counter shows "Audio message" in place of a character count.
        assertEquals("Audio message", ((TextView) details.findViewById(R.id.selected_device_header_counter)).getText().toString());
        assertTrue(StandIn.log().contains("GET /audio/streamfile.cfm?guid=a7e3-evac-en&type=mp3 200"));
        // Several progress dialogs may have been shown; the one with a maximum of 100 is taken as
        // the download's. It must have reached 100 and been dismissed.
        ProgressDialog download = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog instanceof ProgressDialog && ((ProgressDialog) dialog).getMax() == 100)
                .findFirst().orElseThrow();
        assertEquals(100, download.getProgress());
        assertFalse(download.isShowing());
        // The download is saved in the app's files directory under a name that begins with the
        // template id and language code. Its bytes must equal stubs/silence.mp3, a path resolved
        // against the directory the tests run in.
        File stored = new File(details.getFilesDir(), "1001_en-US_Phone_Voice_erms_messenger_audio.mp3");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs", "silence.mp3")), Files.readAllBytes(stored.toPath()));

        MediaPlayer player = AudioManagerErms.getInstance().getMediaPlayer();
        SeekBar seekBar = details.findViewById(R.id.seekBarMessage);
        // The seek bar counts milliseconds: its maximum is the audio length, and after 100 ms of
        // main looper time its progress is expected to be 100.
        assertEquals(TemplateScreens.AUDIO_DURATION_MS, seekBar.getMax());
        details.findViewById(R.id.playButton).performClick();
        // idleFor moves Robolectric's main looper clock forward 100 ms and runs the tasks that
        // fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(player.isPlaying());
        assertEquals(100, seekBar.getProgress());

        details.findViewById(R.id.pauseButton).performClick();
        assertFalse(player.isPlaying());
        // Pause keeps the position where playback stopped, 100, rather than resetting it.
        assertEquals(100, player.getCurrentPosition());

        SeekBar.OnSeekBarChangeListener thumb = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Releasing the thumb at 40 is expected to seek the paused player there and resume
        // playback. The idle call runs what the release posted to the main looper.
        thumb.onStartTrackingTouch(seekBar);
        seekBar.setProgress(40);
        thumb.onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals(40, player.getCurrentPosition());

        // Stop, unlike pause, returns the position to 0.
        details.findViewById(R.id.stopButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void anAudioMessageThatFailedToDownloadIsFetchedAgainByItsId() throws Exception {
        // The screen comes up after the English audio download failed. The log snapshot lets
        // logSince look only at requests made after this point, so the earlier attempt can't
        // satisfy the wait.
        TemplateDetailsActivity details = TemplateScreens.templateDetailsAfterAFailedAudioDownload().get();
        String before = StandIn.log();

        Spinner languages = details.findViewById(R.id.search_spinner);
        // Switching to the second language and back is expected to fetch the English audio again
        // by its guid. Each idle lets the selection callback, which Spinner posts to the main
        // looper, run before the next change.
        languages.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        languages.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        StandIn.waitFor("the English audio again", () -> HomeScreens.logSince(before).contains("GET /audio/streamfile.cfm?guid=a7e3-evac-en&type=mp3 200"));
    }
}
