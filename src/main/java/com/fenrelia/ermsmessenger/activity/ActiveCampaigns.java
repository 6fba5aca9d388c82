/*
 * Shows a list of campaigns in a RecyclerView and keeps it current through local broadcasts.
 * onCreate builds the views, shows a progress dialog and asks JsonDownloader for organization info
 * tagged with a trigger name. mMessageReceiver listens only between onResume and onPause. When the
 * trigger matches and sending is allowed, it asks for the campaigns. When the campaign JSON
 * arrives, it parses it into four parallel lists, builds row items and refreshes the adapter. A
 * cancel request asks for confirmation and keeps the campaign id in preferences. The cancel result
 * shows a toast and starts the download chain again.
 */
package com.fenrelia.ermsmessenger.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.zensarex.ActiveCampaignsCustomAdapter;
import com.zensarex.ActiveCampaignsRecyclerCustomizedItem;
import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.utility.AlertGenerator;
import com.fenrelia.ermsmessenger.utility.Common;
import com.fenrelia.ermsmessenger.utility.TimberDebugger;
import com.lordenex.JsonDownloader;
import com.recycler_helper.RecyclerViewDecorationDivider;
import com.recycler_helper.RecyclerViewSmoothScroller;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

public class ActiveCampaigns extends AppCompatActivity {

    /**
     * Every download in this class goes through this one instance, which is created after
     * fetchAllViewsAndValues so it gets the progress dialog that is already showing.
     */
    private JsonDownloader jsonDownloader;
    private ProgressDialog mDownloadDataProgressDialog;

