/*
 * Robolectric tests of the recipients list of template 1001: paging in pages of 500, pull to
 * refresh, and search by a chosen criterion. RecipientScreens opens the list, scrolls it and reads
 * its rows. Every request goes to the StandIn server, and the tests compare its log lines,
 * filtered by recipientRequests, with the exact count, paging and filter queries expected. Row
 * counts are awaited with StandIn.waitFor because pages arrive asynchronously.
 */
package com.fenrelia.ermsmessenger.activity;

import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.HomeScreens;
import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.RecipientScreens;
import com.fenrelia.ermsmessenger.StandIn;
import com.fenrelia.ermsmessenger.TemplateScreens;
import com.recycler_helper.RecyclerEndlessScrollListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecipientsTest {
    @Before
    public void forgetEarlierScreens() throws Exception {
        StandIn.ensureRunning();
        HomeScreens.forgetEarlierScreens();
    }

    @Test
    public void recipientsShowTheCountAndPageToTheEndAndPullToRefreshStartsOver() throws Exception {
        RecipientsList recipients = RecipientScreens.recipients("1001").get();

        // The title carries the total from the count request, 664, while the first page shows 499
        // rows.
        assertEquals("Recipients (664)", ((TextView) recipients.findViewById(R.id.recipients_listview_title)).getText().toString());
        List<String> shown = RecipientScreens.shownRecipients(recipients);
        assertEquals(499, shown.size());
        assertEquals(List.of("jdoe Jane Doe (Managers)", "mlee Mark Lee (Added individually)", "soneil Siobhan O'Neil (Contractors)",
                "crew001 Crew Member 001 (Field Crew)"), shown.subList(0, 4));
        // The name checked here is not among the rows of the first page.
        assertFalse(String.join(",", shown).contains("rgarcia"));

        RecipientScreens.scrollToEnd(recipients);
        // The second page, asked for with $skip=500, brings the rows to 663.
        StandIn.waitFor("the second page", () -> RecipientScreens.rows(recipients) == 663);
        assertEquals("ops40 Operator Shift 40 (Operations)", RecipientScreens.shownRecipients(recipients).get(662));
        // The snapshot comes before the last scroll, so the expected requests show that this
        // scroll asked for nothing and the refresh asked for the count and both pages afresh.
        String before = StandIn.log();
        RecipientScreens.scrollToEnd(recipients); // all are there: no further page is asked for

        RecipientScreens.scrollToTop(recipients);
        TemplateScreens.pullToRefresh(recipients.findViewById(R.id.swipeRefreshLayout));
        // Pull to refresh starts over at skip 0, giving the same 499 rows as the first load.
        StandIn.waitFor("the first page again", () -> RecipientScreens.rows(recipients) == 499);
        assertEquals(shown, RecipientScreens.shownRecipients(recipients));
        RecipientScreens.scrollToEnd(recipients);
        StandIn.waitFor("the second page again", () -> RecipientScreens.rows(recipients) == 663);
        assertEquals(List.of(PAGES + "/count/ 200", PAGES + "?$skip=0&$top=500 200", PAGES + "?$skip=500&$top=500 200"),
                recipientRequests(HomeScreens.logSince(before)));
    }

    @Test
    public void searchShowsJustTheMatchesOfEachSearchAndNoCriterionRestoresTheList() throws Exception {
        RecipientsList recipients = RecipientScreens.recipients("1001").get();
        List<String> all = RecipientScreens.shownRecipients(recipients);

        recipients.onOptionsItemSelected(TemplateScreens.actionBarMenu(recipients).findItem(R.id.action_search));
        Spinner criterion = recipients.findViewById(R.id.search_spinner);
        assertTrue(criterion.isShown());
        List<String> criteria = new ArrayList<>();
        // Collects the criterion labels in the order the spinner shows them.
        for (int i = 0; i < criterion.getAdapter().getCount(); i++) {
            criteria.add(criterion.getAdapter().getItem(i).toString());
        }
        assertEquals(List.of("No filter", "Company", "Group", "Name", "Last name", "Employee ID"), criteria);
        // Index 4 is Last name in that list.
        criterion.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        EditText text = recipients.findViewById(R.id.searchText);
        assertTrue(text.isShown());
        assertEquals("Search by last name", text.getHint().toString());
        String before = StandIn.log();
        RecipientScreens.search(recipients, "");
        // An empty search sends nothing, so the progress dialog, read by reflection, is not
        // showing.
        assertFalse(ReflectionHelpers.<ProgressDialog>getField(recipients, "mDownloadDataProgressDialog").isShowing());

        RecipientScreens.search(recipients, "member 00");
        // Last names beginning with "member 00" give nine rows.
        StandIn.waitFor("the matches", () -> RecipientScreens.rows(recipients) == 9);
        assertEquals("crew001 Crew Member 001 (Field Crew)", RecipientScreens.shownRecipients(recipients).get(0));
        RecipientScreens.search(recipients, "O'N");
        StandIn.waitFor("the new matches", () -> RecipientScreens.rows(recipients) != 9);
        assertEquals(List.of("soneil Siobhan O'Neil (Contractors)"), RecipientScreens.shownRecipients(recipients));
        // The search text is lower-cased and sent in a startswith filter; the space becomes + and
        // the quote is doubled and encoded, so O'N becomes o%27%27n. Only first-page requests,
        // those with $skip=0, are compared.
        assertEquals(List.of(PAGES + "?$filter=startswith(tolower(LastName),'member+00')&$skip=0&$top=500 200",
                PAGES + "?$filter=startswith(tolower(LastName),'o%27%27n')&$skip=0&$top=500 200"),
                recipientRequests(HomeScreens.logSince(before)).stream().filter(line -> line.contains("$skip=0&")).collect(Collectors.toList()));

        // Index 5 is Employee ID; the text O'N still in the box is now matched against user ids,
        // which gives no rows.
        criterion.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Search by Employee ID", text.getHint().toString());
        StandIn.waitFor("no user id starting with O'N", () -> RecipientScreens.rows(recipients) == 0 && StandIn.allAnswered());
        RecipientScreens.search(recipients, "crew");
        // the list keeps its last row in view, so the second page may follow at once
        StandIn.waitFor("the first page of matches", () -> RecipientScreens.rows(recipients) >= 500);
        RecipientScreens.scrollToEnd(recipients);
        // The crew search has 620 matches, so two pages are needed.
        StandIn.waitFor("the second page of matches", () -> RecipientScreens.rows(recipients) == 620);
        assertEquals("crew620 Crew Member 620 (Field Crew)", RecipientScreens.shownRecipients(recipients).get(619));
        assertTrue(StandIn.log().contains(PAGES + "?$filter=startswith(tolower(UserId),'crew')&$skip=500&$top=500 200"));

        // No filter hides the search text and restores the full list, whose first rows match those
        // shown before searching.
        criterion.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(text.isShown());
        assertEquals(all, RecipientScreens.shownRecipients(recipients).subList(0, all.size()));
    }

    @Test
    public void searchAsksNoMoreAfterItsEmptyPage() throws Exception {
        RecipientsList recipients = RecipientScreens.recipients("1001").get();
        recipients.onOptionsItemSelected(TemplateScreens.actionBarMenu(recipients).findItem(R.id.action_search));
        ((Spinner) recipients.findViewById(R.id.search_spinner)).setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        String before = StandIn.log();
        RecipientScreens.search(recipients, "crew0");
        // Only 99 user ids start with crew0, fewer than one page.
        StandIn.waitFor("the matches", () -> RecipientScreens.rows(recipients) == 99);
        RecipientScreens.scrollToEnd(recipients);
        // The scroll still asks for $skip=500, which comes back empty; the test waits until it is
        // answered.
        StandIn.waitFor("the empty page", () -> HomeScreens.logSince(before).contains("$skip=500") && StandIn.allAnswered());

        // the list's paging asks for the next page again, as it does when scrolled near its end
        RecyclerEndlessScrollListener paging = ReflectionHelpers.getField(recipients.findViewById(R.id.hotline_listView), "mOnScrollListener");
        // The two expected requests below show that this call asked for nothing after the empty
        // page.
        paging.onLoadMore(3, RecipientScreens.rows(recipients));
        StandIn.waitFor("the answers", StandIn::allAnswered);

        assertEquals(List.of(PAGES + "?$filter=startswith(tolower(UserId),'crew0')&$skip=0&$top=500 200",
                PAGES + "?$filter=startswith(tolower(UserId),'crew0')&$skip=500&$top=500 200"), recipientRequests(HomeScreens.logSince(before)));
    }

    /**
     * Path prefix shared by the count and page requests of template 1001.
     */
    private static final String PAGES = "GET /webservices/mobile/api/templates/1001/recipients";

    private static List<String> recipientRequests(String log) {
        // Keeps only the recipient request lines of the log, in their order.
        return log.lines().filter(line -> line.startsWith(PAGES)).collect(Collectors.toList());
    }
}
