/*
 * Shows the recipients of the template stored in shared preferences as a paged list, with a search
 * panel and a send action. onCreate asks the JsonDownloader for organization info, and from then
 * on mMessageReceiver drives the work through a chain of local broadcast extras: a send permission
 * answer leads to a recipient count request, the count leads to the first page request, and each
 * recipient page fills parallel per-field lists that are turned into adapter items. Scrolling to
 * the end, the spinner and the search box ask for further plain or search pages. The flags
 * isViewLoaded, isSearchInProgress, isPullToRefreshRequested and isSearchConditionChanged decide
 * how each arriving page is merged. The receiver only handles broadcasts between onResume and
 * onPause.
 */
package com.fenrelia.ermsmessenger.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zensarex.RecipientsCustomAdapter;
import com.zensarex.RecipientsCustomizedItem;
import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.utility.AlertGenerator;
import com.fenrelia.ermsmessenger.utility.BlankAndNullCheck;
import com.fenrelia.ermsmessenger.utility.Common;
import com.fenrelia.ermsmessenger.utility.TimberDebugger;
import com.lordenex.JsonDownloader;
import com.recycler_helper.RecyclerEndlessScrollListener;

import java.util.ArrayList;

import timber.log.Timber;

public class RecipientsList extends AppCompatActivity {
    /**
     * Page size, kept as a string because it goes straight into the download calls and is parsed
     * with Integer.valueOf for the offset arithmetic, so successive pages start at offsets 0, 500,
     * 1000 and so on.
     */
    private static final String MAX_NUMBER_OF_RECIPIENTS_PER_DOWNLOAD = "500";
    /**
     * Search condition names sent with a search request, indexed by spinner position. Index 0 is
     * empty, so position 0 never sends a search, because downloadMoreRecipientDataUsingSearch
     * refuses a blank condition.
     */
    private static final String[] SEARCH_CONDITIONS = {"","CompanyName","Group","Name","LastName","UserId"};

    /**
     * Static fields are shared by every instance of this activity. mPreferences is assigned in
     * fetchAllViewsAndValues and must be set before initializeSpinner and the receiver read or
     * write it. mNumberOfRecipientsAsString comes from the count broadcast and is parsed again
     * during scrolling.
     */
    private static SharedPreferences mPreferences;
    private static String mTemplateName, mNumberOfRecipientsAsString;
    /**
     * Search box hints, one per spinner position, built in initializeSpinner.
     */
    private static String[] criterionArray;

    private String mTemplateId;
    /**
     * Last spinner position chosen; downloadMoreRecipientDataUsingSearch maps it to a
     * SEARCH_CONDITIONS entry.
     */
    private int criterionPosition;
    /**
     * Offsets for the next plain page and the next search page. onRefresh resets both to 0. The
     * search offset is also reset whenever a new search begins.
     */
    private int mExcludeValue = 0, mExcludeValueUsingSearch = 0;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayout mListViewFooter, searchLinearLayout, filterLinearLayout;
    private TextView mActionBarTitle;
    private ActionBar mActionBar;
    private EditText mSearchText;
    private Spinner mSpinner;
    private ProgressDialog mDownloadDataProgressDialog;
    private ListView mListView;

    /**
     * isViewLoaded stays false until the first page has built the list. After that, later pages
     * are merged. isSearchRequestComplete stops further search requests once an empty search page
     * arrives. isPullToRefreshRequested makes the next page replace the main lists.
     * isSearchConditionChanged makes the next search page clear the earlier search results first.
     */
    private boolean isSearchInProgress = false, isSearchRequestComplete = false,
            isViewLoaded = false, isPullToRefreshRequested = false, isSearchFilterVisible = false,
            isSearchConditionChanged = false;