    /**
     * mCampaignIdList, mMessageList, mSenderList and mSentDateList are parallel lists: index i in
     * each describes the same campaign, and they are cleared and filled together.
     */
    private ArrayList<String> mCampaignIdList;
    private ArrayList<String> mMessageList;
    private ArrayList<String> mSenderList;
    private ArrayList<String> mSentDateList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ActiveCampaignsCustomAdapter mAdapter;
    /**
     * This is the same list object given to the adapter, so it is only changed in place with clear
     * and addAll; assigning a new list would cut the adapter off from later data.
     */
    private ArrayList<ActiveCampaignsRecyclerCustomizedItem> originalArrayList;
    private ActionBar mActionBar;
    private TextView mActionBarTitle;
    /**
     * Besides display values, this holds the campaign id between a cancel request and its result.
     */
    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_active_campaign_recyclerview);

        // Plants the debug tree only when none exists, so creating the activity again does not
        // duplicate log output.
        if (Timber.treeCount() == 0) Timber.plant(new TimberDebugger());

        // On a new instance these fields are always null, so all four lists are created here
        // before any broadcast can fill them.
        if (mCampaignIdList == null) {
            mCampaignIdList = new ArrayList<>();
        }

        if (mMessageList == null) {
            mMessageList = new ArrayList<>();
        }

        if (mSenderList == null) {
            mSenderList = new ArrayList<>();
        }

        if (mSentDateList == null) {
            mSentDateList = new ArrayList<>();
        }

        // Must run before the JsonDownloader constructor, because it creates
        // mDownloadDataProgressDialog; otherwise the downloader would receive null.
        fetchAllViewsAndValues();

        generateListView(); //Generates the listview

        this.jsonDownloader = new JsonDownloader(ActiveCampaigns.this,
                null, mDownloadDataProgressDialog);

        // The trigger name passed here is the value the receiver compares against
        // who_is_the_trigger before it moves on to downloading campaigns.
        this.jsonDownloader.
                downloadOrganizationInfo("com.fenrelia.ermsmessenger.other_triggered_home_activity");

    }

    @Override
    protected void onPause() {
        super.onPause();

        // The dialog is created in onCreate, so it is non-null here; dismissing it avoids leaving
        // it attached while the activity is in the background.
        mDownloadDataProgressDialog.dismiss();

        // The receiver is active only while the activity is resumed, so broadcasts sent while it
        // is paused are not handled.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mMessageReceiver);

    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter(
                "com.fenrelia.ermsmessenger.basic_intent");

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mMessageReceiver, intentFilter);
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the Up button; both go through goToHomeActivity.
        goToHomeActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean selected;

        switch (item.getItemId()) {

            case android.R.id.home:
                goToHomeActivity();
                selected = true;
                break;

            default:
                selected = super.onOptionsItemSelected(item);
        }

        return selected;
    }

    /**
     * Fetches the individual views by their Id's and passes default values.
     */
    private void fetchAllViewsAndValues() {

        // This is the same preference file name TemplateRecyclerCustomAdapter opens, so both read
        // and write the same store.
        mPreferences = getSharedPreferences("com.fenrelia.ermsmobile.pref", MODE_PRIVATE);

        mActionBarTitle = findViewById(R.id.active_campaigns_listview_title);

        mActionBar = getSupportActionBar();

        if (mActionBar != null) {

            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setCustomView(R.layout.actionbar_active_campaigns);
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_CUSTOM);

            mActionBar.show();

        }

        // The dialog is shown before any download starts. The receiver hides it when the campaign
        // JSON arrives or when viewing is refused.
        mDownloadDataProgressDialog = new ProgressDialog(this);

        if (mDownloadDataProgressDialog.getWindow() != null) {
            mDownloadDataProgressDialog.getWindow()
                    .setGravity(Gravity.CENTER);
        }

        mDownloadDataProgressDialog.setMessage(getString(R.string.checking));

        mDownloadDataProgressDialog.show();

        // If no short service name is stored, the header shows an empty string.
        String shortServiceName = mPreferences.getString("com.fenrelia.ermsmessenger.short_service_name", "");

        TextView customerName = findViewById(R.id.customer_name);

        if (customerName != null) {
            customerName.setText(shortServiceName);
        }

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        // Pull-to-refresh repeats the whole chain from organization info onward. The spinner is
        // cleared only when the campaign JSON broadcast arrives.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                jsonDownloader.downloadOrganizationInfo("com.fenrelia.ermsmessenger.other_triggered_home_activity");

                if(mSwipeRefreshLayout != null){

                    mSwipeRefreshLayout.setRefreshing(true);
                }

            }

        });

        mSwipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    /**
     * Sets up the RecyclerView that visually represents the active campaigns.
     */
    private void generateListView() {

        // The list starts empty, so the screen shows no rows until the campaign JSON is parsed.
        originalArrayList = new ArrayList<>();

        mAdapter = new ActiveCampaignsCustomAdapter(ActiveCampaigns.this, originalArrayList);

        RecyclerView recyclerView = findViewById(R.id.active_campaign_recycler_list);

        recyclerView.setLayoutManager(new RecyclerViewSmoothScroller(ActiveCampaigns.this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(
                new RecyclerViewDecorationDivider(ActiveCampaigns.this,
                        LinearLayoutManager.VERTICAL));

        recyclerView.setHasFixedSize(true);
        recyclerView.setClickable(true);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Uses the campaign id list's size as the item count, so the other three lists must be at
     * least as long. Item i takes the sent date, sender, message and id in that constructor order.
     */
    private ArrayList<ActiveCampaignsRecyclerCustomizedItem> generateData() {
        // Build one list item per downloaded campaign
        ArrayList<ActiveCampaignsRecyclerCustomizedItem> items = new ArrayList<>();

        for (int i = 0; i < mCampaignIdList.size(); i++) {

            items.add(
                    new ActiveCampaignsRecyclerCustomizedItem(
                            mSentDateList.get(i),
                            mSenderList.get(i),
                            mMessageList.get(i),
                            mCampaignIdList.get(i)
                    ));

        }

        return items;
    }

    /**
     * Parses a "yyyy-MM-dd'T'HH:mm:ss" timestamp as UTC and formats it as a LONG date in the
     * default locale and time zone. Returns null if the start of the string does not match.
     * Trailing text, such as fractional seconds, is ignored by parse(String).
     */
    private String getDate(String time) {

        String convertedDate = null;

        SimpleDateFormat inFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        // The input is read as UTC, but outFormat uses the device time zone, so the day shown can
        // differ from the UTC day near midnight.
        inFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {

            Date date = inFormat.parse(time);

            DateFormat outFormat = DateFormat
                    .getDateInstance(DateFormat.LONG);
            convertedDate = outFormat.format(date);

        } catch (ParseException parseException) {
            Timber.e("Date Parse Exception");
        }
        return convertedDate;
    }

    /**
     * @param time UTC timestamp
     * @return the formatted time of day, or null if it cannot be parsed.
     */
    private String getTime(String time) {

        String convertedTime = null;

        SimpleDateFormat inFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

        inFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {

            Date date = inFormat.parse(time);

            // The SHORT time style shows hours and minutes in the device time zone and drops the
            // seconds.
            DateFormat outFormat = DateFormat
                    .getTimeInstance(DateFormat.SHORT);

            convertedTime = outFormat.format(date);

        } catch (ParseException parseException) {
            Timber.e("Time Parse Exception");
        }

        return convertedTime;
    }

    /**
     * Receives the local broadcasts sent to this activity.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The extras are checked by several independent if blocks, so one broadcast carrying
            // several keys can trigger more than one of the flows below.
            final Bundle bundle = intent.getExtras();

            if (bundle != null) {

                // Both keys must be present for this to count as the answer to an organization
                // info request.
                if (bundle.containsKey("com.fenrelia.ermsmessenger.can_send_message") &&
                        bundle.containsKey("com.fenrelia.ermsmessenger.who_is_the_trigger")) {

                    boolean canSendMessages = bundle.getBoolean("com.fenrelia.ermsmessenger.can_send_message");
                    String broadcasterName = bundle.getString("com.fenrelia.ermsmessenger.who_is_the_trigger");

                    if(broadcasterName != null) {

                        // Answers raised under any other trigger name are ignored here.
                        if (broadcasterName.equals("com.fenrelia.ermsmessenger.other_triggered_home_activity")) {

                            if (canSendMessages) {

                                // Moves on to fetching the campaigns. The list itself is filled
                                // when a broadcast with the campaign JSON key arrives.
                                jsonDownloader.downloadActiveCampaigns();

                            } else {

                                // Uses hide rather than dismiss, so the same dialog object can be
                                // shown again on a later refresh.
                                mDownloadDataProgressDialog.hide();

                                Intent goToHomeActivity = new Intent(ActiveCampaigns.this, Home.class);

               showFragmentAlert(
                                                Common.KEY_SENDER_IS_VALIDATION_FAILED,
                                                getResources().getString(R.string.campaign_view_not_allowed),
                                                null,
                                        getString(R.string.action_close),
                                        null,
                                        goToHomeActivity,
                                        "");
                            }
                        }
                    }
                }

                //Campaign Cancel request flow
                if(bundle.containsKey("com.fenrelia.ermsmessenger.campaign_cancel_value")){

                    // The cancel-result broadcast carries only a boolean, so the id is stored here
                    // and read back for the result toast.
                    String campaignId = bundle.getString("com.fenrelia.ermsmessenger.campaign_cancel_value");

                    mPreferences.edit().putString("com.fenrelia.ermsmessenger.campaign_id", campaignId).apply();

                    // The header uses the message at the row index sent in the broadcast. getInt
                    // returns 0 when that key is missing, so row 0's message is used, and an index
                    // past the end of mMessageList throws.
                    showFragmentAlert(
                            Common.KEY_SENDER_IS_CANCEL_CAMPAIGN_OPTION,
                            String.format(getString(R.string.stop_campaign_header),
                                    bundle.getString("com.fenrelia.ermsmessenger.campaign_cancel_value"),
                                    mMessageList.get(bundle.getInt("com.fenrelia.ermsmessenger.selected_device_current_row"))),
                            getResources().getString(R.string.action_yes),
                            getResources().getString(R.string.action_cancel),
                            null,
                            intent,
                            campaignId);
                }

                //Campaign Cancel success/failure depending on response from server
                if(bundle.containsKey("com.fenrelia.ermsmessenger.campaign_cancel_started")){

                    CharSequence toastText;

                    // True means the cancellation started; either way the stored campaign id is
                    // put into the toast text.
                    if(bundle.getBoolean("com.fenrelia.ermsmessenger.campaign_cancel_started")){

                        toastText = String.format(getString(R.string.campaign_cancelled_success_header), mPreferences.getString("com.fenrelia.ermsmessenger.campaign_id", ""));

                    }else{

                        toastText = String.format(getString(R.string.campaign_cancelled_failure_header), mPreferences.getString("com.fenrelia.ermsmessenger.campaign_id", ""));

                    }

                    Toast toast = Toast.makeText(ActiveCampaigns.this, toastText, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    // Reloads from organization info onward so the list reflects the cancellation.
                    jsonDownloader.downloadOrganizationInfo("com.fenrelia.ermsmessenger.other_triggered_home_activity");

                }

                if(bundle.containsKey("com.fenrelia.ermsmessenger.acknowledge_campaign_cancel_json")){

                    // Both progress indicators are stopped before parsing, so they end even if the
                    // JSON is malformed.
                    mDownloadDataProgressDialog.hide();

                    if(mSwipeRefreshLayout != null){

                        mSwipeRefreshLayout.setRefreshing(false);

                    }

                    try {

                        JSONArray jsonArray = new JSONArray(bundle.getString
                                ("com.fenrelia.ermsmessenger.acknowledge_campaign_cancel_json"));

                        // Clearing first keeps repeated refreshes from appending duplicate rows.
                        mCampaignIdList.clear();
                        mMessageList.clear();
                        mSenderList.clear();
                        mSentDateList.clear();
                        originalArrayList.clear();

                        for (int outerCount = 0; outerCount < jsonArray.length(); outerCount++) {

                            mCampaignIdList.add(
                                    jsonArray.getJSONObject(outerCount).getString(
                                            "CampaignId"));

                            mMessageList.add(
                                    jsonArray.getJSONObject(outerCount).getString(
                                            "Message"));

                            String sentDate = jsonArray.getJSONObject(
                                    outerCount).getString("SentDate");

                            // The sent date is shown as "long date, short time". If parsing fails,
                            // each part concatenates as the text null.
                            mSentDateList.add(getDate(sentDate) + ", " +
                                    getTime(sentDate));

                            mSenderList.add(jsonArray.getJSONObject(
                                    outerCount).getString("Sender"));

                        }

                        // Adds into the list instance the adapter holds, so notifyDataSetChanged
                        // picks up the new rows.
                        originalArrayList.addAll(generateData()); //generates the items from the parsed lists

                        mAdapter.notifyDataSetChanged();

                        if (mActionBar != null) {

                            // Looks the title view up again if it was not found in
                            // fetchAllViewsAndValues.
                            if (mActionBarTitle == null) {
                                mActionBarTitle = findViewById(R.id.active_campaigns_listview_title);
                            }

                            // The header is formatted with the row count; for example, three
                            // campaigns pass 3 into view_active_campaign_text_header.
                            mActionBarTitle.setText(String.format(getString(R.string.view_active_campaign_text_header),
                                    originalArrayList.size()));

                        }

                    } catch (JSONException jsonException) {

                        // On a malformed response the lists may be partly filled and
                        // originalArrayList stays empty; the adapter is told, so the list shows
                        // no rows.
                        Timber.e("Json Exception");
                        mAdapter.notifyDataSetChanged();

                    }
                }
            }
        }

    };

    private void goToHomeActivity() {

        // Stops the downloader's pending work before leaving, so nothing continues for this
        // screen.
        jsonDownloader.cancelJsonAction();

        Intent goToHomeActivity = new Intent(ActiveCampaigns.this, Home.class);
        // With CLEAR_TOP and SINGLE_TOP, if Home is already in the task, the activities above it,
        // including this one, are finished and the existing Home receives the intent instead of a
        // new instance being created.
        goToHomeActivity.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(goToHomeActivity);
    }

    /**
     * Shows an alert dialog, replacing any previously shown one.
     */
    private void showFragmentAlert(int fragmentCreator, String responseAlert,
                                   String responseProceed, String responseCancel, String responseIgnore,
                                   Intent callerIntent, String campaignId) {

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Alerts always use the tag "dialog", which is how an earlier one is found.
        Fragment previousFragment =
                fragmentManager.findFragmentByTag("dialog");

        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();

        if (previousFragment != null) {
            fragmentTransaction.remove(previousFragment);
        }

        AlertGenerator alertFragment;

        alertFragment = AlertGenerator
                .newInstance(fragmentCreator, responseAlert,
                        responseProceed, responseCancel, responseIgnore,
                        callerIntent, campaignId, ActiveCampaigns.this);

        // show(transaction, tag) commits the transaction, so removing the old alert and adding the
        // new one happen together.
        alertFragment.show(fragmentTransaction, "dialog");

    }
}
