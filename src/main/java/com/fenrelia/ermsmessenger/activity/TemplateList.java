/*
 * Shows the message templates the user may send, as a filterable RecyclerView list, and opens the
 * chosen one either in a detail fragment beside the list (two-pane layouts) or in a separate
 * details activity. onCreate builds the views, shows a progress dialog and starts an
 * organization-info download tagged with the list's trigger string. Everything that arrives
 * afterwards comes through one local broadcast receiver, registered only between onResume and
 * onPause: a permission result, template JSON, send progress and a template description. Template
 * JSON is parsed into three parallel lists, turned into items and copied into originalArrayList
 * and searchResultsArrayList, and the stored row is restored. The selection is kept in shared
 * preferences so that reloads and rotations return to it.
 */
package com.fenrelia.ermsmessenger.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.zensarex.TemplateRecyclerCustomAdapter;
import com.zensarex.TemplateRecyclerCustomizedItem;
import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.utility.AlertGenerator;
import com.fenrelia.ermsmessenger.utility.Common;
import com.fenrelia.ermsmessenger.utility.HideKeyboard;
import com.fenrelia.ermsmessenger.utility.ResetAndRestoreSettings;
import com.fenrelia.ermsmessenger.utility.TimberDebugger;
import com.lordenex.JsonDownloader;
import com.lordenex.JsonParserVolley;
import com.recycler_helper.RecyclerViewDecorationDivider;
import com.recycler_helper.RecyclerViewItemClick;
import com.recycler_helper.RecyclerViewSmoothScroller;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