    /**
     * Parallel lists: index i of every list in a group describes the same recipient, so the lists
     * in a group must grow together. The group without a suffix holds all plain pages, the Search
     * group holds the accumulated search results, and the Temp group holds only the latest page.
     * The two HTML message lists are carried through to the delivery and template screens.
     */
    private ArrayList<String> mUserName,                mGroupName,                mLastName,
                     mCompanyName,                mUserId,                mSubtractionState,
                 mUserNameSearch,                mGroupNameSearch,                mLastNameSearch,
               mCompanyNameSearch,                mUserIdSearch,                mSubtractionStateSearch,
                     mUserNameTemp,                mGroupNameTemp,               mLastNameTemp,
                           mHtmlMessageList,mHtmlMessageListOriginal,
               mCompanyNameTemp,                mUserIdTemp,                mSubtractionStateTemp;
    /**
     * The adapter shows the contents of searchResultsArrayList. originalArrayList holds the items
     * built from the main lists and is copied back whenever a search is cleared.
     */
    private RecipientsCustomAdapter mAdapter;
    private ArrayList<RecipientsCustomizedItem> originalArrayList, searchResultsArrayList;
    /**
     * Both menu items are assigned in onCreateOptionsMenu. The receiver makes them visible when
     * the first page arrives.
     */
    private MenuItem mMenuItemSearch,mMenuItemSend;
    private JsonDownloader jsonDownloader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipients_list);
        // A debug tree is planted only when none is planted yet, so creating this activity again
        // does not log every line twice.
        if (Timber.treeCount() == 0) Timber.plant(new TimberDebugger());

        //set mHtmlMessageList and mHtmlMessageListOriginal to an empty arraylist to avoid NPE
        if (mHtmlMessageList == null) mHtmlMessageList = new ArrayList<>();
        if (mHtmlMessageListOriginal == null) mHtmlMessageListOriginal = new ArrayList<>();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The intent's lists are read only when the original-message key is present. The modified
        // list is always taken together with it.
        if (extras != null) {
            if (extras.containsKey("com.fenrelia.ermsmessenger.original.html_message")) {
                mHtmlMessageListOriginal = extras.getStringArrayList("com.fenrelia.ermsmessenger.original.html_message");
                mHtmlMessageList = extras.getStringArrayList("com.fenrelia.ermsmessenger.modified.html_message");
            }
        }
        // This runs after the intent is read, so on recreation the lists saved in
        // onSaveInstanceState win over the intent's.
        if (savedInstanceState != null) {
            mHtmlMessageListOriginal = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.original.html_message");
            mHtmlMessageList = savedInstanceState.getStringArrayList("com.fenrelia.ermsmessenger.modified.html_message");
        }
        isSearchFilterVisible = false;

        // fetchAllViewsAndValues must come first: it sets mPreferences, which initializeSpinner
        // reads, and it creates the progress dialog that the JsonDownloader is given.
        fetchAllViewsAndValues();
        initializeSpinner();
        jsonDownloader = new JsonDownloader(this, null, mDownloadDataProgressDialog);
        // The receiver's first branch matches this same trigger string in who_is_the_trigger
        // before it requests the recipient count.
        jsonDownloader.downloadOrganizationInfo("com.fenrelia.ermsmessenger.other_triggered_home_activity");
    }

    @Override
    public void onPause() {
        super.onPause();
        // With the receiver unregistered here, broadcasts sent while the activity is paused are
        // not handled.
        mDownloadDataProgressDialog.dismiss();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only local broadcasts with the basic_intent action reach mMessageReceiver. The
        // registration is paired with the unregister in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver((mMessageReceiver), new IntentFilter("com.fenrelia.ermsmessenger.basic_intent"));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        //Saving your variables before the Activity gets killed.
        savedInstanceState.putStringArrayList("com.fenrelia.ermsmessenger.original.html_message", mHtmlMessageListOriginal);
        savedInstanceState.putStringArrayList("com.fenrelia.ermsmessenger.modified.html_message", mHtmlMessageList);
    }

    /**
     * Each extras block below is checked on its own. One broadcast that carries several of these
     * keys runs every matching block, in the order written.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {

                //checks whether sending messages is allowed and who requested the check
                if (extras.containsKey("com.fenrelia.ermsmessenger.can_send_message") && extras.containsKey("com.fenrelia.ermsmessenger.who_is_the_trigger")) {
                    boolean isMessengerSendEnabled = extras.getBoolean("com.fenrelia.ermsmessenger.can_send_message");
                    String sender = extras.getString("com.fenrelia.ermsmessenger.who_is_the_trigger");
                    // This trigger comes from this activity's own start and refresh. If sending is
                    // allowed, the user id alias is saved and the recipient count is requested.
                    // Otherwise the dialog is hidden and an alert is shown whose intent leads to
                    // Home.
                    if (sender != null && sender.equals("com.fenrelia.ermsmessenger.other_triggered_home_activity")) {
                        if (isMessengerSendEnabled) {
                            //additional user data
                            mPreferences.edit().putString("com.fenrelia.ermsmobile.user_id_alias", extras.getString("com.fenrelia.ermsmobile.user_id_alias")).apply();

                            // start downloading the list of recipients
                            jsonDownloader.downloadRecipientCount(mTemplateId);
                            // A pull-to-refresh spinner stops here, once permission is confirmed.
                            // The recipient pages that follow stop it again if it was restarted.
                            if (mSwipeRefreshLayout != null) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        } else {
                            if (mDownloadDataProgressDialog != null) {
                                mDownloadDataProgressDialog.hide();
                            }
                            Intent goToHomeActivity = new Intent(RecipientsList.this, Home.class);
                            showFragmentAlert(Common.KEY_SENDER_IS_VALIDATION_FAILED, getResources().getString(R.string.template_send_not_allowed), null, getString(R.string.action_close), null, goToHomeActivity, "");
                        }
                    } else if (sender != null && sender.equals("com.fenrelia.ermsmessenger.other_triggered_upload")) {
                        if (isMessengerSendEnabled) {
                            jsonDownloader.uploadTemplate(mTemplateId);
                        } else {
                            if (mDownloadDataProgressDialog != null) {
                                mDownloadDataProgressDialog.hide();
                            }
                            Intent goToHomeActivity = new Intent(RecipientsList.this, Home.class);
                            showFragmentAlert(Common.KEY_SENDER_IS_VALIDATION_FAILED, getResources().getString(R.string.template_send_not_allowed), null, getString(R.string.action_close), null, goToHomeActivity, "");
                        }
                    }
                }
                // The count arrives as a string. It sets the title, then the first page is
                // requested at mExcludeValue, which is 0 at start and after a refresh.
                if (extras.containsKey("com.fenrelia.ermsmessenger.number_of_recipients")) {
                    mNumberOfRecipientsAsString = extras.getString("com.fenrelia.ermsmessenger.number_of_recipients");
                    mActionBarTitle.setText(String.format(getString(R.string.title_activity_recipients_header), Integer.valueOf(mNumberOfRecipientsAsString)));
                    jsonDownloader.downloadRecipients(mTemplateId, String.valueOf(mExcludeValue), MAX_NUMBER_OF_RECIPIENTS_PER_DOWNLOAD);
                }

                // A page is handled only when all six field lists are present. Their entries line
                // up by index.
                if (extras.containsKey("com.fenrelia.ermsmessenger.recipient_user_id") && extras.containsKey("com.fenrelia.ermsmessenger.recipient_user_name") && extras.containsKey("com.fenrelia.ermsmessenger.recipient_group_name") && extras.containsKey("com.fenrelia.ermsmessenger.recipient_subtraction_state") && extras.containsKey("com.fenrelia.ermsmessenger.recipient_last_name") && extras.containsKey("com.fenrelia.ermsmessenger.recipient_company_name")) {
                    if (mSwipeRefreshLayout != null) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    // The footer is shown while a page is being fetched, so it is hidden as soon
                    // as one arrives.
                    mListViewFooter.setVisibility(View.GONE);   //make footer linear layout GONE
                    // There are three cases: the first page builds the view; later pages are
                    // merged into the plain or search lists; after a pull-to-refresh, the page
                    // replaces the main lists.
                    if (!isViewLoaded) { //if View has not been loaded or displayed then proceed
                        isSearchRequestComplete = false;
                        isSearchConditionChanged = false;

                        //first download of the recipients
                        mUserId = extras.getStringArrayList("com.fenrelia.ermsmessenger.recipient_user_id");
                        mUserName = extras.getStringArrayList("com.fenrelia.ermsmessenger.recipient_user_name");
                        mGroupName = extras.getStringArrayList("com.fenrelia.ermsmessenger.recipient_group_name");
                        mSubtractionState = extras.getStringArrayList("com.fenrelia.ermsmessenger.recipient_subtraction_state");
                        mLastName = extras.getStringArrayList("com.fenrelia.ermsmessenger.recipient_last_name");
                        mCompanyName = extras.getStringArrayList("com.fenrelia.ermsmessenger.recipient_company_name");

                        // The Temp lists start out empty so that the clear calls on later pages
                        // have a list to work on.
                        mUserIdTemp = new ArrayList<>();
                        mUserNameTemp = new ArrayList<>();
                        mGroupNameTemp = new ArrayList<>();
                        mSubtractionStateTemp = new ArrayList<>();
                        mLastNameTemp = new ArrayList<>();
                        mCompanyNameTemp = new ArrayList<>();

                        // The search menu and the panel references are set up only when the first
                        // page has two or more recipients. With one or none, search stays hidden.
                        if (mUserId.size() > 1) {
                            // get the reference of LinearLayouts
                            filterLinearLayout = findViewById(R.id.template_filter_linear_layout);
                            searchLinearLayout = findViewById(R.id.search_text_linear_layout);
                            mMenuItemSearch.setVisible(true);
                        }
                        // Send is offered for any first page, even an empty one.
                        mMenuItemSend.setVisible(true);
                        // generateListView sets isViewLoaded, so every later page takes the else
                        // branch below.
                        generateListView();
                    } else {
                        // A page that is not the answer to a refresh is either the next plain page
                        // or a search page.
                        if (!isPullToRefreshRequested) {
                            //the newly downloaded page is stored in the temp lists
                            mUserIdTemp.clear();
                            // Each Temp list is replaced by the broadcast's list. The clear before
                            // it only empties the previous page's list object.
                            mUserIdTemp = extras.getStringArrayList("com.fenrelia.ermsmessenger.recipient_user_id");

                            //Clear the list
                            mUserNameTemp.clear();
                            mUserNameTemp = extras.getStringArrayList("com.fenrelia.ermsmessenger.recipient_user_name");

                            //Clear the list
                            mGroupNameTemp.clear();
                            mGroupNameTemp = extras.getStringArrayList("com.fenrelia.ermsmessenger.recipient_group_name");

                            //Clear the list
                            mSubtractionStateTemp.clear();
                            mSubtractionStateTemp = extras.getStringArrayList("com.fenrelia.ermsmessenger.recipient_subtraction_state");

                            //Clear the list
                            mLastNameTemp.clear();
                            mLastNameTemp = extras.getStringArrayList("com.fenrelia.ermsmessenger.recipient_last_name");

                            //Clear the list
                            mCompanyNameTemp.clear();
                            mCompanyNameTemp = extras.getStringArrayList("com.fenrelia.ermsmessenger.recipient_company_name");


                            // Plain paging. The search lists are emptied so that a later search
                            // starts from nothing, and the new page is appended to the main lists.
                            if (!isSearchInProgress) {
                                //the search lists are cleared and the new page is appended to the main lists
                                mUserIdSearch.clear();

                                //Clear the list
                                mUserNameSearch.clear();

                                //Clear the list
                                mGroupNameSearch.clear();
                                //Clear the list
                                mSubtractionStateSearch.clear();
                                //Clear the list
                                mLastNameSearch.clear();

                                //Clear the list
                                mCompanyNameSearch.clear();
                                // The loop runs over mUserIdTemp's size, so the other Temp lists
                                // must be at least as long. For example, 500 stored recipients
                                // plus a 500-entry page gives 1000.
                                for (int i = 0; i < mUserIdTemp.size(); i++) {
                                    mUserId.add(mUserIdTemp.get(i));
                                    mUserName.add(mUserNameTemp.get(i));
                                    mGroupName.add(mGroupNameTemp.get(i));
                                    mSubtractionState.add(mSubtractionStateTemp.get(i));
                                    mLastName.add(mLastNameTemp.get(i));
                                    mCompanyName.add(mCompanyNameTemp.get(i));
                                }

                                //rebuild the list view items from the main lists
                                ArrayList<RecipientsCustomizedItem> results = new ArrayList<>();
                                // Boolean.parseBoolean is true only for "true", in any case.
                                // Recipients marked "true" are left out; "false", any other text
                                // or null are shown. For example, the states "false", "true",
                                // "false" give two items.
                                for (int i = 0; i < mUserId.size(); i++) {
                                    if (!Boolean.parseBoolean(mSubtractionState.get(i))) {
                                        results.add(new RecipientsCustomizedItem(mUserId.get(i), mUserName.get(i), mLastName.get(i),
                                                mCompanyName.get(i), mGroupName.get(i)));
                                    }
                                }
                                // Both fields end up pointing to one new list holding every shown
                                // recipient of the main lists.
                                originalArrayList = searchResultsArrayList = new ArrayList<>(results);
                                mAdapter.clear();
                                mAdapter.addAll(searchResultsArrayList);
                                mAdapter.notifyDataSetChanged();
                            } else { //if a search or filter is activated, the results obtained from the search query needs to be plugged
                                //into the listview contents
                                //dismiss progressdialog
                                if (mDownloadDataProgressDialog != null) {
                                    mDownloadDataProgressDialog.hide();
                                }

                                // The first page of a new search replaces the earlier results;
                                // later pages of the same search append to them. The editor action
                                // and every spinner selection set this flag.
                                if (isSearchConditionChanged) {
                                    //if the search condition has changed the search lists are cleared so that only
                                    //results matching the new condition are shown
                                    mUserIdSearch.clear();
                                    //Clear the list
                                    mUserNameSearch.clear();

                                    //Clear the list
                                    mGroupNameSearch.clear();

                                    //Clear the list
                                    mSubtractionStateSearch.clear();

                                    //Clear the list
                                    mLastNameSearch.clear();
                                    //Clear the list
                                    mCompanyNameSearch.clear();

                                    isSearchConditionChanged = false;
                                }

                                //append the new page of search results to the search lists
                                for (int i = 0; i < mUserIdTemp.size(); i++) {
                                    mUserIdSearch.add(mUserIdTemp.get(i));
                                    mUserNameSearch.add(mUserNameTemp.get(i));
                                    mGroupNameSearch.add(mGroupNameTemp.get(i));
                                    mSubtractionStateSearch.add(mSubtractionStateTemp.get(i));
                                    mLastNameSearch.add(mLastNameTemp.get(i));
                                    mCompanyNameSearch.add(mCompanyNameTemp.get(i));
                                }

                                ArrayList<RecipientsCustomizedItem> results = new ArrayList<>();
                                // The same subtraction rule as for the main lists, applied to the
                                // accumulated search results.
                                for (int i = 0; i < mUserIdSearch.size(); i++) {
                                    if (!Boolean.parseBoolean(mSubtractionStateSearch.get(i))) {
                                        results.add(new RecipientsCustomizedItem(mUserIdSearch.get(i), mUserNameSearch.get(i), mLastNameSearch.get(i),
                                                mCompanyNameSearch.get(i), mGroupNameSearch.get(i)));
                                    }
                                }

                                // originalArrayList is left untouched here, so clearing the search
                                // later brings the full list back.
                                searchResultsArrayList = new ArrayList<>(results);

                                mAdapter.clear();
                                mAdapter.addAll(searchResultsArrayList);
                                mAdapter.notifyDataSetChanged();

                                // Empty page of search results: the search has no more pages.
                                if (mUserIdTemp.size() <= 0) {
                                    // While this is true, downloadMoreRecipientDataUsingSearch
                                    // sends no request, until a search restarts at offset 0.
                                    isSearchRequestComplete = true;
                                }
                            }

                        } else {
                            //reset all variables back to their default states apart from ID
                            isPullToRefreshRequested = false; //important part
                            isSearchRequestComplete = false;
                            isSearchConditionChanged = false;
                            // onRefresh reset mExcludeValue to 0, so this page is page one and
                            // replaces the main lists outright. The Temp and Search lists keep
                            // their old contents.
                            mUserId = extras.getStringArrayList("com.fenrelia.ermsmessenger.recipient_user_id");
                            mUserName = extras.getStringArrayList("com.fenrelia.ermsmessenger.recipient_user_name");
                            mGroupName = extras.getStringArrayList("com.fenrelia.ermsmessenger.recipient_group_name");
                            mSubtractionState = extras.getStringArrayList("com.fenrelia.ermsmessenger.recipient_subtraction_state");
                            mLastName = extras.getStringArrayList("com.fenrelia.ermsmessenger.recipient_last_name");
                            mCompanyName = extras.getStringArrayList("com.fenrelia.ermsmessenger.recipient_company_name");

                            ArrayList<RecipientsCustomizedItem> results = new ArrayList<>();
                            for (int i = 0; i < mUserId.size(); i++) {
                                if (!Boolean.parseBoolean(mSubtractionState.get(i))) {
                                    results.add(new RecipientsCustomizedItem(mUserId.get(i), mUserName.get(i), mLastName.get(i),
                                            mCompanyName.get(i), mGroupName.get(i)));
                                }
                            }

                            // After a refresh the full list is shown again, even if a search had
                            // been showing results.
                            originalArrayList = searchResultsArrayList = new ArrayList<>(results);
                            mAdapter.clear();
                            mAdapter.addAll(searchResultsArrayList);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }

                //inform user that send is in progress
                if (extras.containsKey("com.fenrelia.ermsmessenger.template_send_started")) {
                    // The started message names the template read from preferences in
                    // fetchAllViewsAndValues.
                    mDownloadDataProgressDialog.setMessage(String.format(getString(R.string.send_template_started), mTemplateName));
                    if (mDownloadDataProgressDialog != null) {
                        mDownloadDataProgressDialog.show();
                    }
                }

                //inform user that send is completed
                if (extras.containsKey("com.fenrelia.ermsmessenger.template_send_completed")) {
                    if (mDownloadDataProgressDialog != null) {
                        mDownloadDataProgressDialog.hide();
                    }
                    // The success alert carries an intent to TemplateList together with the
                    // template id.
                    Intent goToTemplateListActivity = new Intent(RecipientsList.this, TemplateList.class);
                    showFragmentAlert(Common.KEY_SENDER_IS_UPLOAD_SUCCESSFUL_WITH_INTENT, String.format(getResources().getString(R.string.send_template_success_with_intent), mTemplateName), getString(R.string.action_yes),
                            getResources().getString(R.string.action_close), null, goToTemplateListActivity, mTemplateId);
                }

                //inform user that send has failed
                if (extras.containsKey("com.fenrelia.ermsmessenger.template_send_failed")) {
                    // A failed send only hides the dialog; no alert is shown.
                    if (mDownloadDataProgressDialog != null) {
                        mDownloadDataProgressDialog.hide();
                    }
                }
            }
        }
    };

    /**
     * Shows or hides the search and filter panels depending on isSearchFilterVisible, then flips
     * the flag. It is reached only from the search menu item, which is visible only after a first
     * page with two or more recipients, so originalArrayList is already built when it runs.
     */
    private void toggleSearchFilter() {
        if (!isSearchFilterVisible) {
            if (searchLinearLayout != null) {
                searchLinearLayout.setVisibility(View.VISIBLE);
            } else {
                searchLinearLayout = findViewById(R.id.template_filter_linear_layout);
                searchLinearLayout.setVisibility(View.VISIBLE);
            }
            if (filterLinearLayout != null) {
                filterLinearLayout.setVisibility(View.VISIBLE);
            } else {
                filterLinearLayout = findViewById(R.id.search_text_linear_layout);
                filterLinearLayout.setVisibility(View.VISIBLE);
            }
            isSearchFilterVisible = true;
        } else { // make the LinearLayouts invisible and reset fields
            if (filterLinearLayout != null) {
                filterLinearLayout.setVisibility(View.GONE);
            } else {
                filterLinearLayout = findViewById(R.id.search_text_linear_layout);
                filterLinearLayout.setVisibility(View.GONE);
            }

            if (searchLinearLayout != null) {
                searchLinearLayout.setVisibility(View.GONE);
                mSearchText.setVisibility(View.GONE);
                // Resetting the spinner to 0 runs the listener's position 0 branch whenever the
                // selection actually changes. That branch ends any search and hides the dialog.
                mSpinner.setSelection(0);
                mSearchText.setFocusableInTouchMode(false);
                mSearchText.setVisibility(View.GONE);
                mSearchText.setText("");
                hideSoftKeyBoard();

            } else {
                searchLinearLayout = findViewById(R.id.template_filter_linear_layout);
                searchLinearLayout.setVisibility(View.GONE);
                mSpinner.setSelection(0);
                mSearchText.setFocusableInTouchMode(false);
                mSearchText.setVisibility(View.GONE);
                mSearchText.setText("");
                hideSoftKeyBoard();
            }
            // The panel is closed and the search text is cleared, so a later open starts with no
            // condition chosen.
            isSearchFilterVisible = false;
        }

        // In both directions the list is reset to a copy of originalArrayList, so opening or
        // closing the panel drops any search results being shown.
        searchResultsArrayList = new ArrayList<>(originalArrayList);
        mAdapter.clear();
        mAdapter.addAll(searchResultsArrayList);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the spinner labels and the matching search hints. Both arrays line up by index with
     * SEARCH_CONDITIONS. The last label and hint use the stored user id alias when there is one.
     * This runs only in onCreate, so an alias that the receiver stores during this visit shows
     * only when the activity is created again.
     */
    @SuppressLint("NewApi")
    private void initializeSpinner() {
        String userIdAlias = mPreferences.getString("com.fenrelia.ermsmobile.user_id_alias", "");
        String searchByUserIdAlias;
        if(BlankAndNullCheck.isNullOrBlank(userIdAlias)){
            searchByUserIdAlias = String.format(getString(R.string.filter_by_user_id), getString(R.string.recipients_search_array_user_id));
        }else{
            searchByUserIdAlias = String.format(getString(R.string.filter_by_user_id), userIdAlias);
        }
        // The hints are indexed by spinner position, matching SEARCH_CONDITIONS and recipientsArray.
        // The last entry uses the user id alias when one is stored.
        criterionArray = new String[]{"", getResources().getString(R.string.filter_by_company_name), getResources().getString(R.string.filter_by_group), getResources().getString(R.string.filter_by_template_name),
                getResources().getString(R.string.filter_by_last_name), searchByUserIdAlias};
        //set up spinner that handles search filter details
        String[] recipientsArray = {getString(R.string.recipients_search_array_none), getString(R.string.recipients_search_array_company), getString(R.string.recipients_search_array_group),
                getString(R.string.recipients_search_array_user_name), getString(R.string.recipients_search_array_last_name), getString(R.string.recipients_search_array_user_id)};

        // A stored alias replaces the generic user id label in the last spinner slot.
        if(!BlankAndNullCheck.isNullOrBlank(userIdAlias)) {
            recipientsArray[recipientsArray.length - 1] = userIdAlias;
        }

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, R.layout.activity_recipients_spinner_row_item, recipientsArray);
        adapter.setDropDownViewResource(R.layout.activity_recipients_spinner_dropdown_item);

        mSpinner = findViewById(R.id.search_spinner);
        if (mSpinner != null) {
            // The white SRC_ATOP tint is applied to a new drawable made from the background's
            // constant state, and that drawable is then set as the background.
            Drawable background = mSpinner.getBackground().getConstantState().newDrawable();
            background.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            // Below Common.SDK_VERSION_16 the older setBackgroundDrawable is used, because
            // setBackground exists only from API level 16.
            if( Common.SDK_VERSION_CURRENT < Common.SDK_VERSION_16 ) {
                mSpinner.setBackgroundDrawable(background);
            } else {
                mSpinner.setBackground(background);
            }
            mSpinner.setAdapter(adapter);
            mSpinner.setOnItemSelectedListener(new SpinnerActivity());
        }
    }

    /**
     * Shows the "checking" message. It is called after a search with non-blank text has been
     * submitted.
     */
    private void showCustomMessageProgressDialog() {
        if (mDownloadDataProgressDialog != null) {
            mDownloadDataProgressDialog.setMessage(getString(R.string.checking));
            mDownloadDataProgressDialog.show();
        }
    }

    /**
     * Requests the next plain page. For example, after the first page the offset goes from 0 to
     * 500, and with 500 loaded out of a count of 1200 the request is sent at offset 500. The size
     * check counts every downloaded entry, subtracted ones included.
     */
    private void downloadMoreRecipientData() {
        isSearchInProgress = false; //no search is in progress
        //skip the recipients that have already been downloaded
        mExcludeValue = mExcludeValue + Integer.valueOf(MAX_NUMBER_OF_RECIPIENTS_PER_DOWNLOAD);
        //show the footer while more recipients are being downloaded
        if (mUserId.size() < Integer.valueOf(mNumberOfRecipientsAsString)) {
            mListViewFooter.setVisibility(View.VISIBLE);
            jsonDownloader.downloadRecipients(mTemplateId, String.valueOf(mExcludeValue), MAX_NUMBER_OF_RECIPIENTS_PER_DOWNLOAD);
        }

    }

    /**
     * Requests the next page of the current search. The offset rises only when a request is
     * actually sent, and it rises after the send: a new search sends offset 0 and moves to 500,
     * and the next scroll sends 500 and moves to 1000.
     */
    private void downloadMoreRecipientDataUsingSearch() {
        isSearchInProgress = true; //search must be in place
        // A search from offset 0 is a new one: an earlier search's empty page does not stop it
        if (mExcludeValueUsingSearch == 0) {
            isSearchRequestComplete = false;
        }

        String searchString = mSearchText.getText().toString(); //string of text typed into search box

        String searchCondition;
        //map the selected spinner position to the search condition sent with the query
        switch(criterionPosition) {
            case 0:
                searchCondition = SEARCH_CONDITIONS[0];
                break;
            case 1:
                searchCondition = SEARCH_CONDITIONS[1];
                break;
            case 2:
                searchCondition = SEARCH_CONDITIONS[2];
                break;
            case 3:
                searchCondition = SEARCH_CONDITIONS[3];
                break;
            case 4:
                searchCondition = SEARCH_CONDITIONS[4];
                break;
            case 5:
                searchCondition = SEARCH_CONDITIONS[5];
                break;
            default:
                searchCondition = SEARCH_CONDITIONS[1];
        }
        // No request is sent for blank text, for position 0's empty condition, or once an empty
        // search page has ended the search.
        if (!BlankAndNullCheck.isNullOrBlank(searchString) && !BlankAndNullCheck.isNullOrBlank(searchCondition) && !isSearchRequestComplete) {
            mListViewFooter.setVisibility(View.VISIBLE);
            jsonDownloader.downloadRecipientsUsingSearch(mTemplateId, String.valueOf(mExcludeValueUsingSearch), MAX_NUMBER_OF_RECIPIENTS_PER_DOWNLOAD, searchCondition, searchString);
            mExcludeValueUsingSearch = mExcludeValueUsingSearch + Integer.valueOf(MAX_NUMBER_OF_RECIPIENTS_PER_DOWNLOAD);
        }
    }

    /**
     * Reads the template id and name from preferences, sets up the list footer, the progress
     * dialog, the action bar and pull-to-refresh. The dialog is shown right away and stays up
     * until generateListView or the receiver hides it.
     */
    private void fetchAllViewsAndValues() {
        mPreferences = getSharedPreferences("com.fenrelia.ermsmobile.pref", Context.MODE_PRIVATE);

        mTemplateId = mPreferences.getString("com.fenrelia.ermsmessenger.template_id", "");
        mTemplateName = mPreferences.getString("com.fenrelia.ermsmessenger.template_name", "");
        mSearchText = findViewById(R.id.searchText);

        //inflate listview footer using the LayoutInflater
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is inflated without a parent. mListViewFooter is its inner layout, which is
        // made visible only while a page is being fetched.
        View myFooterView = inflater.inflate(R.layout.activity_recipients_listview_footer, null, false);

        mListViewFooter = myFooterView.findViewById(R.id.footer_linear_layout);

        mListView = findViewById(R.id.hotline_listView);
        // The footer is added here, before generateListView sets the adapter. Older platform
        // versions reject a footer that is added after setAdapter.
        mListView.addFooterView(myFooterView); //add ListView footer to list view

        //Dialog progress dialog
        mDownloadDataProgressDialog = new ProgressDialog(this);
        if (mDownloadDataProgressDialog.getWindow() != null) {
            mDownloadDataProgressDialog.getWindow().setGravity(Gravity.CENTER);
        }
        mDownloadDataProgressDialog.setMessage(getString(R.string.checking));
        mDownloadDataProgressDialog.show();

        mActionBar = getSupportActionBar();
        mActionBarTitle = findViewById(R.id.recipients_listview_title);

        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setCustomView(R.layout.actionbar_recipients_listview_layout);
            // DISPLAY_SHOW_CUSTOM lets the custom layout, which holds the title TextView, take the
            // place of the default title.
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
            mActionBar.show();
            if (mActionBarTitle != null) {
                mActionBarTitle.setText(R.string.list_item_recipients);
            }
        }

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // A refresh resets both offsets and the search flags, sets isPullToRefreshRequested so the
        // coming page replaces the main lists, and restarts the same chain as onCreate through
        // downloadOrganizationInfo.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh items
                //dismiss items, filter fields etc.; the search panel stays as it is
                isSearchFilterVisible = searchLinearLayout != null && searchLinearLayout.getVisibility() == View.VISIBLE;
                isSearchInProgress = false; //this is important
                isSearchRequestComplete = false; //this is important
                mExcludeValue = 0;
                mExcludeValueUsingSearch = 0;
                isPullToRefreshRequested = true; //this is important too

                jsonDownloader.downloadOrganizationInfo("com.fenrelia.ermsmessenger.other_triggered_home_activity");

                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
                //reset search text field and spinner
                mSpinner.setSelection(0);
                mSearchText.setFocusableInTouchMode(false);
                mSearchText.setVisibility(View.GONE);
                mSearchText.setText("");
                hideSoftKeyBoard();
            }
        });
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.erms_blue),
                ContextCompat.getColor(this, R.color.white), ContextCompat.getColor(this, R.color.black));
    }

    /**
     * Builds items only for recipients that are not subtracted. searchResultsArrayList gets a copy
     * and the original list is returned, so the caller's originalArrayList and
     * searchResultsArrayList are two lists holding the same items.
     */
    private ArrayList<RecipientsCustomizedItem> generateData() {
        //builds the list items for recipients that are not subtracted
        ArrayList<RecipientsCustomizedItem> results = new ArrayList<>();
        for (int i = 0; i < mUserId.size(); i++) {
            if (!Boolean.parseBoolean(mSubtractionState.get(i))) {
                results.add(new RecipientsCustomizedItem(mUserId.get(i), mUserName.get(i), mLastName.get(i),
                        mCompanyName.get(i), mGroupName.get(i)));
            }
        }
        searchResultsArrayList = new ArrayList<>(results);
        return results;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                toggleSearchFilter();
                break;
            case R.id.action_send:
                //send template data
                Intent sendActivity = new Intent(this, DeliverySettings.class);
                sendActivity.putExtra("com.fenrelia.ermsmessenger.original.html_message", mHtmlMessageListOriginal);
                sendActivity.putExtra("com.fenrelia.ermsmessenger.modified.html_message", mHtmlMessageList);

                showFragmentAlert(Common.KEY_SENDER_IS_REVIEW_3_OPTIONS, String.format(getString(R.string.send_template_question), mTemplateName, mTemplateId),
                        getString(R.string.action_yes), getString(R.string.action_cancel), getString(R.string.action_review), sendActivity, mTemplateId);
                break;
            // The up button and the back key both lead to goToTemplateDetailsActivity.
            case android.R.id.home:
                goToTemplateDetailsActivity();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * This method looks after setting up options menu for this Activity
     *
     * @param menu reference to box which houses the menu details
     * @return show Actionbar options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_recipients, menu);

        mMenuItemSearch = menu.findItem(R.id.action_search);
        // Search is hidden when the menu is created. The receiver shows it once a first page with
        // two or more recipients arrives.
        mMenuItemSearch.setVisible(false);

        mMenuItemSend = menu.findItem(R.id.action_send);

        //reposition text
        if (mActionBarTitle == null) {
            mActionBarTitle = findViewById(R.id.recipients_listview_title);
        }
        if (mActionBarTitle != null) {
            mActionBarTitle.setText(R.string.list_item_recipients);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        goToTemplateDetailsActivity();
    }

    /**
     * Runs once, for the first page. It creates the Search lists, builds the items and the
     * adapter, and attaches the scroll and editor listeners. The receiver's later branches clear
     * these Search lists, so they rely on this having run first.
     */
    private void generateListView() {
        //Show contents of main list view
        //the scroll threshold depends on the screen density
        int scrollFactor;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Higher densities pass a larger value to the endless scroll listener. For example,
        // DENSITY_XHIGH gives 4, and any density not listed gives 2.
        switch (displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                scrollFactor = 2;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                scrollFactor = 3;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                scrollFactor = 3;
                break;
            case DisplayMetrics.DENSITY_280:
                scrollFactor = 3;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                scrollFactor = 4;
                break;
            case DisplayMetrics.DENSITY_360:
                scrollFactor = 4;
                break;
            case DisplayMetrics.DENSITY_400:
                scrollFactor = 5;
                break;
            case DisplayMetrics.DENSITY_420:
                scrollFactor = 5;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                scrollFactor = 5;
                break;
            case DisplayMetrics.DENSITY_560:
                scrollFactor = 5;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                scrollFactor = 5;
                break;
            default:
                scrollFactor = 2;
        }

        // initiate section
        mUserIdSearch = new ArrayList<>();
        mUserNameSearch = new ArrayList<>();
        mGroupNameSearch = new ArrayList<>();
        mSubtractionStateSearch = new ArrayList<>();
        mLastNameSearch = new ArrayList<>();
        mCompanyNameSearch = new ArrayList<>();

        // Any exception below is logged, and the rest of the setup in this block is skipped.
        try {
            // This is set before anything that could throw, so later pages are merged even if
            // setup fails partway.
            isViewLoaded = true;
            mDownloadDataProgressDialog.hide();
            originalArrayList = generateData(); // returns original set of data

            if (mActionBar != null && mActionBarTitle == null) {
                mActionBarTitle = findViewById(R.id.recipients_listview_title);
            }

            // The adapter starts with the list that generateData stored in searchResultsArrayList.
            mAdapter = new RecipientsCustomAdapter(getApplicationContext(), searchResultsArrayList);
            mListView.setAdapter(mAdapter);

            // The footer is GONE to begin with, because it is needed only while a download is in
            // progress.
            mListViewFooter.setVisibility(View.GONE); //must be made GONE to begin with; the only moment it needs to be displayed is
            //when a download is in progress

            mListView.setOnScrollListener(new RecyclerEndlessScrollListener(scrollFactor, 0) {
                @Override
                public boolean onLoadMore(int page, int totalItemsCount) { //called when the user has scrolled to the end of the list
                    // Without a search, the next plain page is requested. During a search, more
                    // search pages are requested only when the total count exceeds one page: a
                    // count of 800 asks for more, while a count of 300 does not.
                    if (!isSearchInProgress) {
                        downloadMoreRecipientData();
                    } else {
                        if (Integer.valueOf(mNumberOfRecipientsAsString) > Integer.valueOf(MAX_NUMBER_OF_RECIPIENTS_PER_DOWNLOAD)) {
                            downloadMoreRecipientDataUsingSearch();
                        }
                    }
                    return true;
                }
            });

            mSearchText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Any of these four editor actions submits the search. The offset is reset and
                    // the condition is marked as changed, so the first page replaces the earlier
                    // results. Other actions return false and keep their default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_NEXT) {
                        mExcludeValueUsingSearch = 0;
                        isSearchConditionChanged = true;
                        downloadMoreRecipientDataUsingSearch();
                        hideSoftKeyBoard();
                        // The progress dialog is shown after the request is sent, and only when
                        // there is search text to send. It is hidden when the next search page
                        // arrives or position 0 is chosen.
                        if (!BlankAndNullCheck.isNullOrBlank(mSearchText.getText().toString())) {
                            showCustomMessageProgressDialog();
                        }
                        return true;
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            Timber.e(new RuntimeException(e), "An exception occurred while generating the List View");
        }
    }

    private void hideSoftKeyBoard() {
        // Hides the keyboard using the decor view's window token with HIDE_NOT_ALWAYS. Any
        // exception is logged rather than thrown.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        try {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            Timber.e(e, "hide keyboard exception");
        }
    }

    private void setSenderName() {
        // Stores, under the who_triggered_home_activity key, the same trigger value that this
        // activity passes to downloadOrganizationInfo.
        mPreferences.edit().putString("com.fenrelia.ermsmessenger.who_triggered_home_activity", "com.fenrelia.ermsmessenger.other_triggered_home_activity").apply();
    }

    private void goToTemplateDetailsActivity() {
        // Pending downloader work is cancelled first, so no reply arrives for a screen that is
        // being left.
        jsonDownloader.cancelJsonAction();
        setSenderName(); // records which activity triggered the return
        // The isTwoPaneMode boolean resource chooses the target: TemplateDetailsActivity on a
        // single pane, TemplateList on two panes. Both get the template id and the two HTML lists.
        boolean isTwoPaneMode = getResources().getBoolean(R.bool.isTwoPaneMode);
        Intent intent;

        if (!isTwoPaneMode) {
            intent = new Intent(this, TemplateDetailsActivity.class);
        } else {
            intent = new Intent(this, TemplateList.class);
        }
        intent.putExtra("com.fenrelia.ermsmessenger.template_id", mTemplateId);
        intent.putExtra("com.fenrelia.ermsmessenger.original.html_message", mHtmlMessageListOriginal);
        intent.putExtra("com.fenrelia.ermsmessenger.modified.html_message", mHtmlMessageList);
        // CLEAR_TOP means that an existing instance of the target in the task ends every activity
        // above it, this one included.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Any fragment tagged "dialog" is removed in the same transaction that shows the new alert, so
     * the new alert replaces the one currently shown.
     */
    private void showFragmentAlert(int sender, String message, String positiveResponse, String negativeResponse, String neutralResponse, Intent intent, String templateId) {
        final String TAG = "dialog";
        //code to prevent multiple instances of fragment from being called
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }
        AlertGenerator dialogFragmentForMessage = AlertGenerator.newInstance(sender, message, positiveResponse, negativeResponse, neutralResponse, intent, templateId, this);
        dialogFragmentForMessage.show(fragmentTransaction, TAG);
    }

    /**
     * Position 0 ends the search and restores originalArrayList. Positions 1 to 5 show the search
     * box and start a new search at offset 0 under the chosen condition. A request goes out only
     * if the box already has text: switching from Group to Name with text typed reruns the search
     * at once under the new condition.
     */
    private class SpinnerActivity implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            criterionPosition = position; // zero-based array position of criteria

            switch (position) {
                //0 element for non-selection of any value
                case 0:
                    // The search panel stays as it is: picking no criterion does not close it
                    isSearchFilterVisible = searchLinearLayout != null && searchLinearLayout.getVisibility() == View.VISIBLE;
                    isSearchInProgress = false; //clear the search section;
                    isSearchConditionChanged = true; //clear all lists in search section
                    mSearchText.setHint(criterionArray[0]);
                    mSearchText.setFocusableInTouchMode(false); //don't focus on search text
                    mSearchText.setFocusable(false);
                    mSearchText.setVisibility(View.GONE); //make mSearchText invisible
                    mSearchText.setText(""); //empty mSearchText
                    mExcludeValueUsingSearch = 0;
                    hideSoftKeyBoard();

                    //restore mListView back to original
                    searchResultsArrayList = new ArrayList<>(originalArrayList);
                    mAdapter.clear();
                    mAdapter.addAll(searchResultsArrayList);
                    mAdapter.notifyDataSetChanged();

                    // Hides a dialog that a pending search may have left showing.
                    if (mDownloadDataProgressDialog != null) {
                        mDownloadDataProgressDialog.hide();
                    }
                    break;
                case 1:
                    // Selecting a criterion opens the panel state and marks a new search, so the
                    // first page of results replaces the old ones.
                    isSearchFilterVisible = true;
                    isSearchInProgress = true; // set search ArrayLists
                    isSearchConditionChanged = true;
                    mSearchText.setHint(criterionArray[1]);
                    mSearchText.setFocusableInTouchMode(true); //focus on search text
                    mSearchText.setVisibility(View.VISIBLE); //make mSearchText visible
                    mExcludeValueUsingSearch = 0;
                    // With an empty box this sends nothing. The search is then sent from the
                    // editor action.
                    downloadMoreRecipientDataUsingSearch();
                    break;
                case 2:
                    isSearchFilterVisible = true;
                    isSearchInProgress = true;
                    isSearchConditionChanged = true;
                    mSearchText.setHint(criterionArray[2]);
                    mSearchText.setFocusableInTouchMode(true); //focus on search text
                    mSearchText.setVisibility(View.VISIBLE); //make mSearchText visible
                    mExcludeValueUsingSearch = 0;
                    downloadMoreRecipientDataUsingSearch();
                    break;
                case 3:
                    isSearchFilterVisible = true;
                    isSearchInProgress = true;
                    isSearchConditionChanged = true;
                    mSearchText.setHint(criterionArray[3]);
                    mSearchText.setFocusableInTouchMode(true); //focus on search text
                    mSearchText.setVisibility(View.VISIBLE); //make mSearchText visible
                    mExcludeValueUsingSearch = 0;
                    downloadMoreRecipientDataUsingSearch();
                    break;
                case 4:
                    isSearchFilterVisible = true;
                    isSearchInProgress = true;
                    isSearchConditionChanged = true;
                    mSearchText.setHint(criterionArray[4]);
                    mSearchText.setFocusableInTouchMode(true); //focus on search text
                    mSearchText.setVisibility(View.VISIBLE); //make mSearchText visible
                    mExcludeValueUsingSearch = 0;
                    downloadMoreRecipientDataUsingSearch();
                    break;
                case 5:
                    isSearchFilterVisible = true;
                    isSearchInProgress = true;
                    isSearchConditionChanged = true;
                    mSearchText.setHint(criterionArray[5]);
                    mSearchText.setFocusableInTouchMode(true); //focus on search text
                    mSearchText.setVisibility(View.VISIBLE); //make mSearchText visible
                    mExcludeValueUsingSearch = 0;
                    downloadMoreRecipientDataUsingSearch();
                    break;
                default:
                    isSearchFilterVisible = false;
                    isSearchInProgress = false; // clear the search section;
                    isSearchConditionChanged = true; //clear all lists in search section
                    mSearchText.setHint(criterionArray[0]); //remain with default state, position 0
                    mSearchText.setFocusableInTouchMode(false); //don't focus on search text
                    mSearchText.setVisibility(View.VISIBLE); //make mSearchText visible
                    mExcludeValueUsingSearch = 0;

                    //restore mListView back to original
                    searchResultsArrayList = new ArrayList<>(originalArrayList);
                    mAdapter.clear();
                    mAdapter.addAll(searchResultsArrayList);
                    mAdapter.notifyDataSetChanged();

                    if (mDownloadDataProgressDialog != null) {
                        mDownloadDataProgressDialog.hide();
                    }
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // With no selection, the search box is hidden and cannot take focus by touch.
            mSearchText.setFocusableInTouchMode(false); //don't focus on search text
            mSearchText.setVisibility(View.GONE); //make mSearchText invisible

        }
    }
}
