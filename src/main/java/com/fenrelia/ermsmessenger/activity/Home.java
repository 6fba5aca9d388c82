package com.fenrelia.ermsmessenger.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.zensarex.HomeActivityCustomAdapter;
import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.utility.ActionBarHeight;
import com.fenrelia.ermsmessenger.utility.AlertGenerator;
import com.fenrelia.ermsmessenger.utility.AppVersionAndBuild;
import com.fenrelia.ermsmessenger.utility.BlankAndNullCheck;
import com.fenrelia.ermsmessenger.utility.Common;
import com.fenrelia.ermsmessenger.utility.CustomToastMessage;
import com.fenrelia.ermsmessenger.utility.ResetAndRestoreSettings;
import com.fenrelia.ermsmessenger.utility.TimberDebugger;
import com.lordenex.JsonDownloader;
import com.lordenex.JsonParserVolley;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * This displays all of the application's options that you see in the menu,
 * together with the customer logo and the hotline message.
 */

public class Home extends AppCompatActivity implements SensorEventListener {

    private ListView mListView;
    private SharedPreferences mPreferences;
    /**
     * This field is static, so it is shared by every Home instance and keeps its value after the
     * activity is destroyed, for as long as the process lives.
     */
    private static String mShortServiceName;
    private boolean isViewTemplateButtonClicked;
    private boolean isActiveCampaignButtonClicked;
    private CustomToastMessage customToastMessage;
    private String mImageUrl;
    private GestureDetectorCompat mDetector;
    /**
     * This field is static and is read again in onDoubleTap, in checkForShake and in
     * toastHotlineUpdate.
     */
    private static boolean isHotlineGlobalIntroductionOn;

    private SensorManager mSensorManager;
    private long mSensorLastUpdate;
    private WebView mGlobalMessageWebView;
    private JsonDownloader jsonDownloader;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        ActionBar actionBar = getSupportActionBar();

        // getSupportActionBar returns null when the theme has no action bar. In that case the
        // service name view may not exist either.
        if (actionBar != null) {
            //Set custom ActionBar View
            actionBar.setCustomView(R.layout.actionbar_custom_view_home);
            //Hide default title
            actionBar.setDisplayShowTitleEnabled(false);
            //Show custom view
            actionBar.setDisplayShowCustomEnabled(true);
            //ActionBar Back button
            actionBar.setHomeButtonEnabled(false);
            //Show ActionBar
            actionBar.show();
        }

        if (Timber.treeCount() == 0) Timber.plant(new TimberDebugger());