public class TemplateList extends AppCompatActivity {
    /**
     * Created in onCreate around the progress dialog; starts the organization-info and template
     * downloads, and goToHomeActivity cancels its work.
     */
    private JsonDownloader jsonDownloader;
    private EditText mSearchText;
    private SharedPreferences mPreferences;
    /**
     * Assigned only when Send is tapped in two-pane mode, from the id that the item click stored;
     * the description alert receives it.
     */
    private String mTemplateId;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressDialog mDownloadDataProgressDialog;
    /**
     * The three lists are parallel: index i of each describes the same template. Only the receiver
     * fills them, always together, and generateData depends on their sizes matching.
     */
    private ArrayList<String> mTemplateNameList;
    private ArrayList<String> mTemplateDescriptionList;
    private ArrayList<String> mTemplateIdList;
    /**
     * The adapter is built on this exact list object, so it is only changed in place (clear, add,
     * addAll) and never reassigned; the text watcher refills it on every change of the search
     * text.
     */
    private ArrayList<TemplateRecyclerCustomizedItem> searchResultsArrayList;
    /**
     * Full, unfiltered items from the last template download; the text watcher filters from here
     * into searchResultsArrayList.
     */
    private ArrayList<TemplateRecyclerCustomizedItem> originalArrayList;
    private TemplateRecyclerCustomAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private Spinner mSpinner;
    /**
     * Spinner index of the chosen search field, set by SearchCriterionListener and read by the
     * text watcher.
     */
    private int mSearchCriterion;
    private LinearLayout searchTextLinearLayout;
    private LinearLayout templateFilterLinearLayout;
    private boolean isSearchFilterVisible;
    /**
     * False after onCreate and set true by pull-to-refresh; while it is true, the receiver skips
     * restoring the stored row after a reload.
     */
    private boolean isPullToRefreshTriggered;
    /**
     * Index into the full template list, not the filtered one; -1 means nothing is selected. It is
     * persisted under the selected_template_current_row preference.
     */
    private int mSelectedPosition;
    private ActionBar mActionBar;
    private MenuItem mMenuItemSend;
    private MenuItem mMenuItemSearch;
    private ResetAndRestoreSettings resetAndRestoreSettings;
    /**
     * Static, so the value is shared by every instance of this activity; it is read from a boolean
     * resource in onCreate.
     */
    private static boolean isTwoPaneMode;
    /**
     * Static; it feeds the "send started" progress message and is read from preferences in
     * fetchAllViewsAndValues and again when Send is tapped in two-pane mode.
     */
    private static String mTemplateName;
    private TextView mActionBarTitle;
    /**
     * A single intent may carry several of the keys below. Each block is checked on its own, in
     * order, so one broadcast can, for example, both load templates and show an alert.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundleExtra = intent.getExtras();

            if (bundleExtra != null) {
                if (bundleExtra.containsKey("com.fenrelia.ermsmessenger.acknowledge_template_details_json")) {
                    // Closes the "checking" dialog that fetchAllViewsAndValues opened. It is
                    // hidden rather than dismissed so that the send-started branch can show it
                    // again.
                    mDownloadDataProgressDialog.hide();

                    if (mSwipeRefreshLayout != null)
                        mSwipeRefreshLayout.setRefreshing(false);

                    try {
                        // A malformed payload, or a template missing any field read below, throws
                        // JSONException. The catch at the end only resets the stored row to -1;
                        // the adapter is not refreshed in that case.
                        JSONArray templateArray = new JSONArray(bundleExtra.getString("com.fenrelia.ermsmessenger.acknowledge_template_details_json"));

                        // All lists are cleared before refilling, so a second template broadcast,
                        // for example after pull-to-refresh, replaces the data instead of
                        // appending duplicates.
                        mTemplateIdList.clear();
                        mTemplateNameList.clear();
                        mTemplateDescriptionList.clear();

                        originalArrayList.clear();
                        searchResultsArrayList.clear();

                        // A template is kept only when CanSend is true and NonMatchingLanguages is
                        // empty. For example, from three templates where one has CanSend false and
                        // one lists a non-matching language, only the third is kept, and the title
                        // count becomes 1.
                        for (int i = 0; i < templateArray.length(); i++) {
                            boolean canSend = templateArray.getJSONObject(i).getBoolean("CanSend");
                            JSONArray nonMatchingLanguages = templateArray.getJSONObject(i).getJSONArray("NonMatchingLanguages");

                            if (canSend) {
                                if(nonMatchingLanguages.length() == 0) {
                                    mTemplateDescriptionList.add(templateArray.getJSONObject(i).getString("Description"));
                                    mTemplateNameList.add(templateArray.getJSONObject(i).getString("Name"));
                                    mTemplateIdList.add(templateArray.getJSONObject(i).getString("Id"));
                                }
                            }
                        }

                        // The search action appears only when at least two templates were kept.
                        // With zero or one it stays hidden, as onCreateOptionsMenu left it.
                        if (mTemplateIdList.size() > 1) {
                            mMenuItemSearch.setVisible(true);
                            searchTextLinearLayout = findViewById(R.id.search_text_linear_layout);
                            templateFilterLinearLayout = findViewById(R.id.template_filter_linear_layout);
                        }

                        if (mActionBar != null) {
                            if(mActionBarTitle == null)
                                mActionBarTitle = findViewById(R.id.mailbox_listview_title);

                            // The title shows the number of templates kept, before any filtering.
                            mActionBarTitle.setText(String.format(getString(R.string.title_activity_template_list_view),
                                    mTemplateNameList.size()));
                        }

                        // Each generateData call creates new item objects, so the full list and
                        // the shown list hold separate items. The adapter needs notifying because
                        // its list changed in place.
                        originalArrayList.addAll(generateData());
                        searchResultsArrayList.addAll(generateData());
                        mAdapter.notifyDataSetChanged();

                        // find the correct position to scroll to
                        if (!isPullToRefreshTriggered) {
                            try {
                                // This scrolls to the row stored before this load. Any exception
                                // from the scroll or the click below sends control to the outer
                                // catch, which clears the stored row to -1.
                                mRecyclerView.getLayoutManager().scrollToPosition(mSelectedPosition);
                                mPreferences.edit().putInt("com.fenrelia.ermsmessenger.selected_template_current_row", mSelectedPosition).apply();

                                if (isTwoPaneMode) {
                                    try {
                                        // In two-pane mode, clicking the restored row runs the
                                        // item-click listener again, which re-opens the detail
                                        // fragment and the Send item.
                                        // findViewHolderForAdapterPosition returns null for a row
                                        // that is not laid out yet, and the resulting exception is
                                        // only logged.
                                        mRecyclerView.findViewHolderForAdapterPosition(mSelectedPosition).itemView.performClick();
                                    } catch (Exception e) {
                                        Timber.e("PerformClick Error");
                                    }
                                }
                            } catch (Exception e) {
                                mPreferences.edit().putInt("com.fenrelia.ermsmessenger.selected_template_current_row", -1).apply();
                                Timber.e("Scroll to position error");
                            }
                        }
                    } catch (JSONException e) {
                        mPreferences.edit().putInt("com.fenrelia.ermsmessenger.selected_template_current_row", -1).apply();
                    }
                }
                if (bundleExtra.containsKey("com.fenrelia.ermsmessenger.template_send_started")) {
                    // mTemplateName is static and holds the name last read from preferences.
                    mDownloadDataProgressDialog.setMessage(String.format(getString(R.string.send_template_started), mTemplateName));
                    mDownloadDataProgressDialog.show();
                }
                if (bundleExtra.containsKey("com.fenrelia.ermsmessenger.template_send_completed") || bundleExtra.containsKey("com.fenrelia.ermsmessenger.template_send_failed")) {
                    // Either outcome of a send closes the dialog.
                    mDownloadDataProgressDialog.hide();
                }
                // Both keys are required. The trigger string decides what a granted permission
                // leads to: the list's own check downloads templates, while the upload trigger is
                // left to the detail fragment's receiver, which sends the template.
                if (bundleExtra.containsKey("com.fenrelia.ermsmessenger.can_send_message") && bundleExtra.containsKey("com.fenrelia.ermsmessenger.who_is_the_trigger")) {
                    boolean canSendMessage = bundleExtra.getBoolean("com.fenrelia.ermsmessenger.can_send_message");
                    String whoIsTheTrigger = bundleExtra.getString("com.fenrelia.ermsmessenger.who_is_the_trigger");

                    if (whoIsTheTrigger != null && whoIsTheTrigger.equals("com.fenrelia.ermsmessenger.template_list_triggered_upload")) {
                        if (canSendMessage) {
                            // Permission for the list's own check was granted, so the template
                            // list is fetched next.
                            jsonDownloader.downloadTemplates(null);
                        } else {
                            // When sending is not allowed, the progress dialog is closed and the
                            // validation-failed alert is shown, carrying an intent back to Home.
                            mDownloadDataProgressDialog.hide();
                            Intent goToHomeActivity = new Intent(TemplateList.this, Home.class);
                            showFragmentAlert(Common.KEY_SENDER_IS_VALIDATION_FAILED, getResources().getString(R.string.template_send_not_allowed), null,
                                    getString(R.string.action_close), null, goToHomeActivity, "");
                        }
                    } else if (whoIsTheTrigger != null && whoIsTheTrigger.equals("com.fenrelia.ermsmessenger.other_triggered_upload")) {
                        // For the other trigger a granted permission needs nothing here; only a
                        // refusal is handled.
                        if (!canSendMessage) {
                            mDownloadDataProgressDialog.hide();
                            Intent goToHomeActivity = new Intent(TemplateList.this, Home.class);
                            showFragmentAlert(Common.KEY_SENDER_IS_VALIDATION_FAILED, getResources().getString(R.string.template_send_not_allowed),
                                    null, getString(R.string.action_close), null, goToHomeActivity, "");
                        }
                    }
                }
                // The all-purpose alert shows the template description; the received intent and
                // mTemplateId are passed through to the alert.
                if (bundleExtra.containsKey("com.fenrelia.ermsmessenger.template_description")) {
                    showFragmentAlert(Common.KEY_SENDER_DEFAULT_ALL_PURPOSE, bundleExtra.getString("com.fenrelia.ermsmessenger.template_description"), null,
                            getResources().getString(R.string.action_close), null, intent, mTemplateId);
                }
            }
        }
    };

    /**
     * The order matters. mPreferences must be set before fetchAllViewsAndValues reads it.
     * fetchAllViewsAndValues creates mSearchText and the progress dialog, which initializeSpinner,
     * generateRecyclerView and the JsonDownloader then use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_template_list);

        isTwoPaneMode = getResources().getBoolean(R.bool.isTwoPaneMode);

        mPreferences = getSharedPreferences("com.fenrelia.ermsmobile.pref", MODE_PRIVATE);
        // -1 is the default when no row has been stored yet.
        mSelectedPosition = mPreferences.getInt("com.fenrelia.ermsmessenger.selected_template_current_row", -1);
        isPullToRefreshTriggered = false;

        mTemplateNameList = new ArrayList<>();
        mTemplateDescriptionList = new ArrayList<>();
        mTemplateIdList = new ArrayList<>();
        searchResultsArrayList = new ArrayList<>();
        originalArrayList = new ArrayList<>();

        // A tree is planted only when none exists, so recreating the activity does not add
        // duplicate loggers.
        if (Timber.treeCount() == 0) Timber.plant(new TimberDebugger());

        fetchAllViewsAndValues();
        showImage();
        initializeSpinner();

        generateRecyclerView();
        isSearchFilterVisible = false;

        jsonDownloader = new JsonDownloader(TemplateList.this, null, mDownloadDataProgressDialog);

        // Starts the chain. The trigger string is the one the receiver matches to decide whether a
        // granted permission should download templates.
        jsonDownloader.downloadOrganizationInfo("com.fenrelia.ermsmessenger.template_list_triggered_upload");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations do the same thing: scroll back to the selected row. If scrolling
        // fails, the stored row is cleared.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(mSelectedPosition != -1) {
                try {
                    mRecyclerView.smoothScrollToPosition(mSelectedPosition);
                } catch (Exception e) {
                    mPreferences.edit().putInt("com.fenrelia.ermsmessenger.selected_template_current_row", -1).apply();
                }
            }
        }
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if(mSelectedPosition != -1) {
                try {
                    mRecyclerView.smoothScrollToPosition(mSelectedPosition);
                } catch (Exception e) {
                    mPreferences.edit().putInt("com.fenrelia.ermsmessenger.selected_template_current_row", -1).apply();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The dialog is dismissed, not hidden, so its window does not outlive the visible
        // activity; it is recreated only in fetchAllViewsAndValues.
        mDownloadDataProgressDialog.dismiss();

        // Broadcasts sent while the activity is paused are not received, because the receiver is
        // registered only from onResume to onPause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.fenrelia.ermsmessenger.basic_intent"));
    }

    @Override
    public void onBackPressed() {
        // Back goes to Home, cancelling pending downloads, instead of simply finishing this
        // activity.
        goToHomeActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean wasItemSelected;

        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                wasItemSelected = true;
                goToHomeActivity();
                break;
            case R.id.action_search:
                wasItemSelected = true;
                triggerSearchFilter();
                break;
            case R.id.action_send:
                wasItemSelected = true;
                if (isTwoPaneMode) {
                    // Re-reads the template the last item click stored, so the send-started
                    // message names the currently selected template.
                    mTemplateName = mPreferences.getString("com.fenrelia.ermsmessenger.template_name", "");
                    mTemplateId = mPreferences.getString("com.fenrelia.ermsmessenger.template_id", "");
                }

                // The broadcast uses the same action this activity listens to, but its receiver
                // has no branch for send_was_triggered, so only other receivers of that action act
                // on it.
                Intent intent = new Intent("com.fenrelia.ermsmessenger.basic_intent");
                intent.putExtra("com.fenrelia.ermsmessenger.send_was_triggered", true);
                LocalBroadcastManager.getInstance(TemplateList.this).sendBroadcast(intent);
                break;
            default:
                wasItemSelected = super.onOptionsItemSelected(item);
        }

        return wasItemSelected;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Only the two-pane menu has a Send item; it stays hidden until a template is clicked.
        if (isTwoPaneMode) {
            inflater.inflate(R.menu.menu_activity_template_list_two_pane, menu);
            mMenuItemSend = menu.findItem(R.id.action_send);
            mMenuItemSend.setVisible(false);
        } else {
            inflater.inflate(R.menu.menu_activity_template_list, menu);
        }

        mMenuItemSearch = menu.findItem(R.id.action_search);
        // Hidden until the receiver finds more than one sendable template.
        mMenuItemSearch.setVisible(false);

        // The receiver and the text watcher write the count into this title view once the menu
        // exists.
        mActionBarTitle = findViewById(R.id.mailbox_listview_title);

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isKeyHandled;
        // Enter only hides the keyboard and the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            HideKeyboard.hideSoftKeyBoard(this);
            isKeyHandled = true;
        } else {
            isKeyHandled = super.onKeyDown(keyCode, event);
        }
        return isKeyHandled;
    }

    @SuppressLint("NewApi")
    private void initializeSpinner() {
        // These header labels exist only in layouts that define them, hence the null check.
        TextView headerTemplateId = findViewById(R.id.id);
        TextView headerTemplateName = findViewById(R.id.content);

        if (headerTemplateId != null && headerTemplateName != null){
            headerTemplateId.setText(R.string.template_header_id);
            headerTemplateName.setText(R.string.template_header_name);
        }

        // The spinner positions from this array must match the indices used by
        // SearchCriterionListener and by the text watcher's switch.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.templates_search_array, R.layout.activity_recipients_spinner_row_item);
        adapter.setDropDownViewResource(R.layout.activity_recipients_spinner_dropdown_item);

        mSpinner = findViewById(R.id.search_spinner);
        if (mSpinner != null) {
            // The background is copied through its constant state and mutated so that the white
            // tint changes only this spinner, not other views sharing the same drawable.
            Drawable spinnerBackground = mSpinner.getBackground().getConstantState().newDrawable().mutate();
            spinnerBackground.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            // setBackground exists only from Jelly Bean on; older versions use the deprecated
            // setBackgroundDrawable.
            if (Common.SDK_VERSION_CURRENT < Build.VERSION_CODES.JELLY_BEAN)
                mSpinner.setBackgroundDrawable(spinnerBackground);
            else
                mSpinner.setBackground(spinnerBackground);

            // Apply the adapter to the spinner
            mSpinner.setAdapter(adapter);
            SearchCriterionListener searchCriterionListener = new SearchCriterionListener();
            mSpinner.setOnItemSelectedListener(searchCriterionListener);
        }

        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean hasEventBeenTriggered = false;

                // Only a real Enter key event is consumed; editor actions delivered without a key
                // event return false and keep their default handling.
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    HideKeyboard.hideSoftKeyBoard(TemplateList.this);
                    hasEventBeenTriggered = true;
                }

                return hasEventBeenTriggered;
            }
        });
    }

    /**
     * Reads mPreferences, so it must run after the preferences are opened; it also creates the
     * progress dialog and the pull-to-refresh handler.
     */
    private void fetchAllViewsAndValues() {
        if(resetAndRestoreSettings == null)
            resetAndRestoreSettings = new ResetAndRestoreSettings();

        resetAndRestoreSettings.resetAndRestoreSettings(this);

        mTemplateName = mPreferences.getString("com.fenrelia.ermsmessenger.template_name", "");
        mActionBarTitle = findViewById(R.id.recipients_listview_title);

        mActionBar = getSupportActionBar();

        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setCustomView(R.layout.actionbar_template_list_activity);
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP |
                    ActionBar.DISPLAY_SHOW_HOME);
            mActionBar.show();
        }

        mSearchText = findViewById(R.id.searchText);

        mDownloadDataProgressDialog = new ProgressDialog(this);
        if(mDownloadDataProgressDialog.getWindow() != null)
            mDownloadDataProgressDialog.getWindow().setGravity(Gravity.CENTER);

        mDownloadDataProgressDialog.setMessage(getString(R.string.checking));
        // Stays visible until the receiver hides it or onPause dismisses it.
        mDownloadDataProgressDialog.show();

        String serviceName = mPreferences.getString("com.fenrelia.ermsmessenger.short_service_name", "");
        TextView customerName = findViewById(R.id.customer_name);
        if(customerName != null)
            customerName.setText(serviceName);

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh repeats the same sequence as onCreate, settings restore followed
                // by the organization-info download, and also resets the search UI.
                if(resetAndRestoreSettings == null)
                    resetAndRestoreSettings = new ResetAndRestoreSettings();

                resetAndRestoreSettings.resetAndRestoreSettings(TemplateList.this);

                // Set before the download starts so the coming template broadcast does not jump
                // back to the stored row.
                isPullToRefreshTriggered = true;

                jsonDownloader.downloadOrganizationInfo("com.fenrelia.ermsmessenger.template_list_triggered_upload");

                if (mSwipeRefreshLayout != null)
                    mSwipeRefreshLayout.setRefreshing(true);

                mSpinner.setSelection(0);
                mSearchText.setFocusableInTouchMode(false);
                mSearchText.setVisibility(View.GONE);
                // Clearing the text runs the text watcher with an empty search string, which
                // matches every item, so the shown list returns to the full list.
                mSearchText.setText("");

                HideKeyboard.hideSoftKeyBoard(TemplateList.this);
            }
        });

        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    @SuppressLint("NewApi")
    private void generateRecyclerView() {
        // Replaces the list created in onCreate with a new empty one before any data has arrived;
        // the receiver fills this one.
        originalArrayList = new ArrayList<>();

        mRecyclerView = findViewById(R.id.item_recycler_list);

        // The adapter receives searchResultsArrayList itself, which is why every later update
        // keeps that object and only changes its contents.
        mAdapter = new TemplateRecyclerCustomAdapter(this, isTwoPaneMode, searchResultsArrayList);

        mRecyclerView.setLayoutManager(new RecyclerViewSmoothScroller(this));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new RecyclerViewDecorationDivider(this, LinearLayoutManager.VERTICAL));

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setClickable(true);

        mRecyclerView.setAdapter(mAdapter);

        RecyclerViewItemClick.addTo(mRecyclerView).setOnItemClickListener(new RecyclerViewItemClick.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // position indexes the filtered list currently shown, not originalArrayList. The
                // stored row, which a reload and a rotation scroll to, indexes the whole list.
                final TemplateRecyclerCustomizedItem selectedTemplate = searchResultsArrayList.get(position);
                final String templateId = selectedTemplate.getTemplateId();
                // Maps the clicked filtered row back to the full list through its id. With
                // duplicate ids, indexOf returns the first match, and an id not in the list gives
                // -1.
                mSelectedPosition = mTemplateIdList.indexOf(templateId);

                // The selection is written to preferences as id, name, description, a trigger flag
                // and the full-list row.
                mPreferences.edit().putString("com.fenrelia.ermsmessenger.template_id", templateId).apply();
                mPreferences.edit().putString("com.fenrelia.ermsmessenger.template_name", selectedTemplate.getTemplateName()).apply();
                mPreferences.edit().putString("com.fenrelia.ermsmessenger.template_description", selectedTemplate.getTemplateDetails()).apply();
                mPreferences.edit().putBoolean("com.fenrelia.ermsmessenger.template_list_triggered_upload", true).apply();
                mPreferences.edit().putInt("com.fenrelia.ermsmessenger.selected_template_current_row", mSelectedPosition).apply();

                if (isTwoPaneMode) {
                    final TemplateDetailFragment templateDetailFragment = new TemplateDetailFragment();

                    // The detail fragment receives no arguments and replaces whatever the detail
                    // container held.
                    getSupportFragmentManager().beginTransaction().replace(R.id.item_detail_header,
                            templateDetailFragment).commit();

                    try {
                        // The Send title includes the chosen template id; mMenuItemSend is null
                        // until the options menu has been created, hence the try.
                        mMenuItemSend.setTitle(String.format(getString(R.string.action_send_template_with_id), templateId));
                        mMenuItemSend.setVisible(true);
                    } catch (Exception e) {
                        // The menu was not loaded yet,
                        // no need to update the menu title.
                    }

                    try {
                        // Highlighting uses the filtered position, because that is the position in
                        // the adapter's list.
                        mAdapter.setSelectedRow(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    resetAndRestoreSettings.deleteStoredAudioFilesForNonMatchingTemplates(TemplateList.this, "");

                } else {
                    Intent intent = new Intent(TemplateList.this, TemplateDetailsActivity.class);
                    // CLEAR_TOP reuses an existing details activity in the task and removes any
                    // activities above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    try {
                        mMenuItemSend.setVisible(false);
                    } catch (Exception e) {
                        // The menu was not loaded yet, no need to update the send item.
                    }
                }
            }

        });

        mSearchText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke rebuilds the shown list from originalArrayList and then notifies
                // the adapter once.
                String searchString = mSearchText.getText().toString();
                int textLength = searchString.length();
                searchResultsArrayList.clear();

                for (int i = 0; i < originalArrayList.size(); i++) {
                    String itemSelection;
                    // mSearchCriterion is the spinner index: 1 filters by id, 2 by name, and any
                    // other value falls back to id.
                    switch (mSearchCriterion) {
                        case 1:
                            itemSelection = originalArrayList.get(i).getTemplateId();
                            break;
                        case 2:
                            itemSelection = originalArrayList.get(i).getTemplateName();
                            break;
                        default:
                            itemSelection = originalArrayList.get(i).getTemplateId();
                            break;
                    }

                    // Fields shorter than the search text are skipped without testing. For
                    // example, "ab" cannot match id "7".
                    if (textLength <= itemSelection.length()) {
                        // Pattern.quote makes typed characters such as "." or "(" match literally,
                        // and (?i) ignores case; "TAB" therefore matches the name "Stable".
                        if (itemSelection.matches("(?i).*" + Pattern.quote(searchString) + ".*")) {
                            searchResultsArrayList.add(originalArrayList.get(i));
                            // The title is updated whenever a field is tested, in both branches,
                            // so it shows the running count. If no field passes the length check,
                            // the title keeps its previous value.
                            if (mActionBar != null) {
                                if(mActionBarTitle == null)
                                    mActionBarTitle = findViewById(R.id.mailbox_listview_title);

                                mActionBarTitle.setText(String.format(getString(R.string.title_activity_template_list_view),
                                        searchResultsArrayList.size()));
                            }
                        } else {
                            if (mActionBar != null) {
                                if(mActionBarTitle == null)
                                    mActionBarTitle = findViewById(R.id.mailbox_listview_title);

                                mActionBarTitle.setText(String.format(getString(R.string.title_activity_template_list_view),
                                        searchResultsArrayList.size()));
                            }
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Zips the three parallel lists into items by index; all three are expected to have the same
     * length.
     */
    private ArrayList<TemplateRecyclerCustomizedItem> generateData() {
        final ArrayList<TemplateRecyclerCustomizedItem> items = new ArrayList<>();

        for (int i = 0; i < mTemplateIdList.size(); i++)
            items.add(new TemplateRecyclerCustomizedItem(mTemplateIdList.get(i),
                    mTemplateNameList.get(i), mTemplateDescriptionList.get(i)));

        return items;
    }

    private void showImage() {
        try {
            // An empty string is used when no logo URL is stored.
            String customerLogoImageUrl = mPreferences.getString("com.fenrelia.ermsmessenger.image_url", "");

            NetworkImageView networkImageView = findViewById(R.id.customer_logo_imageView);
            ImageLoader imageLoader = JsonParserVolley.getInstance(TemplateList.this).getImageLoader();

            if (networkImageView != null)
                networkImageView.setImageUrl(customerLogoImageUrl, imageLoader);
        } catch (Exception e) {
            // Any exception while setting up the logo, for example from the image loader, is
            // reported with a centered toast instead of stopping the activity.
            Toast toast = Toast.makeText(TemplateList.this, getString(R.string.customer_logo_download_failed), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Shows or hides the search filter bar at the top of the template list
     */

    private void triggerSearchFilter() {
        // The layouts are looked up lazily; the receiver may already have found them when more
        // than one template arrived.
        if (!isSearchFilterVisible) {

            if (templateFilterLinearLayout != null) {
                templateFilterLinearLayout.setVisibility(View.VISIBLE);
            } else {
                templateFilterLinearLayout = findViewById(R.id.template_filter_linear_layout);
                templateFilterLinearLayout.setVisibility(View.VISIBLE);
            }

            if (searchTextLinearLayout != null) {
                searchTextLinearLayout.setVisibility(View.VISIBLE);
            } else {
                searchTextLinearLayout = findViewById(R.id.search_text_linear_layout);
                searchTextLinearLayout.setVisibility(View.VISIBLE);
            }

            isSearchFilterVisible = true;
        } else {

            if (searchTextLinearLayout != null) {
                searchTextLinearLayout.setVisibility(View.GONE);
            } else {
                searchTextLinearLayout = findViewById(R.id.search_text_linear_layout);
                searchTextLinearLayout.setVisibility(View.GONE);
            }

            if (templateFilterLinearLayout != null) {
                templateFilterLinearLayout.setVisibility(View.GONE);

                // Clear the spinner to allow a new start
                mSearchText.setVisibility(View.GONE);
                // Resets the search field and criterion so the next time the filter opens it
                // starts empty; clearing the text also refills the full list through the text
                // watcher.
                mSpinner.setSelection(0);
                mSearchText.setFocusableInTouchMode(false);
                mSearchText.setVisibility(View.GONE);
                mSearchText.setText("");

                HideKeyboard.hideSoftKeyBoard(this);
            } else {
                templateFilterLinearLayout = findViewById(R.id.template_filter_linear_layout);
                templateFilterLinearLayout.setVisibility(View.GONE);

                // Clear the spinner to allow a new start
                mSpinner.setSelection(0);
                mSearchText.setFocusableInTouchMode(false);
                mSearchText.setVisibility(View.GONE);
                mSearchText.setText("");

                HideKeyboard.hideSoftKeyBoard(this);
            }

            isSearchFilterVisible = false;
        }
    }

    private void goToHomeActivity() {
        // Downloads started by this activity are cancelled before Home is opened.
        jsonDownloader.cancelJsonAction();

        Intent goToHomeActivity = new Intent(TemplateList.this, Home.class);
        // CLEAR_TOP brings an existing Home activity to the front and removes the activities above
        // it, including this one.
        goToHomeActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goToHomeActivity);
    }

    private void showFragmentAlert(int sender, String message, String positiveResponseText, String negativeResponseText,
                                   String neutralResponseText, Intent intent, String templateId) {
        // Any alert already shown under the "dialog" tag is removed in the same transaction, so
        // only one alert is visible at a time.
        Fragment previousFragment = getSupportFragmentManager().findFragmentByTag("dialog");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if(previousFragment != null)
            transaction.remove(previousFragment);

        AlertGenerator.newInstance(sender, message, positiveResponseText,
                negativeResponseText, neutralResponseText, intent, templateId, TemplateList.this)
                .show(transaction, "dialog");
    }

    /**
     * Tracks the spinner choice and shows, hides or resets the search text field to match it.
     */
    private class SearchCriterionListener implements AdapterView.OnItemSelectedListener {
        /**
         * Hints by spinner position: position 0 has an empty hint, position 1 filters by id and
         * position 2 by name.
         */
        final String[] criterionArray = { "",
                getResources().getString(R.string.filter_by_template_id),
                getResources().getString(R.string.filter_by_template_name)
        };

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int selection, long id) {
            // The text watcher reads mSearchCriterion to choose which field to match.
            mSearchCriterion = selection;
            switch (selection) {
                case 0:
                    // Position 0 hides the field and clears its text, which through the text
                    // watcher shows all templates again.
                    mSearchText.setHint(criterionArray[0]);
                    mSearchText.setFocusableInTouchMode(false);
                    mSearchText.setFocusable(false);
                    mSearchText.setVisibility(View.GONE);
                    mSearchText.setText("");
                    HideKeyboard.hideSoftKeyBoard(TemplateList.this);
                    break;
                case 1:
                    // Positions 1 and 2 show the field and make it editable; the watcher then
                    // matches the id or the name.
                    mSearchText.setHint(criterionArray[1]);
                    mSearchText.setFocusableInTouchMode(true);
                    mSearchText.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    mSearchText.setHint(criterionArray[2]);
                    mSearchText.setFocusableInTouchMode(true);
                    mSearchText.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    mSearchText.setHint(criterionArray[3]);
                    mSearchText.setFocusableInTouchMode(true);
                    mSearchText.setVisibility(View.VISIBLE);
                    break;
                default:
                    // Any other position uses the empty hint, keeps the field visible and makes it
                    // not focusable by touch.
                    mSearchText.setHint(criterionArray[0]);
                    mSearchText.setFocusableInTouchMode(false);
                    mSearchText.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // With no selection, the field is hidden; its text is left unchanged.
            mSearchText.setFocusableInTouchMode(false);
            mSearchText.setVisibility(View.GONE);
        }
    }
}
