/*
 * Robolectric tests of the ActiveCampaigns screen. They cover the campaign rows with a local send
 * time, pull-to-refresh loading again, stopping a campaign through a row's confirm dialog, and a
 * broadcast campaign list with an incomplete entry showing no rows. Screens come from the
 * CampaignScreens and TemplateScreens helpers. Server traffic is checked by matching lines of the
 * form "METHOD path status" in StandIn's log or CampaignScreens.requests. Each test reads the row
 * count before acting and compares it afterwards, so the tests do not depend on how many campaigns
 * the data starts with.
 */
package com.fenrelia.ermsmessenger.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.CampaignScreens;
import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.StandIn;
import com.fenrelia.ermsmessenger.TemplateScreens;
import com.lordenex.JsonDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActiveCampaignsTest {
    /**
     * Prefix of the logged delete request; tests append the campaign id, "/ " and the HTTP status,
     * giving for example "…/activecampaigns/9002/ 204" on success or "… 404" for an unknown
     * campaign.
     */
    private static final String DELETE = "DELETE /webservices/mobile/api/activecampaigns/";

    @Test
    public void homeRowListsTheCampaignsInLocalTimeAndPullToRefreshLoadsThemAgain() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is set to a fixed zone so the date cell formats the same on any
        // machine; the expected date pattern below assumes it, and the finally block restores the
        // old default so later tests in the same JVM keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"));
        try {
            ActiveCampaigns screen = CampaignScreens.activeCampaigns(TemplateScreens.home("ACME", "jdoe", "Passw0rd!")).get();

            int count = CampaignScreens.count(screen);
            assertEquals("Active campaigns (" + count + ")", ((TextView) screen.findViewById(R.id.active_campaigns_listview_title)).getText().toString());
            RecyclerView.ViewHolder row = CampaignScreens.row(screen, 1);
            assertEquals("Power outage drill at 3 pm today.", text(row, R.id.campaign_message));
            assertEquals("Mark Lee", text(row, R.id.campaign_sender));
            assertEquals("9002", text(row, R.id.campaign_id));
            // The '.' in the regular expression matches any single character between the minutes
            // and "PM", so the check holds whatever space character the formatter puts there; the
            // actual text is the failure message.
            assertTrue(text(row, R.id.campaign_date), text(row, R.id.campaign_date).matches("May 3, 2024, 9:05.PM"));

            // Comparing GET counts before and after the gesture shows a new load was made,
            // whatever number of loads the screen made while opening.
            int loads = CampaignScreens.requests("GET /webservices/mobile/api/activecampaigns/").size();
            CampaignScreens.pullToRefresh(screen);
            assertTrue(CampaignScreens.requests("GET /webservices/mobile/api/activecampaigns/").size() > loads);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void cancellingACampaignDeletesItAndLoadsTheListWithoutIt() throws Exception {
        ActiveCampaigns screen = CampaignScreens.activeCampaigns(CampaignScreens.homeAfterASend()).get();
        int count = CampaignScreens.count(screen);
        // The last row is stopped; its id, read from the row, builds the expected DELETE line,
        // toast and dialog text.
        RecyclerView.ViewHolder row = CampaignScreens.row(screen, count - 1);
        String id = text(row, R.id.campaign_id);

        stopAndSayYes(screen, row, id);

        assertTrue(StandIn.log().contains(DELETE + id + "/ 204"));
        assertEquals("Campaign " + id + " was stopped.", ShadowToast.getTextOfLatestToast());
        // The list is loaded again after the delete, so one fewer row shows the campaign is gone
        // from the server's list.
        assertEquals(count - 1, CampaignScreens.count(screen));
    }

    @Test
    public void cancellingACampaignTheServerNoLongerKnowsShowsTheFailure() throws Exception {
        ActivityController<ActiveCampaigns> controller = CampaignScreens.activeCampaigns(CampaignScreens.homeAfterASend());
        ActiveCampaigns screen = controller.get();
        int count = CampaignScreens.count(screen);
        RecyclerView.ViewHolder row = CampaignScreens.row(screen, count - 1);
        String id = text(row, R.id.campaign_id);
        // The campaign ends elsewhere while the list still shows it.
        controller.pause();
        new JsonDownloader(screen, null, null).uploadCampaignToBeStopped(id);
        // Waiting for the 204 line ensures this first delete has finished before the row is
        // tapped, so the tap's own DELETE is the one that meets an unknown id and gets 404.
        StandIn.waitFor("the campaign to end elsewhere", () -> !CampaignScreens.requests(DELETE + id + "/ 204").isEmpty());
        controller.resume();

        stopAndSayYes(screen, row, id);

        assertTrue(StandIn.log().contains(DELETE + id + "/ 404"));
        assertEquals("Campaign " + id + " could not be stopped.", ShadowToast.getTextOfLatestToast());
        // Even after the failed stop the list is loaded again and no longer holds the campaign, so
        // the count still drops by one.
        assertEquals(count - 1, CampaignScreens.count(screen));
    }

    @Test
    public void aCampaignListMissingAFieldShowsNoRows() throws Exception {
        ActiveCampaigns screen = CampaignScreens.activeCampaigns(TemplateScreens.home("ACME", "jdoe", "Passw0rd!")).get();
        RecyclerView list = screen.findViewById(R.id.active_campaign_recycler_list);
        // Fetching row 1 shows the list held at least two rows before the broadcast, so the zero
        // child count afterwards comes from the broadcast.
        CampaignScreens.row(screen, 1);

        // The list goes straight to the screen's local receiver as if a load had answered; the
        // second entry has only an id, and the screen is expected to show no rows at all rather
        // than just the complete first one.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("com.fenrelia.ermsmessenger.basic_intent")
                .putExtra("com.fenrelia.ermsmessenger.acknowledge_campaign_cancel_json", "[{\"CampaignId\":\"9001\","
                        + "\"Message\":\"Water main break on Elm St.\",\"SentDate\":\"2024-05-02T14:30:00\",\"Sender\":\"Jane Doe\"},"
                        + "{\"CampaignId\":\"9002\"}]"));
        // the next frames, before the user can tap a row
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // getChildCount counts row views laid out in the RecyclerView, so zero means nothing is
        // drawn.
        assertEquals(0, list.getChildCount());
    }

    /** Taps the row's stop button, answers Yes, and waits for the list to load again. */
    private static void stopAndSayYes(ActiveCampaigns screen, RecyclerView.ViewHolder row, String id) {
        row.itemView.findViewById(R.id.imageView).performClick();
        // The dialog is found by its exact text, "Stop campaign", the id, a question mark, a blank
        // line and the row's message, so any change in wording makes this lookup fail.
        CampaignScreens.alert(screen, "Stop campaign " + id + "?\n\n" + text(row, R.id.campaign_message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CampaignScreens.waitForList(screen);
    }

    /**
     * Fails with a NullPointerException if the id is absent from the row and with a
     * ClassCastException if that view is not a TextView.
     */
    private static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }
}