        fetchAllViewsAndValues();
    }

    /**
     * Get and fetch all views and preferences for the activity
     */
    private void fetchAllViewsAndValues() {

        // Get shared preferences object
        mPreferences = getSharedPreferences("com.fenrelia.ermsmobile.pref", Context.MODE_PRIVATE);

        ProgressBar downloadDataProgressBar = findViewById(R.id.homeGlobalMessageProgressBar);

        // Downloader for backend requests
        jsonDownloader = new JsonDownloader(this, downloadDataProgressBar, null);

        // Get menu list view
        mListView = findViewById(R.id.list);

        // Determine if device is a phone or tablet
        boolean isDeviceATablet = getResources().getBoolean(R.bool.isTablet);

        // Find the web view to display broadcast hotline
        mGlobalMessageWebView = findViewById(R.id.global_message_webview);

        // Ensure web view is found
        if (mGlobalMessageWebView != null) {

            // Set web view background color to transparent
            mGlobalMessageWebView.setBackgroundColor(Color.TRANSPARENT);

            // If in tablet set default font size
            if (isDeviceATablet) {
                // On tablets the hotline text uses a larger default font size of 22.
                mGlobalMessageWebView.getSettings().setDefaultFontSize(22);
            }

            mGlobalMessageWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // mDetector is only assigned further down in this method. That is fine because
                    // touch events reach the WebView only after onCreate has returned.
                    return mDetector.onTouchEvent(event);
                }
            });
        }

        // Add accelerometer listener
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // This seeds the shake throttle in checkForShake.
        mSensorLastUpdate = System.currentTimeMillis();

        mDetector = new GestureDetectorCompat(this, new HotlineGestureListener());

        // Get name and image URL url if URL has changed
        jsonDownloader.downloadSystemInfo();

        // Get Help menu item button image view
        ImageView ermsHelpLogoImage = findViewById(R.id.helpLogoImageView);

        // Check that icon was found and set
        if (ermsHelpLogoImage != null) {
            // Set click listener
            ermsHelpLogoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(getString(R.string.MOBILE_API_URL_HELP));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener and receiver are registered in onResume and removed here. Broadcasts sent
        // while the activity is paused are not received.
        mSensorManager.unregisterListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This must stay paired with the unregister calls in onPause.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.fenrelia.ermsmessenger.basic_intent"));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Put flag back to false for next usage
        SharedPreferences.Editor editor = mPreferences.edit();
        // The flag is reset on every stop, so the next screen can show its network error dialog
        // again.
        editor.putBoolean("com.fenrelia.ermsmessenger.volley_error_dialog", false);
        editor.apply();
    }

    /**
     * Instantiate activities depending on the intent action sent
     * from logged in or logged out triggers
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();

            if (extras != null) {
                if (extras.containsKey("com.fenrelia.ermsmobile.user_logged_out")) {
                    triggerLogOutPreferences();
                }

                // The image URL and the service name are kept in fields so that the
                // can_send_message branch below can save them. This branch runs before that one,
                // so when both keys arrive in one broadcast, the values saved are the fresh ones.
                if (extras.containsKey("com.fenrelia.ermsmessenger.image_url")) {
                    // Get service's image url link
                    mImageUrl = extras.getString("com.fenrelia.ermsmessenger.image_url");

                    // Show image
                    showImage();
                }

                if (extras.containsKey("com.fenrelia.ermsmessenger.short_service_name")) {

                    // Get service's name and show it
                    mShortServiceName = extras.getString("com.fenrelia.ermsmessenger.short_service_name");

                    // Display the short service name on the ActionBar
                    TextView customerName = findViewById(R.id.customer_name);

                    if (customerName != null) {
                        customerName.setText(mShortServiceName);
                    }
                }

                if (extras.containsKey("com.fenrelia.ermsmessenger.can_send_message")) {
                    // Organization allows sending messages through this app
                    boolean isMessengerSendEnabled = extras.getBoolean("com.fenrelia.ermsmessenger.can_send_message");

                    // The two click flags record which menu row asked for organization info. If
                    // neither is set, nothing opens. The flags are never cleared here, so any
                    // later broadcast carrying can_send_message acts on the last menu choice
                    // again.
                    if (isViewTemplateButtonClicked) {

                        if (isMessengerSendEnabled) {

                            // Save name value in preferences
                            mPreferences.edit().putString("com.fenrelia.ermsmessenger.short_service_name", mShortServiceName).apply();

                            // Save image url value in preferences
                            mPreferences.edit().putString("com.fenrelia.ermsmessenger.image_url", mImageUrl).apply();

                            // Reset to -1 so that no row is selected once the
                            // User Click on the UP navigation in other activities and be redirected here
                            mPreferences.edit().putInt("com.fenrelia.ermsmessenger.selected_template_current_row", -1).apply();

                            // Proceed to Templates list
                            // Create intent to TemplateList.java
                            Intent goToTemplateList = new Intent(Home.this, TemplateList.class);

                            // Start TemplateList activity class
                            startActivity(goToTemplateList);

                        } else {
                            showFragmentAlert(
                                    Common.KEY_SENDER_IS_DEFAULT,
                                    getResources().getString(R.string.template_send_not_allowed),
                                    null,
                                    getString(R.string.action_close),
                                    null,
                                    null, ""
                            );
                        }
                    } else if (isActiveCampaignButtonClicked) {

                        if (isMessengerSendEnabled) {

                            // Proceed to Active Campaign list
                            // Create intent to ActiveCampaigns.java
                            Intent goToActiveCampaignList = new Intent(Home.this, ActiveCampaigns.class);

                            // Start Active Campaign activity class
                            startActivity(goToActiveCampaignList);

                        } else {
                            showFragmentAlert(
                                    Common.KEY_SENDER_IS_DEFAULT,
                                    getResources().getString(R.string.campaign_view_not_allowed),
                                    null,
                                    getString(R.string.action_close),
                                    null,
                                    null, ""
                            );
                        }
                    }
                }

                if (extras.containsKey("com.fenrelia.ermsmessenger.system_info_json")) {

                    // Get system info JSON object
                    String systemInfoJSON = extras.getString("com.fenrelia.ermsmessenger.system_info_json");

                    // Save latest system info JSON object in prefs
                    mPreferences.edit().putString("com.fenrelia.ermsmessenger.system_info_json", systemInfoJSON).apply();

                    // Request and deserialize the organizations.json
                    jsonDownloader.downloadOrganizationInfo("com.fenrelia.ermsmessenger.who_triggered_home_activity");
                }

                // The menu is rebuilt and the app version is uploaded every time this key arrives,
                // not just once.
                if (extras.containsKey("com.fenrelia.ermsmessenger.menu_selection")) {
                    // Display a list of selections
                    generateMenuSelection();

                    // Get the status for the Hotline broadcast, just stored with the organization info
                    isHotlineGlobalIntroductionOn = mPreferences.getBoolean("com.fenrelia.ermsmessenger.hotline_global_on_or_off", false);

                    if (isHotlineGlobalIntroductionOn) {
                        // Shake and double tap pass true. This request, made when the organization
                        // info arrives, passes false.
                        jsonDownloader.downloadHotlineStatus(false);
                    } else {
                        // load a blank web page with empty space
                        mGlobalMessageWebView.loadDataWithBaseURL(null, "<p></p>", "text/html", "utf-8", null);
                    }

                    // Upload the app version in use
                    jsonDownloader.uploadAppVersion(new AppVersionAndBuild().getAppVersion(Home.this));
                }

                // Both keys are required. A hotline message without is_update_from_user is ignored
                // entirely.
                if (extras.containsKey("com.fenrelia.ermsmessenger.hotline_message") && extras.containsKey("com.fenrelia.ermsmessenger.is_update_from_user")) {
                    // Hold a value for the hotline message
                    String htmlMessage;

                    // Get Hotline message
                    htmlMessage = extras.getString("com.fenrelia.ermsmessenger.hotline_message");

                    // Hold value for whether Hotline message was requested by user or not
                    boolean isUpdateRequestFromUser = extras.getBoolean("com.fenrelia.ermsmessenger.is_update_from_user");

                    // Check string value is not null or blank
                    boolean isHotlineMessageNull;
                    // A null or blank message loads an empty paragraph, which clears any hotline
                    // text shown before.
                    if (!BlankAndNullCheck.isNullOrBlank(htmlMessage)) {
                        // Load broadcast hotline to web view
                        mGlobalMessageWebView.loadDataWithBaseURL(null, htmlMessage, "text/html", "utf-8", null);
                        isHotlineMessageNull = false;
                    } else {
                        // load a blank web page with empty space
                        mGlobalMessageWebView.loadDataWithBaseURL(null, "<p></p>", "text/html", "utf-8", null);
                        isHotlineMessageNull = true;
                    }

                    // If update was request from the user
                    if (isUpdateRequestFromUser) {
                        // Show user the Hotline status
                        toastHotlineUpdate(isHotlineMessageNull);
                    }
                }
            }
        }
    };

    /**
     * Show and download the default image file and set as imageview
     */
    private void showImage() {

        try {

            // Get NetworkImageView for the ACTIVITY or FRAGMENT
            NetworkImageView networkImageView = findViewById(R.id.customer_logo_imageView);

            // Stores an instance of ImageLoader to use in the ACTIVITY
            ImageLoader imageLoader = JsonParserVolley.getInstance(this).getImageLoader();

            // If the layout has no logo view, the URL is kept in mImageUrl but nothing is shown.
            if (networkImageView != null) {
                // Loading image for the activity - download from Network and cache it.
                networkImageView.setImageUrl(mImageUrl, imageLoader);
            }

        } catch (Exception e) {
            if (customToastMessage == null) {
                customToastMessage = new CustomToastMessage();
            }
            // The toast is placed 20 pixels from the top. A failed logo load only shows this toast
            // and does not stop the activity.
            customToastMessage.displayCustomToastMessage(this, getResources().getString(R.string.customer_logo_download_failed), 20, Gravity.TOP, 0, true, true);
        }
    }

    /**
     * Set the scrollable list view with items
     */
    @SuppressLint("NewApi")
    private void generateMenuSelection() {

        // Initialize string based array list
        List<String> itemNameList = new ArrayList<>();
        itemNameList.add(getResources().getString(R.string.send_from_template_text));
        itemNameList.add(getResources().getString(R.string.stop_campaign_text));

        // itemName and imageId must keep the same order, because the adapter pairs them by index
        // and onItemClick switches on that index.
        String[] itemName = itemNameList.toArray(new String[itemNameList.size()]);

        // Initialize integer based array list
        List<Integer> imageIdList = new ArrayList<>();
        imageIdList.add(R.drawable.ic_send_from_template);
        imageIdList.add(R.drawable.ic_delete);

        Integer[] imageId = imageIdList.toArray(new Integer[imageIdList.size()]);

        HomeActivityCustomAdapter adapter = new HomeActivityCustomAdapter(this, itemName, imageId);
        mListView.setAdapter(adapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("setBackgroundDrawable")
            @TargetApi(14)
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Position 0 is the template row and position 1 is the campaign row, matching the
                // order built above. Both rows fetch organization info; the answer comes back
                // through mMessageReceiver.
                switch (position) {
                    case 0:
                        // Template View Button clicked
                        isViewTemplateButtonClicked = true;
                        isActiveCampaignButtonClicked = false;
                        // Request and deserialize the organizations.json
                        jsonDownloader.downloadOrganizationInfo("com.fenrelia.ermsmessenger.who_triggered_home_activity");
                        break;
                    case 1:
                        // Campaign View Button clicked
                        isActiveCampaignButtonClicked = true;
                        isViewTemplateButtonClicked = false;
                        // Request and deserialize the organizations.json
                        jsonDownloader.downloadOrganizationInfo("com.fenrelia.ermsmessenger.who_triggered_home_activity");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // If type accelerometer, record time
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            checkForShake(event);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void checkForShake(SensorEvent event) {

        float[] values = event.values;
        // Movement
        float x = values[0];
        float y = values[1];
        float z = values[2];

        // The squared acceleration is divided by g squared, so a device at rest gives about 1. The
        // threshold of 8 means the acceleration magnitude must reach about 2.83 g (the square root
        // of 8) before it counts as a shake.
        float accelerationSquared = (x * x + y * y + z * z) / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
        long actualTime = System.currentTimeMillis();

        if (accelerationSquared >= 8) {
            // mSensorLastUpdate holds the time in milliseconds of the last shake that triggered a
            // download. A later shake within 200 ms is ignored, so one shake does not start a
            // burst of requests.
            if (actualTime - mSensorLastUpdate >= 200) {
                mSensorLastUpdate = actualTime;

                // Shakes only refresh the hotline when the organization's info last received has it on.
                if (isHotlineGlobalIntroductionOn) {
                    jsonDownloader.downloadHotlineStatus(true);
                }
            }
        }
    }

    private class HotlineGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false lets the down event still reach the WebView through its touch
            // listener.
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {

            // A double tap only refreshes the hotline when the organization's info last received has it on.
            if (isHotlineGlobalIntroductionOn) {
                jsonDownloader.downloadHotlineStatus(true);
            }

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Returning true makes the WebView's touch listener consume scroll moves, so the
            // WebView itself does not receive them.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Returning true makes the WebView's touch listener consume fling moves, so the
            // WebView itself does not receive them.
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mDetector.onTouchEvent(event);
    }

    /**
     * Inflate menu elements to the ActionBar
     *
     * @param menu, menu that will be inflated
     * @return true if the menu was inflated
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_home, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_log_out:
                // create Intent
                Intent logOutIntent = new Intent(this, Login.class);

                // User selected log out, confirm selection
                showFragmentAlert(
                        Common.KEY_SENDER_IS_LOG_OUT,
                        getResources().getString(R.string.log_out_body),
                        getString(R.string.action_yes),
                        getResources().getString(R.string.action_cancel),
                        null,
                        logOutIntent, ""
                );
                break;
            case android.R.id.home:
                // Back button has been pressed
                Intent intent = new Intent(this, Login.class);
                // CLEAR_TOP returns to an existing Login instance and drops the activities above
                // it. EXIT=true is passed along to Login.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
                break;
        }

        // The super call runs even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back button has been pressed, minimize the app
     */
    @Override
    public void onBackPressed() {
        minimizeApp();
    }

    /**
     * Back key navigates back in the web view if possible
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if webview can go back
        boolean isBackEventUsed;

        // Back first walks back through the WebView history. Otherwise default handling leads to
        // onBackPressed, which minimizes the app instead of finishing it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mGlobalMessageWebView != null && mGlobalMessageWebView.canGoBack()) {
            mGlobalMessageWebView.goBack();
            isBackEventUsed = true;
        } else {
            isBackEventUsed = super.onKeyDown(keyCode, event);
        }

        return isBackEventUsed;
    }

    private void minimizeApp() {
        // Launching the home screen sends this task to the background while Home stays alive.
        Intent minimizeApp = new Intent(Intent.ACTION_MAIN);
        minimizeApp.addCategory(Intent.CATEGORY_HOME);
        minimizeApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        minimizeApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(minimizeApp);
    }

    /**
     * Show Alert Message
     *
     * @param sender          - Identifies who called the Alert Dialog
     * @param message         - message that will be displayed
     * @param positiveString  - positive response string
     * @param negativeString  - negative response string
     * @param neutralString   - neutral/other response String
     * @param intent          - intent to switch to a new activity class
     * @param directoryToSave - The directory to call when trying to remove aud file
     */
    private void showFragmentAlert(int sender, String message, String positiveString, String negativeString, String neutralString, Intent intent, String directoryToSave) {
        // Find the tag of the fragment already attached to the activity
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialog");
        // Any alert already tagged "dialog" is removed in the same transaction, so at most one
        // alert is shown at a time.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }

        // Create and show the dialog.
        AlertGenerator.newInstance(
                sender,
                message,
                positiveString,
                negativeString,
                neutralString,
                intent,
                directoryToSave,
                Home.this).show(fragmentTransaction, "dialog");
    }

    /**
     * Sets all variables in the Login activity SharedPreferences
     */
    private void triggerLogOutPreferences() {

        // The organization is read first and written back, so it survives logout while the
        // credentials and tokens are cleared.
        String restoredUserOrganization = mPreferences.getString("com.fenrelia.ermsmobile.organization_key", "");

        // Delete all previously saved login data to force login
        SharedPreferences.Editor editor = mPreferences.edit();

        editor.putString("com.fenrelia.ermsmobile.id_key", "");
        editor.putString("com.fenrelia.ermsmobile.organization_key", restoredUserOrganization);
        editor.putString("com.fenrelia.ermsmobile.password_key", "");
        editor.putString("com.fenrelia.ermsmobile.app_password_from_server", "");
        editor.putString("com.fenrelia.ermsmobile.token_from_server", "");
        editor.putBoolean("com.fenrelia.ermsmobile.user_authenticated", false);
        // This marks a voluntary logout and not a forced one.
        editor.putBoolean("com.fenrelia.ermsmobile.user_logged_out", true);
        editor.putBoolean("com.fenrelia.ermsmobile.user_was_forced_out", false);
        editor.apply();

        // Delete stored audio files from internal storage
        ResetAndRestoreSettings resetAndRestoreSettings = new ResetAndRestoreSettings();
        resetAndRestoreSettings.deleteStoredAudioFilesForNonMatchingTemplates(this, "");

        // Start login activity
        Intent goToLoginActivity = new Intent(this, Login.class);
        // CLEAR_TOP removes activities above Login if Login is already in the task.
        goToLoginActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(goToLoginActivity);
    }

    /**
     * Local function for Toasting Hotline Update message to user
     *
     * @param isHotlineMessageNull - identifies whether the Hotline message was null or Empty
     */
    private void toastHotlineUpdate(boolean isHotlineMessageNull) {

        // Report to user if successful and message was updated
        if (isHotlineGlobalIntroductionOn) {
            // Local string value that holds the toast message to display
            String toastMessageToDisplay;

            // If Hotline message was not null or Empty
            if (!isHotlineMessageNull) {
                toastMessageToDisplay = getString(R.string.toast_hotline_updated);
            } else {
                toastMessageToDisplay = getString(R.string.toast_hotline_updated_no_message);
            }

            // Check that custom Toast class is not null
            if (customToastMessage == null) {
                customToastMessage = new CustomToastMessage();
            }
            // Display Toast message
            customToastMessage.displayCustomToastMessage(this, toastMessageToDisplay, (int) mGlobalMessageWebView.getY() + ActionBarHeight.getActionBarHeight(this), Gravity.TOP, 0, true, true);
        }
    }
}
