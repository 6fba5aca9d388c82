package com.fenrelia.ermsmessenger;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.activity.ActiveCampaigns;
import com.fenrelia.ermsmessenger.activity.Home;
import com.lordenex.JsonDownloader;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: opens the active campaigns screen from Home's row (signed in through
 * TemplateScreens), works its list and reads the alerts and the stand-in's requests that sending
 * and cancelling give.
 */
public final class CampaignScreens {
    private CampaignScreens() {
    }

    /** Home of ACME/jdoe, after the app sent template 1002 unedited, so that there is a new campaign to stop. */
    public static ActivityController<Home> homeAfterASend() throws IOException {
        ActivityController<Home> home = TemplateScreens.home("ACME", "jdoe", "Passw0rd!");
        int sends = requests("POST /webservices/mobile/api/templates/1002/send/ 204").size();
        new JsonDownloader(home.get(), null, null).uploadTemplate("1002");
        StandIn.waitFor("the send", () -> requests("POST /webservices/mobile/api/templates/1002/send/ 204").size() > sends);
        return home;
    }

    /** Taps Home's "active campaigns" row and builds the screen it starts, with its list loaded. */
    public static ActivityController<ActiveCampaigns> activeCampaigns(ActivityController<Home> home) {
        ListView rows = home.get().findViewById(R.id.list);
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        ActivityController<ActiveCampaigns> campaigns = Robolectric.buildActivity(ActiveCampaigns.class, TemplateScreens.nextStarted(home)).setup();
        // the title is empty until the list arrives, which may be while the screen is set up
        TextView title = campaigns.get().findViewById(R.id.active_campaigns_listview_title);
        StandIn.waitFor("the active campaign list", () -> title.getText().length() > 0);
        return campaigns;
    }

    /** Waits until the title shows the count of a list that has arrived (again). */
    public static void waitForList(ActiveCampaigns screen) {
        TextView title = screen.findViewById(R.id.active_campaigns_listview_title);
        title.setText("");
        StandIn.waitFor("the active campaign list", () -> title.getText().length() > 0);
    }

    /** Pulls the list down as a user does and waits for it to arrive again. */
    public static void pullToRefresh(ActiveCampaigns screen) {
        TextView title = screen.findViewById(R.id.active_campaigns_listview_title);
        title.setText("");
        TemplateScreens.pullToRefresh(screen.findViewById(R.id.swipeRefreshLayout));
        StandIn.waitFor("the active campaign list again", () -> title.getText().length() > 0
                && !((SwipeRefreshLayout) screen.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
    }

    public static int count(ActiveCampaigns screen) {
        return ((RecyclerView) screen.findViewById(R.id.active_campaign_recycler_list)).getAdapter().getItemCount();
    }

    /** The row views of the campaign at the given position, scrolled to. */
    public static RecyclerView.ViewHolder row(ActiveCampaigns screen, int position) {
        RecyclerView list = screen.findViewById(R.id.active_campaign_recycler_list);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Waits for the alert with this message (AlertGenerator, tag "dialog") and returns its dialog. */
    public static AlertDialog alert(AppCompatActivity screen, String message) {
        StandIn.waitFor("the alert \"" + message + "\"", () -> dialog(screen) != null && dialog(screen).isShowing()
                && message.equals(shadowOf(dialog(screen)).getMessage().toString()));
        return dialog(screen);
    }

    private static AlertDialog dialog(AppCompatActivity screen) {
        DialogFragment alert = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog");
        return alert == null ? null : (AlertDialog) alert.getDialog();
    }

    /** The requests the stand-in answered so far whose log line starts so, one line each. */
    public static List<String> requests(String start) {
        try {
            return StandIn.log().lines().filter(line -> line.startsWith(start)).collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
