package com.lordenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.data.SharedDataSet;
import com.fenrelia.ermsmessenger.utility.BlankAndNullCheck;
import com.fenrelia.ermsmessenger.utility.Common;
import com.fenrelia.ermsmessenger.utility.HandleVolleyErrors;
import com.fenrelia.ermsmessenger.utility.TimberDebugger;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The JsonDownloader class fills in web app-generated listeners with data/info received from the web app
 */

@SuppressLint("Registered")
public class JsonDownloader extends AppCompatActivity {

    /**
     * This is static and reassigned by each constructor call. Listeners read it when responses
     * arrive.
     */
    private static SharedPreferences mPreferences;
    private static String mCustomerLogoUrl;
    private static String mShortServiceName;
    private static String mRestoredAppPasswordFromServer;
    private static String mRestoredAppTokenFromServer;
    private String mStakeholderTypeCode;

    /**
     * This is static. downloadHotlineStatus sets it and hotlineListener reads it when the response
     * arrives, so the value from the most recent call is the one broadcast.
     */
    private static boolean isUpdateRequestFromUser;

    /**
     * This is set by downloadOrganizationInfo, reset to empty by the constructor, and read by this
     * instance's org-info listener and broadcastValidationInfo.
     */
    private String mSender;

    /**
     * This receives the same progress bar and dialog, so error dialogs can work with the same
     * widgets.
     */
    private final HandleVolleyErrors volleyErrors;

    /**
     * Either of these may be null, and every use checks for that first.
     */
    private final ProgressBar mDownloadDataProgressBar;
    private final ProgressDialog mDownloadDataProgressDialog;
    /**
     * This Activity serves as the context for broadcasts, request queues and string resources.
     */
    private final Activity mContext;
    /**
     * This is set only by downloadTemplates and may be null. A later call replaces it.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * These are per-attempt timeouts in seconds, passed to retryPolicy. For example, the middle
     * value of 5 becomes 5000 ms.
     */
    private static final int RETRY_PERIOD_LOWER_LIMIT_IN_SECONDS = 3;
    private static final int RETRY_PERIOD_MIDDLE_LIMIT_IN_SECONDS = 5;
    private static final int RETRY_PERIOD_UPPER_LIMIT_IN_SECONDS = 7;

    /**
     * Initiates a JsonDownloader
     *
     * @param context                    It is the Activity that this function will broadcast messages to
     * @param downloadDataProgressBar    It is the progress bar that will appear when Volley returns an Error
     * @param downloadDataProgressDialog It is the progress dialog that will appear when Volley returns an Error
     */
    public JsonDownloader(Activity context, ProgressBar downloadDataProgressBar,
                          ProgressDialog downloadDataProgressDialog) {
        //Declare/Instantiate progress bar
        mDownloadDataProgressBar = downloadDataProgressBar;

        //Declare/Instantiate progress dialog
        mDownloadDataProgressDialog = downloadDataProgressDialog;

        //Declare/Instantiate activity context
        mContext = context;

        //Declare/Instantiate sender
        mSender = "";

        //Declare/Instantiate HandleVolleyErrors
        volleyErrors = new HandleVolleyErrors(context, downloadDataProgressBar, downloadDataProgressDialog);

        //Initiate sharedPreferences
        mPreferences = context.getSharedPreferences(
                Common.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);

        //Restore source password
        mRestoredAppPasswordFromServer = mPreferences.getString(
                Common.KEY_APP_PASSWORD_FROM_SERVER, "");

        //Restore source token
        mRestoredAppTokenFromServer = mPreferences.getString(
                Common.KEY_APP_TOKEN_FROM_SERVER, "");

        //Plant Timber
        if (Timber.treeCount() == 0) Timber.plant(new TimberDebugger());
    }

    /**
     * Initiates URL encoding on String
     *
     * @param urlString Unencoded String
     * @return Encoded String
     */
    @SuppressLint("NewApi")
    private String encodeUrlString(String urlString) {
        // URLEncoder applies form encoding, so spaces become "+" and reserved characters are
        // percent-escaped. For example, "a b/c" becomes "a+b%2Fc".
        try {
            urlString = URLEncoder.encode(urlString, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Timber.e(e, "UnsupportedEncodingException encoding Error");
        }
        return urlString;
    }

    /**
     * Creates Basic HTTP Authorization header
     *
     * @param username Self Explanatory
     * @param password Self Explanatory
     * @return Map of Authorization header
     */
    private HashMap<String, String> createBasicAuthHeader(String username, String password) {
        HashMap<String, String> headerMap = new HashMap<>();

        // The stored token is sent as the user name and the stored app password as the password.
        String credentials = username + ":" + password;
        // NO_WRAP keeps the encoded value on one line, because a line break inside a header value
        // would split the header. For example, "user:pw" becomes "dXNlcjpwdw==".
        String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        headerMap.put("Authorization", "Basic " + base64EncodedCredentials);
        // For example, this gives "en-US". A locale with no country gives a value such as "en-".
        headerMap.put("Accept-Language", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());

        return headerMap;
    }

    /**
     * Web app-generated Listener that receives Volley Errors (if any)
     *
     * @param sender                 It is a String representing the method that has initiated web app communication
     * @param isHomeScreenRequested  Flag passed on to the error alert dialog for errors triggered by home screen calls
     * @param isSenderUsingTemplateId A flag that indicates the sender is either using or can accept the campaign ID
     *                               as input
     * @return It returns an error listener
     */
    private Response.ErrorListener JsonResponseErrorListener(final String sender, final boolean isHomeScreenRequested, final boolean isSenderUsingTemplateId) {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                //Generate error code
                int errorCode = volleyErrors.GenerateVolleyErrorCode(error);

                //Hide progress bar, if enabled
                if (mDownloadDataProgressBar != null) {
                    // Progress is hidden on every error, whichever sender started the request.
                    mDownloadDataProgressBar.setVisibility(View.GONE);
                }
                //Dismiss progress dialog, if enabled and showing
                if (mDownloadDataProgressDialog != null && mDownloadDataProgressDialog.isShowing()) {
                    mDownloadDataProgressDialog.dismiss();
                }

                // A failed token query broadcasts the forced-out state and always shows the dialog
                // with the home-screen flag set. For other senders, the dialog is shown unless the
                // sender is the default_error marker used by uploadAppVersion, so that upload
                // fails silently.
                if (!sender.equals("queryTokenValidity")) {
                    //Trigger error alert dialog, except when its Sender actually is of a case below
                    if (!sender.equals(Common.KEY_DEFAULT_ERROR)) {
                        volleyErrors.errorAlertDialog(errorCode, false, false, isHomeScreenRequested, isSenderUsingTemplateId);
                    }

                    // A template upload failure broadcasts after the dialog has been requested, so
                    // the started state set by uploadTemplate can be cleared.
                    if (sender.equals("uploadTemplate")) {
                        //Template upload failed
                        broadcastTemplateUploadFailed();
                    }

                    // A campaign the server no longer knows could not be stopped: the screen shows
                    // its failure message and loads the list again.
                    if (sender.equals("uploadCampaignToBeStopped") && errorCode == 404) {
                        broadcastCampaignCancelCompleted(false);
                    }
                } else {
                    //Token is now invalid
                    broadcastTokenInvalid(true);

                    //Trigger error alert dialog
                    volleyErrors.errorAlertDialog(errorCode, false, false,
                            true, isSenderUsingTemplateId);

                }

            }
        };

    }

    /**
     * If something with the upload template attempt went wrong, the following broadcast handler indicates that failure
     */
    private void broadcastTemplateUploadFailed() {
        //Instantiate basicIntent
        Intent intent = new Intent(Common.KEY_INTENT);

        //Add boolean extra to it
        intent.putExtra(Common.KEY_TEMPLATE_UPLOAD_FAILED, false);

        //Broadcast it to the receiver
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Broadcast Handler Method to signify the state of the current token
     *
     * @param isTokenInvalid Value of the forced-out extra; {@code true} when the token was rejected
     */
    private void broadcastTokenInvalid(boolean isTokenInvalid) {
        //Instantiate basicIntent
        Intent intent = new Intent(
                Common.KEY_INTENT);

        //Add boolean extra to it
        intent.putExtra(Common.KEY_USER_FORCED_LOGOUT, isTokenInvalid);

        //Broadcast it to the receiver
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Extends the waiting period for the request
     *
     * @param durationInSeconds How long to wait for the request to run
     * @param request           The request in question
     */
    private void retryPolicy(StringRequest request, int durationInSeconds) {

        // The first argument is the per-attempt timeout in milliseconds, followed by the retry
        // count and the backoff multiplier. With 5 seconds and the default multiplier of 1, the
        // timeouts run 5000, 10000 and 20000 ms across the three attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(
                (int) TimeUnit.SECONDS.toMillis(durationInSeconds),

                //Retry up to 2 times
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        );
    }

    /**
     * Cancels all web app-communicating actions with the server
     */
    public void cancelJsonAction() {

        //The app-wide queue, where every request of this class is queued
        RequestQueue requestQueue = JsonParserVolley.getInstance(mContext).getRequestQueue();

        //Cancel all requests tagged with the cancel tag
        requestQueue.cancelAll(Common.KEY_JSON_CANCEL_REQUEST_TAG);
    }

    /**
     * Token Validity Querier
     */
    public void queryTokenValidity() {

        //Map body of the GET request
        Map<String, Object> body = new HashMap<>();

        //Instantiate JSONObject
        JSONObject json = new JSONObject(body);

        //Create token query GET request
        JsonParserVolleySubclass getRequest = new JsonParserVolleySubclass(
                Request.Method.GET,
                "https://www.alerts.example/webservices/mobile/api/mobilelogin/",
                createBasicAuthHeader(mRestoredAppTokenFromServer,
                        mRestoredAppPasswordFromServer),
                json.toString(),
                tokenQueryListener,
                JsonResponseErrorListener("queryTokenValidity", false, false));

        //Add request to queue
        JsonParserVolley.getInstance(mContext).addToRequestQueue(getRequest);

    }

    /**
     * Generates Token Query Response
     */
    private final Response.Listener<Integer> tokenQueryListener = new Response.Listener<Integer>() {

        @Override
        public void onResponse(Integer response) {

            // Only 200 and 204 broadcast the token as accepted, and any other success value sends
            // nothing. Rejection arrives through the error listener instead, which broadcasts the
            // forced-out state.
            switch (response) {
                case 200:
                case 204:
                    //Token is valid
                    broadcastTokenInvalid(false);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * JSON Listener for GET Request for Org Info
     */
    private final Response.Listener<String> organizationInfoListener = new Response.Listener<String>() {
        // Every field below is required, and a missing key throws before anything is broadcast. In
        // that case the progress bar also stays visible, because it is hidden only after parsing.
        @Override
        public void onResponse(String response) {
            try {
                //Create a new JSONObject according to the response
                JSONObject obj = new JSONObject(response);

                //Build logo URL from the encoded logo GUID
                mCustomerLogoUrl = "https://www.alerts.example/fsm_getfile.cfm?guidname=" +
                        encodeUrlString(obj.getString("Logo")) +
                        Common.IMAGE_URL_STRING_END;

                //Short Service Name
                mShortServiceName = obj.getString("ShortServiceName");

                //User Id Alias
                String userIdAlias = obj.getString("UserIdAlias");

                //Acquire permissions nested JSONObject
                JSONObject permissions = obj.getJSONObject("StakeholderPermissions");

                //Permission settings for Device Order
                boolean isDeviceOrderOn = permissions.getBoolean("DeviceOrder");

                //Permission settings for Contact Info
                boolean isContactInfoOn = permissions.getBoolean("ContactInfo");

                //Permission settings for Hotline Group Status
                boolean isHotlineGroupStatusOn = permissions.getBoolean("HotlineGroupStatus");

                //Permission settings for Messenger Send
                boolean isMessengerSendOn = permissions.getBoolean("MessengerSend");

                //Permission settings for Hotline Global Introduction
                boolean isHotlineGlobalIntroductionOn = permissions.getBoolean("HotlineGlobalIntroduction");

                //Hide progress bar
                if (mDownloadDataProgressBar != null) {
                    mDownloadDataProgressBar.setVisibility(View.GONE);
                }

                //Count number of languages available
                JSONArray array = obj.getJSONArray("Languages");

                //Set language count as SharedPreference
                mPreferences.edit().putInt(Common.KEY_ORG_INFO_LANGUAGE_COUNT, array.length()).apply();

                // The home-activity sender saves the settings and updates the home screen. Any
                // other value, including the empty string set by the constructor, takes the
                // login-validation broadcast instead.
                if (mSender.equals(Common.KEY_TRIGGER_NAME_HOME)) {
                    //Save data to SharedPreferences
                    saveData(
                            isDeviceOrderOn,
                            isContactInfoOn,
                            isHotlineGroupStatusOn,
                            isHotlineGlobalIntroductionOn,
                            userIdAlias,
                            isMessengerSendOn);

                    //Broadcast to home screen
                    broadcastHomeScreenContent(isMessengerSendOn);
                } else {
                    //Validate org-info credentials
                    broadcastValidationInfo(array.length(), userIdAlias, isMessengerSendOn);
                }
            } catch (JSONException e) {
                // A parse failure is only logged, and no broadcast tells the caller.
                Timber.e(new RuntimeException(e), "Org Info Error");
            }

        }
    };

    /**
     * GET Request for Organization Info
     *
     * @param sender It identifies the caller; {@code Common.KEY_TRIGGER_NAME_HOME} saves the data
     *               and updates the home screen
     */
    public void downloadOrganizationInfo(final String sender) {

        // mSender is read again when the response arrives. A later call on this JsonDownloader
        // made before then replaces the value the listener sees.
        mSender = sender;

        //Create a new StringRequest
        StringRequest getRequest = new StringRequest(
                Request.Method.GET,
                "https://www.alerts.example/webservices/mobile/api/organizationinfo/",
                organizationInfoListener,
                JsonResponseErrorListener(sender, false, false)) {
            // getHeaders is called when Volley sends each attempt, so the headers use the stored
            // token values at that time.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return createBasicAuthHeader(mRestoredAppTokenFromServer,
                        mRestoredAppPasswordFromServer);
            }
        };

        //Tag the request so that cancelJsonAction can cancel it
        getRequest.setTag(Common.KEY_JSON_CANCEL_REQUEST_TAG);

        //Set retry period to a middle limit
        retryPolicy(getRequest, RETRY_PERIOD_MIDDLE_LIMIT_IN_SECONDS);

        //Add to JsonParserVolley Queue
        JsonParserVolley.getInstance(mContext).addToRequestQueue(getRequest);

    }

    /**
     * Does Automatic Org-info Saving
     *
     * @param isDeviceOrderEnabled         It is a {@code boolean} flag for Device Order status
     * @param isContactInfoEnabled         It is a {@code boolean} flag for Contact Info status
     * @param isHotlineGroupStatusEnabled  It is a {@code boolean} flag for Hotline Group Status
     * @param isHotlineGlobalIntroductionEnabled It is a {@code boolean} flag for Hotline Global Introduction
     * @param userIdAlias The organization's alias for the user ID
     * @param isMessengerSendEnabled Messenger Send status
     */
    private void saveData(boolean isDeviceOrderEnabled, boolean isContactInfoEnabled, boolean isHotlineGroupStatusEnabled,
                          boolean isHotlineGlobalIntroductionEnabled, String userIdAlias, boolean isMessengerSendEnabled) {
        //Save source settings status to boolean values
        //Save device order settings
        //Save contact info settings
        //Save hotline group status settings
        //Save hotline global introduction settings
        //Save localized user id/login id
        //Save message send settings

        //Create shared preferences editor
        SharedPreferences.Editor editor = mPreferences.edit();

        editor.putBoolean(Common.KEY_DEVICE_ORDER_STATUS,
                isDeviceOrderEnabled);
        editor.putBoolean(Common.KEY_CONTACT_INFO_STATUS,
                isContactInfoEnabled);
        editor.putBoolean(Common.KEY_HOTLINE_GROUP_STATUS,
                isHotlineGroupStatusEnabled);
        editor.putBoolean(Common.KEY_HOTLINE_GLOBAL_INTRO_STATUS,
                isHotlineGlobalIntroductionEnabled);
        // This key uses a different prefix from its neighbours, and broadcastValidationInfo sends
        // it too. Readers must use this exact string.
        editor.putString(Common.KEY_USER_ID_ALIAS, userIdAlias);
        editor.putBoolean(Common.KEY_CAN_SEND_MESSAGE, isMessengerSendEnabled);

        // apply writes all six values in one asynchronous commit.
        editor.apply();
    }

    /**
     * Broadcast Handler Method that receives data from the Org-info GET Listeners and sends it to the
     * Home Activity
     *
     * @param isMessengerSendEnabled Flag that dictates if user can send a Messenger campaign
     */
    private void broadcastHomeScreenContent(boolean isMessengerSendEnabled) {
        //Instantiate basicIntent
        Intent intent = new Intent(
                Common.KEY_INTENT);

        //Add boolean extra to it
        intent.putExtra(Common.KEY_GENERATE_MENU_SELECTION, true);

        //Add image URI extra to it
        intent.putExtra(Common.PROPERTY_IMAGE_URL,
                mCustomerLogoUrl);

        //Add short service name extra to it
        intent.putExtra(Common.PROPERTY_SHORT_SERVICE_NAME,
                mShortServiceName);

        // This key matches the preference that saveData writes.
        intent.putExtra(Common.KEY_CAN_SEND_MESSAGE, isMessengerSendEnabled);

        //Broadcast it to the receiver
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Generates Log-in Validation Response
     *
     * @param languageCount                 It is the number of languages acknowledged by the user's organization
     * @param userIdAlias The organization's alias for the user ID
     * @param isMessengerSendEnabled At the time of login, it communicates whether or not the organization of
     *                               the currently-logged in user is allowed to send a Messenger template
     */
    private void broadcastValidationInfo(int languageCount, String userIdAlias, boolean isMessengerSendEnabled) {
        //Instantiate basicIntent
        Intent intent = new Intent(
                Common.KEY_INTENT);

        //Add boolean extra to it
        intent.putExtra(Common.KEY_ORG_INFO_LANGUAGE_COUNT, languageCount);

        // This key matches the one saveData stores the alias under.
        intent.putExtra(Common.KEY_USER_ID_ALIAS, userIdAlias);

        intent.putExtra(Common.KEY_CAN_SEND_MESSAGE, isMessengerSendEnabled);

        // The sender is forwarded so the receiver can tell which caller asked for the org
        // info.
        intent.putExtra(Common.KEY_WHO_IS_THE_TRIGGER, mSender);

        //Broadcast it to the receiver
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * POST Request for App Version Upload
     */
    public void uploadAppVersion(HashMap<String, Integer> appVersion) {

        //Instantiate body object
        JSONObject json = new JSONObject(appVersion);

        // The headers are fixed when the request is built, unlike the StringRequest paths, which
        // build them per attempt. This request sets no retry policy.
        JsonParserVolleySubclass postRequest = new JsonParserVolleySubclass(
                Request.Method.POST,
                "https://www.alerts.example/webservices/mobile/api/appversion/",
                createBasicAuthHeader(mRestoredAppTokenFromServer,
                        mRestoredAppPasswordFromServer),
                json.toString(),
                uploadAppVersionListener,
                JsonResponseErrorListener(Common.KEY_DEFAULT_ERROR, false, false));

        //Set tag to cancel when necessary
        postRequest.setTag(Common.KEY_JSON_CANCEL_REQUEST_TAG);

        //Add request to the queue
        JsonParserVolley.getInstance(mContext).addToRequestQueue(postRequest);


    }

    /**
     * Generates Upload App Version Response
     */
    private final Response.Listener<Integer> uploadAppVersionListener = new Response.Listener<Integer>() {

        // A successful version upload needs no follow-up.
        @Override
        public void onResponse(Integer response) {

        }
    };

    /**
     * Generates Hotline information status and broadcasts the status message
     */
    private final Response.Listener<String> hotlineListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

            try {
                //Create a new JSONObject according to the response
                JSONObject obj = new JSONObject(response);

                //Broadcast the Hotline status message
                broadcastHotlineStatusMessage(obj.getString("Status"), isUpdateRequestFromUser);

            } catch (JSONException e) {
                Timber.e(new RuntimeException(e), "Hotline Error");
            }

        }
    };

    /**
     * GET Request for Hotline Status
     * @param isUpdateRequestFromUser Flag that indicates if an update was triggered by user
     */
    public void downloadHotlineStatus(boolean isUpdateRequestFromUser) {

        // The flag is stored statically because the shared listener has no other way to receive
        // it.
        JsonDownloader.isUpdateRequestFromUser = isUpdateRequestFromUser;

        StringRequest getRequest = new StringRequest(
                Request.Method.GET,
                "https://www.alerts.example/webservices/mobile/api/hotlineglobalstatus/",
                hotlineListener,
                JsonResponseErrorListener("", false, false)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return createBasicAuthHeader(mRestoredAppTokenFromServer,
                        mRestoredAppPasswordFromServer);
            }
        };

        //Tag the request so that cancelJsonAction can cancel it
        getRequest.setTag(Common.KEY_JSON_CANCEL_REQUEST_TAG);

        //Set retry period to a lower limit
        retryPolicy(getRequest, RETRY_PERIOD_LOWER_LIMIT_IN_SECONDS);

        //Add to JsonParserVolley Queue
        JsonParserVolley.getInstance(mContext).addToRequestQueue(getRequest);

    }

    /**
     * Broadcast Handler Method that receives data from the Hotline Response Listener and broadcasts it
     * @param hotlineMessage It is the hotline status message to be broadcasted
     * @param isUpdateRequestFromUser Flag that indicates if an update was triggered by user
     */
    private void broadcastHotlineStatusMessage(String hotlineMessage, boolean isUpdateRequestFromUser) {

        //Instantiate basicIntent
        Intent intent = new Intent(
                Common.KEY_INTENT);

        //Add string extra to it containing the hotline status message
        intent.putExtra(Common.KEY_HTML_HOTLINE_STATUS_MESSAGE, hotlineMessage);

        //Add boolean to indicate if the update was requested by the user
        intent.putExtra(Common.KEY_HOTLINE_UPDATE_FROM_USER, isUpdateRequestFromUser);

        //Broadcast it to the receiver
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

    }

    /**
     * Stores the Stakeholder Type Code and requests its details
     */
    private final Response.Listener<String> myProfileListener = new Response.Listener<String>() {
        // The profile response stores the type code and then chains the stakeholder request. If
        // StakeholderTypeCode is missing, the second request never starts.
        @Override
        public void onResponse(String response) {

            try {
                //Create a new JSONObject according to the response
                JSONObject obj = new JSONObject(response);

                //Store code to class variable
                mStakeholderTypeCode = obj.getString("StakeholderTypeCode");

                //Start next request as long as code was acquired
                downloadStakeHolderInfo();

            } catch (JSONException e) {
                Timber.e(new RuntimeException(e), "StakeHolder Code Error");
            }

        }
    };

    /**
     * Downloads Profile Information (Stakeholder Type Code Only)
     */
    public void downloadProfileInfoStakeHolderTypeCode() {

        StringRequest getRequest = new StringRequest(
                Request.Method.GET,
                "https://www.alerts.example/webservices/mobile/api/myprofile/",
                myProfileListener,
                JsonResponseErrorListener("", false, false)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return createBasicAuthHeader(mRestoredAppTokenFromServer,
                        mRestoredAppPasswordFromServer);
            }
        };

        //Tag the request so that cancelJsonAction can cancel it
        getRequest.setTag(Common.KEY_JSON_CANCEL_REQUEST_TAG);

        //Set retry period to a lower limit
        retryPolicy(getRequest, RETRY_PERIOD_LOWER_LIMIT_IN_SECONDS);

        //Add to JsonParserVolley Queue
        JsonParserVolley.getInstance(mContext).addToRequestQueue(getRequest);

    }

    /**
     * Stores Stakeholder Information
     */
    private final Response.Listener<String> stakeHolderListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

            try {
                //Create a new JSONObject according to the response
                JSONObject obj = new JSONObject(response);

                //Create a new array so we can acquire the 'Fields' array
                JSONArray jsonFields = obj.getJSONArray("Fields");

                // The Fields array is stored as JSON text in preferences, replacing any earlier
                // value, and nothing is broadcast.
                mPreferences.edit()
                        .putString(Common.KEY_DEVICE_ORDER_DETAILS_JSON, jsonFields.toString()).apply();
            } catch (JSONException e) {
                Timber.e(new RuntimeException(e), "StakeHolder Details Error");
            }
        }
    };

    /**
     * Downloads Stakeholder Details
     */
    private void downloadStakeHolderInfo() {

        // This relies on mStakeholderTypeCode having been set by myProfileListener just
        // before. The code is URL-encoded into the query string.
        StringRequest getRequest = new StringRequest(
                Request.Method.GET,
                "https://www.alerts.example/webservices/mobile/api/stakeholdertypes/?id=" + encodeUrlString(mStakeholderTypeCode),
                stakeHolderListener,
                JsonResponseErrorListener("", false, false)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return createBasicAuthHeader(mRestoredAppTokenFromServer,
                        mRestoredAppPasswordFromServer);
            }
        };

        //Tag the request so that cancelJsonAction can cancel it
        getRequest.setTag(Common.KEY_JSON_CANCEL_REQUEST_TAG);

        //Set retry period to a middle limit
        retryPolicy(getRequest, RETRY_PERIOD_MIDDLE_LIMIT_IN_SECONDS);

        //Add to JsonParserVolley Queue
        JsonParserVolley.getInstance(mContext).addToRequestQueue(getRequest);
    }

    /**
     * Generates Template Information
     */

    private final Response.Listener<String> downloadTemplateListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

            //Hide pull to refresh dot
            if (mSwipeRefreshLayout != null) {
                // The refresh indicator is stopped on any success before parsing, so a malformed
                // body still stops it.
                mSwipeRefreshLayout.setRefreshing(false);
            }

            try {

                //Create a new array according to the response
                JSONArray array = new JSONArray(response);

                // An empty template array sends no broadcast.
                if (array.length() > 0) {
                    templateData(array.toString());
                }

            } catch (Exception e) {
                Timber.e(new RuntimeException(e), "No Templates Found");
            }
        }
    };

    /**
     * GET Request for Templates
     */
    public void downloadTemplates(SwipeRefreshLayout swipeRefreshLayout) {

        // This is stored so the listener can stop the indicator when the response arrives.
        mSwipeRefreshLayout = swipeRefreshLayout;

        //Pull to refresh dot begins
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }

        StringRequest getRequest = new StringRequest(
                Request.Method.GET,
                "https://www.alerts.example/webservices/mobile/api/templates/",
                downloadTemplateListener,
                JsonResponseErrorListener("downloadTemplates", false, false))
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return createBasicAuthHeader(mRestoredAppTokenFromServer,
                        mRestoredAppPasswordFromServer);
            }
        };

        //Tag the request so that cancelJsonAction can cancel it
        getRequest.setTag(Common.KEY_JSON_CANCEL_REQUEST_TAG);

        //Set retry period to a middle limit
        retryPolicy(getRequest, RETRY_PERIOD_MIDDLE_LIMIT_IN_SECONDS);

        //Add to JsonParserVolley Queue
        JsonParserVolley.getInstance(mContext).addToRequestQueue(getRequest);

    }

    /**
     * Received as a result of successful downloadTemplates web app call
     *
     * @param jsonArray It is the JSON string containing template information received from the web app
     */
    private void templateData(String jsonArray) {

        //Instantiate basicIntent
        Intent intent = new Intent(
                Common.KEY_INTENT);
        //Add string extra to it
        intent.putExtra(Common.KEY_TEMPLATE_DETAILS_JSON, jsonArray);
        //Broadcast it to the receiver
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

    }

    /**
     * Generates HEAD Response
     */
    private final Response.Listener<Integer> checkForValidTemplateIdListener = new Response.Listener<Integer>() {
        @Override
        public void onResponse(Integer response) {

            // Only 204 counts as a valid template ID; 200 and other success codes broadcast
            // nothing. Errors go to the error listener with the template-ID flag set.
            switch (response) {

                case 204:
                    //Signifies a 'No Content' response - the Template ID is a valid one
                    broadcastTemplateIdValid();
                    break;

                default:
                    break;

            }

        }
    };

    /**
     * HEAD Request for Template ID Validation
     *
     * @param templateId It is the Template ID that is to be checked by the app
     */
    public void checkForValidTemplateId(String templateId) {

        // HEAD carries no body; only the status code is used. A trimmed ID "a b" gives
        // ".../templates/a+b/".
        JsonParserVolleySubclass headRequest = new JsonParserVolleySubclass(
                Request.Method.HEAD,
                "https://www.alerts.example/webservices/mobile/api/templates/" + encodeUrlString(templateId.trim()) + "/",
                createBasicAuthHeader(mRestoredAppTokenFromServer,
                        mRestoredAppPasswordFromServer),
                checkForValidTemplateIdListener,
                JsonResponseErrorListener("", false, true));

        //Tag the request so that cancelJsonAction can cancel it
        headRequest.setTag(Common.KEY_JSON_CANCEL_REQUEST_TAG);

        //Add request to queue
        JsonParserVolley.getInstance(mContext).addToRequestQueue(headRequest);
    }

    /**
     * Broadcast for BroadcastManager - Template ID is Valid
     */
    private void broadcastTemplateIdValid() {
        //Instantiate basicIntent
        Intent intent = new Intent(
                Common.KEY_INTENT);
        //Add boolean extra to it
        intent.putExtra(Common.KEY_TEMPLATE_ID_IS_VALID, true);
        //Broadcast it to the receiver
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Generates Template Upload Response
     */
    private Response.Listener<JsonDownloader> uploadTemplateListener() {
        // The parsed response object is ignored; only the arrival of a successful response
        // triggers the completed broadcast.
        return new Response.Listener<JsonDownloader>() {

            @Override
            public void onResponse(JsonDownloader response) {

                //Broadcast that template was uploaded successfully
                broadcastTemplateUploadedSuccessfully();

            }
        };
    }

    /**
     * POST Request for Template Upload
     */
    public void uploadTemplate(String templateId) {

        // The upload data comes from the shared singleton and may be null, which is checked below.
        List<Map> campaignUploadData = SharedDataSet.getInstance().getCampaignUploadData();

        //Instantiate campaignOptions body
        HashMap<String, Object> body = new HashMap<>();

        //Instantiate confirmTypeValue
        Integer confirmTypeValue;

        // The body is filled only when at least one of these five modification flags is set.
        // Otherwise body stays empty and the POST goes out with an empty string as its content.
        if (mPreferences
                .getBoolean(Common.KEY_ACKNOWLEDGEMENT_MODIFIED, false) ||

                mPreferences
                        .getBoolean(Common.KEY_ALL_DEVICES_MESSAGE_MODIFIED, false)
                ||
                mPreferences
                        .getBoolean(Common.KEY_INDIVIDUAL_DEVICES_MESSAGE_MODIFIED, false)
                ||
                mPreferences
                        .getBoolean(Common.KEY_DEVICE_DETAILS_USER_TOGGLED_CONTENT, false)
                ||
                mPreferences
                        .getBoolean(Common.KEY_ACKNOWLEDGEMENT_TEMPORARILY_DISABLED, false)
                ) {

            //Default confirm type
            confirmTypeValue = 2;

            //Use the acknowledgement confirm type if acknowledgements are enabled
            //and were not disabled by a modification
            if (!mPreferences.getBoolean(Common.KEY_ACKNOWLEDGEMENT_MODIFIED_BUT_DISABLED, false)) {
                // Confirm type 3 is used only when acknowledgements were enabled at launch or
                // afterwards, and were not disabled by a modification. In every other case the
                // value stays 2.
                if (mPreferences.getBoolean(Common.KEY_ACKNOWLEDGEMENTS_ENABLED_AT_LAUNCH, false) ||
                        mPreferences.getBoolean(Common.KEY_ACKNOWLEDGEMENTS_ENABLED_AFTER_LAUNCH, false)
                        ) {
                    confirmTypeValue = 3;
                }
            }

            Map<String, Integer> campaignOptionsMap = new HashMap<>();

            campaignOptionsMap.put("ConfirmTypeId", confirmTypeValue);
            body.put("CampaignOptions", campaignOptionsMap);

            // Without upload data the body holds only CampaignOptions, so size stays at 1 and no
            // JSON is sent.
            if (campaignUploadData != null) {
                body.put("Messages", campaignUploadData);
            }
        }

        //Template send URL
        final String url = "https://www.alerts.example/webservices/mobile/api/templates/" + encodeUrlString(templateId.trim()) + "/send/";

        String jsonContent = "";

        //Content to send
        if (body.size() > 1) {
            //Only send a body when both campaign options and messages are present

            //Instantiate Gson
            Gson gson = new Gson();

            // The result has this shape: {"CampaignOptions":{"ConfirmTypeId":3},"Messages":[...]}.
            jsonContent = gson.toJson(body);
        }

        // This sets no retry policy, so Volley's default policy applies.
        GsonRequest<JsonDownloader> postRequest = new GsonRequest<>(
                Request.Method.POST,
                url,
                JsonDownloader.class,
                createBasicAuthHeader(mRestoredAppTokenFromServer,
                        mRestoredAppPasswordFromServer),
                jsonContent,
                uploadTemplateListener(),
                JsonResponseErrorListener("uploadTemplate", false, true));

        //Set tag so when necessary, we can choose to cancel this request
        postRequest.setTag(Common.KEY_JSON_CANCEL_REQUEST_TAG);

        //Add postRequest to queue
        JsonParserVolley.getInstance(mContext).addToRequestQueue(postRequest);

        // The started broadcast fires right after the request is queued, before any response.
        // Receivers therefore always see it before the completed broadcast or the failure dialog.
        broadcastTemplateUploadedStarted();

    }

    /**
     * Broadcast for BroadcastManager - Template Upload Started
     */
    private void broadcastTemplateUploadedStarted() {
        //Instantiate basicIntent
        Intent intent = new Intent(
                Common.KEY_INTENT);
        //Add boolean extra to it
        intent.putExtra(Common.KEY_TEMPLATE_UPLOAD_STARTED, true);
        //Broadcast it to the receiver
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Broadcast for BroadcastManager - Template Uploaded Successfully
     */
    private void broadcastTemplateUploadedSuccessfully() {
        //Instantiate basicIntent
        Intent intent = new Intent(
                Common.KEY_INTENT);
        //Add boolean extra to it
        intent.putExtra(Common.KEY_TEMPLATE_SEND_COMPLETED, true);
        //Broadcast it to the receiver
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Generates Single Template Response
     */
    private final Response.Listener<String> downloadSingleTemplateListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

            try {

                // An empty body is ignored without a broadcast. A missing CampaignOptions or flag
                // throws into the outer catch, which also sends nothing.
                if (response.length() != 0) {

                    //Declare force language flag
                    boolean isForceLanguage;

                    //Declare conference flag
                    boolean isConferenceEnabled;

                    //Declare transfer number flag
                    boolean isTransferNumberEnabled;

                    //Declare multi part SMS flag
                    boolean isAMultiPartSMS;

                    //Declare/Instantiate language code String ArrayList
                    ArrayList<String> languageCode = new ArrayList<>();

                    //Declare/Instantiate language name String ArrayList
                    ArrayList<String> languageName = new ArrayList<>();

                    //Create a new JSONObject according to the response
                    JSONObject obj = new JSONObject(response);

                    //Create campaign options object
                    JSONObject campaignOptions = obj.getJSONObject("CampaignOptions");

                    //Store force language value
                    isForceLanguage = campaignOptions.getBoolean("ForceLanguage");

                    //Store conference value
                    isConferenceEnabled = campaignOptions.getBoolean("Conference");

                    //Store transfer number value
                    isTransferNumberEnabled = campaignOptions.getBoolean("TransferNumber");

                    //Store multi part SMS value
                    isAMultiPartSMS = campaignOptions.getBoolean("MultiPartSMS");

                    //Create a new JSONArray which will have all languages obtained from it
                    JSONArray languagesJson = campaignOptions.getJSONArray("Languages");

                    // A language entry missing Bcp47 or Name stops this loop, but the broadcast
                    // below still goes out with the entries read so far. Because the code is added
                    // before the name, a missing Name leaves the code list one item longer.
                    try {
                        //Add all Language Codes & Names to a single respective String ArrayList
                        for (int i = 0; i < languagesJson.length(); i++) {
                            languageCode.add(languagesJson.getJSONObject(i).getString("Bcp47"));
                            languageName.add(languagesJson.getJSONObject(i).getString("Name"));
                        }
                    } catch (Exception e) {
                        Timber.e(new RuntimeException(e), "languagesJson Error");
                    }

                    //Broadcast single template info
                    broadcastSingleTemplate(languageCode, languageName, isForceLanguage,
                            isConferenceEnabled, isTransferNumberEnabled, isAMultiPartSMS, campaignOptions.toString());
                }

            } catch (Exception e) {
                Timber.e(new RuntimeException(e), "No Single Template Found");
            }
        }
    };

    /**
     * Single Template GET Request
     */
    public void downloadSingleTemplate(String templateId) {

        //Single template URL
        final String url = "https://www.alerts.example/webservices/mobile/api/templates/" + encodeUrlString(templateId.trim()) + "/";

        StringRequest getRequest = new StringRequest(
                Request.Method.GET,
                url,
                downloadSingleTemplateListener,
                JsonResponseErrorListener("", false, true))
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return createBasicAuthHeader(mRestoredAppTokenFromServer,
                        mRestoredAppPasswordFromServer);
            }
        };

        //Tag the request so that cancelJsonAction can cancel it
        getRequest.setTag(Common.KEY_JSON_CANCEL_REQUEST_TAG);

        //Set retry period to a middle limit
        retryPolicy(getRequest, RETRY_PERIOD_MIDDLE_LIMIT_IN_SECONDS);

        //Add to JsonParserVolley Queue
        JsonParserVolley.getInstance(mContext).addToRequestQueue(getRequest);
    }

    /**
     * Broadcast for BroadcastManager - Returns Single Template Information
     * @param languageCode it is an {@code ArrayList} for the language codes
     * @param languageName it is an {@code ArrayList} for the language names
     * @param isForceLanguage it is a {@code boolean} for the force language flag
     * @param isConferenceEnabled it is a {@code boolean} for the conference flag
     * @param isTransferNumberEnabled it is a {@code boolean} for the transfer number flag
     * @param isAMultiPartSMS it is a {@code boolean} for the SMS
     * @param jsonObject it is a {@code JSONObject} containing the entirety of the campaign options section
     */
    private void broadcastSingleTemplate(ArrayList<String> languageCode, ArrayList<String> languageName,
                                         boolean isForceLanguage, boolean isConferenceEnabled,
                                         boolean isTransferNumberEnabled, boolean isAMultiPartSMS, String jsonObject) {
        //Instantiate basicIntent
        Intent intent = new Intent(
                Common.KEY_INTENT);
        //Add string extra to it
        intent.putStringArrayListExtra(Common.KEY_LANGUAGE_CODE, languageCode);
        intent.putStringArrayListExtra(Common.KEY_LANGUAGE_NAME, languageName);
        intent.putExtra(Common.KEY_FORCE_LANGUAGE_ENABLED, isForceLanguage);
        intent.putExtra(Common.KEY_CALL_TRANSFER_ENABLED, isTransferNumberEnabled);
        intent.putExtra(Common.KEY_CONFERENCE_ENABLED, isConferenceEnabled);
        intent.putExtra(Common.KEY_MULTI_PART_SMS, isAMultiPartSMS);
        intent.putExtra(Common.KEY_CAMPAIGN_OPTIONS_JSON, jsonObject);
        //Broadcast it to the receiver
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Generates Recipient Count Response
     */
    private final Response.Listener<String> downloadRecipientCountListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {

                // A body that is not a JSON object, or that lacks Selected, is logged and nothing
                // is broadcast.
                if (response != null) {

                    //Instantiate JSON object for acquiring recipients count
                    JSONObject obj = new JSONObject(response);

                    //Broadcast recipients count
                    broadcastRecipientsCount(obj.getString("Selected"));
                }
            } catch (Exception e) {
                Timber.e(new RuntimeException(e), "Recipients Count Error");
            }
        }
    };

    /**
     * GET Request for Recipient Count
     * @param templateId Self Explanatory
     */
    public void downloadRecipientCount(String templateId) {

        String url = "https://www.alerts.example/webservices/mobile/api/templates/" + encodeUrlString(templateId.trim()) + "/recipients/count/";

        StringRequest getRequest = new StringRequest(
                Request.Method.GET,
                url,
                downloadRecipientCountListener,
                JsonResponseErrorListener("downloadRecipientCount", false, true)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return createBasicAuthHeader(mRestoredAppTokenFromServer,
                        mRestoredAppPasswordFromServer);
            }
        };

        //Tag the request so that cancelJsonAction can cancel it
        getRequest.setTag(Common.KEY_JSON_CANCEL_REQUEST_TAG);

        //Set retry period to a middle limit
        retryPolicy(getRequest, RETRY_PERIOD_MIDDLE_LIMIT_IN_SECONDS);

        //Add to JsonParserVolley Queue
        JsonParserVolley.getInstance(mContext).addToRequestQueue(getRequest);

    }

    /**
     * Broadcast for BroadcastManager - Returns Recipient Count
     *
     * @param count It is the number of currently-selected recipients
     */
    private void broadcastRecipientsCount(String count) {
        //Instantiate basicIntent
        Intent intent = new Intent(
                Common.KEY_INTENT);
        //Add string extra to it
        intent.putExtra(Common.KEY_RECIPIENTS_COUNT, count);
        //Broadcast it to the receiver
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Generates Recipient Response
     */
    private final Response.Listener<String> downloadRecipientsListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {

                // A null body throws here and is caught and logged, and an empty body broadcasts
                // nothing.
                if (response.length() != 0) {

                    //Create a new array according to the response
                    JSONArray array = new JSONArray(response);

                    //Instantiate no string value to add to certain arrays instead of null
                    String emptyGroupName = mContext.getApplication().getString(R.string.individual_addition);

                    //Declare and instantiate user id ArrayList
                    ArrayList<String> userId = new ArrayList<>();

                    //Declare and instantiate user name ArrayList
                    ArrayList<String> userName = new ArrayList<>();

                    //Declare and instantiate last name  ArrayList
                    ArrayList<String> lastName = new ArrayList<>();

                    //Declare and instantiate group name ArrayList
                    ArrayList<String> groupName= new ArrayList<>();

                    //Declare and instantiate company name ArrayList
                    ArrayList<String> companyName = new ArrayList<>();

                    //Declare and instantiate subtraction state ArrayList
                    ArrayList<String> subtractionState = new ArrayList<>();

                    // Each record adds one item to all six lists, so index i refers to the same
                    // recipient in every list. A record missing any field throws, and the whole
                    // page is dropped without a broadcast.
                    for (int i = 0; i < array.length(); i++) {

                        userId.add(array.getJSONObject(i).getString("UserId"));

                        userName.add(array.getJSONObject(i).getString("Name"));

                        lastName.add(array.getJSONObject(i).getString("LastName"));

                        companyName.add(array.getJSONObject(i).getString("CompanyName"));

                        subtractionState.add(array.getJSONObject(i).getString("Subtraction"));

                        String groupNameString = array.getJSONObject(i).getString("Group");

                        //If the Group field is blank, add the "individually added" label instead
                        if (!BlankAndNullCheck.isNullOrBlank(groupNameString)) {
                            groupName.add(groupNameString);
                        } else {
                            groupName.add(emptyGroupName);
                        }
                    }

                    //Broadcast the arrays
                    broadcastRecipientsList(userId, userName, lastName, companyName, groupName, subtractionState);
                }
            } catch (Exception e) {
                Timber.e(new RuntimeException(e), "No Recipients Found");
            }

        }
    };

    /**
     * GET Request for Recipients
     *
     * @param templateId  Self Explanatory
     * @param skipValue   Indicates number of records to skip before returning records
     * @param topValue    Indicates how many records to return back per call
     */
    public void downloadRecipients(String templateId, String skipValue, String topValue) {

        // skip and top are appended as given. For example, "20" and "10" give
        // "...recipients?$skip=20&$top=10". Only the template ID is trimmed and encoded.
        String url = "https://www.alerts.example/webservices/mobile/api/templates/" + encodeUrlString(templateId.trim()) + "/recipients?$skip=" + skipValue + "&$top=" + topValue;

        StringRequest getRequest = new StringRequest(
                Request.Method.GET,
                url,
                downloadRecipientsListener,
                JsonResponseErrorListener("downloadRecipients", false, true))
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return createBasicAuthHeader(mRestoredAppTokenFromServer,
                        mRestoredAppPasswordFromServer);
            }
        };

        //Tag the request so that cancelJsonAction can cancel it
        getRequest.setTag(Common.KEY_JSON_CANCEL_REQUEST_TAG);

        //Set retry period to an upper limit
        retryPolicy(getRequest, RETRY_PERIOD_UPPER_LIMIT_IN_SECONDS);

        //Add to JsonParserVolley Queue
        JsonParserVolley.getInstance(mContext).addToRequestQueue(getRequest);

    }

    /**
     * Generates Recipient Response
     */
    private final Response.Listener<String> downloadRecipientsUsingSearchListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {

                if (response.length() != 0) {

                    //Create a new array according to the response
                    JSONArray array = new JSONArray(response);

                    //Instantiate no string value to add to certain arrays instead of null
                    String emptyGroupName = mContext.getApplication().getString(R.string.individual_addition);

                    //Declare and instantiate user id ArrayList
                    ArrayList<String> userId = new ArrayList<>();

                    //Declare and instantiate user name ArrayList
                    ArrayList<String> userName = new ArrayList<>();

                    //Declare and instantiate last name  ArrayList
                    ArrayList<String> lastName = new ArrayList<>();

                    //Declare and instantiate group name ArrayList
                    ArrayList<String> groupName= new ArrayList<>();

                    //Declare and instantiate company name ArrayList
                    ArrayList<String> companyName = new ArrayList<>();

                    //Declare and instantiate subtraction state ArrayList
                    ArrayList<String> subtractionState = new ArrayList<>();

                    // These are the same parsing rules as the paged listener above, so search
                    // results reach receivers in the identical broadcast layout.
                    for (int i = 0; i < array.length(); i++) {

                        userId.add(array.getJSONObject(i).getString("UserId"));

                        userName.add(array.getJSONObject(i).getString("Name"));

                        lastName.add(array.getJSONObject(i).getString("LastName"));

                        companyName.add(array.getJSONObject(i).getString("CompanyName"));

                        subtractionState.add(array.getJSONObject(i).getString("Subtraction"));

                        String groupNameString = array.getJSONObject(i).getString("Group");

                        //If the Group field is blank, add the "individually added" label instead
                        if (!BlankAndNullCheck.isNullOrBlank(groupNameString)) {
                            groupName.add(groupNameString);
                        } else {
                            groupName.add(emptyGroupName);
                        }
                    }

                    //Broadcast the arrays
                    broadcastRecipientsList(userId, userName, lastName, companyName, groupName, subtractionState);
                }
            } catch (Exception e) {
                Timber.e(new RuntimeException(e), "No Recipients Found");
            }

        }
    };

    /**
     * GET Request for Filter Search for list of recipients
     *
     * @param templateId  Self Explanatory
     * @param skipValue   Indicates number of records to skip before returning records
     * @param topValue    Indicates how many records to return back per call
     * @param filterCondition Indicates the field to search in
     * @param filterValue Indicates the text the field should start with
     */
    public void downloadRecipientsUsingSearch(String templateId, String skipValue,
                                              String topValue, String filterCondition, String filterValue) {

        //Escape quotes for the filter literal and encode it for the URL
        String encodedFilterValue = encodeUrlString(filterValue.toLowerCase().replace("'", "''"));

        // The filter value is lowercased, single quotes are doubled for the literal, and the
        // result is URL-encoded. For example, "O'Neil" becomes "o%27%27neil". filterCondition is
        // inserted as given, so the caller must pass a bare field name. skip and top are appended
        // unencoded.
        String url = "https://www.alerts.example/webservices/mobile/api/templates/" + encodeUrlString(templateId.trim()) +
                "/recipients?$filter=startswith(tolower(" + filterCondition + "),'" + encodedFilterValue +
                "')&$skip=" + skipValue + "&$top=" + topValue;

        StringRequest getRequest = new StringRequest(
                Request.Method.GET,
                url,
                downloadRecipientsUsingSearchListener,
                JsonResponseErrorListener("downloadRecipients", false, true))
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return createBasicAuthHeader(mRestoredAppTokenFromServer,
                        mRestoredAppPasswordFromServer);
            }

        };

        //Tag the request so that cancelJsonAction can cancel it
        getRequest.setTag(Common.KEY_JSON_CANCEL_REQUEST_TAG);

        //Set retry period to an upper limit
        retryPolicy(getRequest, RETRY_PERIOD_UPPER_LIMIT_IN_SECONDS);

        //Add to JsonParserVolley Queue
        JsonParserVolley.getInstance(mContext).addToRequestQueue(getRequest);

    }


    /**
     * Broadcast for BroadcastManager - Returns Recipient List
     *
     * @param userId Self Explanatory
     * @param userName Self Explanatory
     * @param lastName Self Explanatory
     * @param companyName Self Explanatory
     * @param groupName Self Explanatory
     * @param subtractionState Self Explanatory
     */
    private void broadcastRecipientsList(ArrayList<String> userId, ArrayList<String> userName,
                                         ArrayList<String> lastName, ArrayList<String> companyName,
                                         ArrayList<String> groupName, ArrayList<String> subtractionState) {
        //Instantiate basicIntent
        Intent intent = new Intent(
                Common.KEY_INTENT);
        //Add string extra to it
        intent.putStringArrayListExtra(Common.KEY_RECIPIENT_USER_ID, userId);
        // The six lists arrive index-aligned, each holding one entry per recipient.
        intent.putStringArrayListExtra(Common.KEY_RECIPIENT_USER_NAME, userName);
        intent.putStringArrayListExtra(Common.KEY_RECIPIENT_GROUP_NAME, groupName);
        intent.putStringArrayListExtra(Common.KEY_RECIPIENT_LAST_NAME, lastName);
        intent.putStringArrayListExtra(Common.KEY_RECIPIENT_COMPANY_NAME, companyName);
        intent.putStringArrayListExtra(Common.KEY_RECIPIENT_SUBTRACTION_STATE, subtractionState);
        //Broadcast it to the receiver
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Generates Recipients by Group Response
     */
    private final Response.Listener<String> downloadRecipientsByGroupsListener = new Response.Listener<String>() {
        // The grouped recipients response is received and discarded.
        @Override
        public void onResponse(String response) {

        }
    };

    /**
     * GET Request for Recipients by Group
     * @param templateId Self Explanatory
     */
    public void downloadRecipientsByGroups(String templateId) {

        String url = "https://www.alerts.example/webservices/mobile/api/templates/" + encodeUrlString(templateId.trim()) + "/recipients/groups/";

        // No retry policy is set here, so Volley's default policy applies.
        StringRequest getRequest = new StringRequest(
                Request.Method.GET,
                url,
                downloadRecipientsByGroupsListener,
                JsonResponseErrorListener("", false, true)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return createBasicAuthHeader(mRestoredAppTokenFromServer,
                        mRestoredAppPasswordFromServer);
            }
        };

        //Tag the request so that cancelJsonAction can cancel it
        getRequest.setTag(Common.KEY_JSON_CANCEL_REQUEST_TAG);

        //Add to JsonParserVolley Queue
        JsonParserVolley.getInstance(mContext).addToRequestQueue(getRequest);

    }

    /**
     * Generates Campaign List
     */
    private final Response.Listener<String> downloadActiveCampaignsListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

            try {
                //Create a new array according to the response
                JSONArray array = new JSONArray(response);

                // Parsing as a JSONArray before re-serialising means a body that is not an array
                // is only logged and never broadcast.
                broadcastCampaignListDownloaded(array.toString());
            } catch (Exception e) {
                Timber.e(new RuntimeException(e), "No Recipients By Groups Found");
            }
        }
    };

    /**
     * GET Request for active campaigns
     */
    public void downloadActiveCampaigns() {

        // No retry policy is set here, so Volley's default policy applies.
        StringRequest getRequest = new StringRequest(
                Request.Method.GET,
                "https://www.alerts.example/webservices/mobile/api/activecampaigns/",
                downloadActiveCampaignsListener,
                JsonResponseErrorListener("downloadActiveCampaigns", false, false)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return createBasicAuthHeader(mRestoredAppTokenFromServer,
                        mRestoredAppPasswordFromServer);
            }
        };

        //Tag the request so that cancelJsonAction can cancel it
        getRequest.setTag(Common.KEY_JSON_CANCEL_REQUEST_TAG);

        //Add to JsonParserVolley Queue
        JsonParserVolley.getInstance(mContext).addToRequestQueue(getRequest);

    }

    /**
     * Broadcast for BroadcastManager - Campaign List Downloaded
     *
     * @param jsonArray Cast back into {@code JSONArray}
     */
    private void broadcastCampaignListDownloaded(String jsonArray) {
        //Instantiate basicIntent
        Intent intent = new Intent(
                Common.KEY_INTENT);
        //Add string extra to it
        intent.putExtra(Common.KEY_CAMPAIGN_CANCEL_JSON, jsonArray);
        //Broadcast it to the receiver
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Generates Cancel Campaign Response
     */
    private final Response.Listener<Integer> uploadCampaignToBeStoppedListener = new Response.Listener<Integer>() {

        @Override
        public void onResponse(Integer response) {

            // 200 and 204 report success and any other success code reports failure. A 404 is
            // reported as a failure by the error listener, after its dialog.
            switch (response) {
                case 200:
                case 204:
                    broadcastCampaignCancelCompleted(true);
                    break;

                default:
                    broadcastCampaignCancelCompleted(false);
                    break;
            }
        }
    };

    /**
     * DELETE Request for Canceled Campaign
     */
    public void uploadCampaignToBeStopped(String campaignId) {

        //Map body of the DELETE request
        Map<String, Object> body = new HashMap<>();

        //Instantiate JSONObject
        JSONObject json = new JSONObject(body);

        //Campaign cancel URL
        String url = "https://www.alerts.example/webservices/mobile/api/activecampaigns/" + encodeUrlString(campaignId.trim()) + "/";

        // DELETE carries an empty JSON object, "{}", as its body. The campaign ID is trimmed and
        // encoded into the path.
        JsonParserVolleySubclass deleteRequest = new JsonParserVolleySubclass(
                Request.Method.DELETE,
                url,
                createBasicAuthHeader(mRestoredAppTokenFromServer,
                        mRestoredAppPasswordFromServer),
                json.toString(),
                uploadCampaignToBeStoppedListener,
                JsonResponseErrorListener("uploadCampaignToBeStopped", false, true));

        //Set tag so when necessary, we can choose to cancel this request
        deleteRequest.setTag(Common.KEY_JSON_CANCEL_REQUEST_TAG);

        //Add deleteRequest to queue
        JsonParserVolley.getInstance(mContext).addToRequestQueue(deleteRequest);

    }

    /**
     * Broadcast for BroadcastManager - Campaign Cancellation Result
     *
     * @param isSuccessful A boolean flag for the success or otherwise of the campaign cancel action
     */
    private void broadcastCampaignCancelCompleted(boolean isSuccessful) {
        //Instantiate basicIntent
        Intent intent = new Intent(
                Common.KEY_INTENT);
        //Add boolean extra to it
        intent.putExtra(Common.KEY_CAMPAIGN_CANCEL_COMPLETED, isSuccessful);
        //Broadcast it to the receiver
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Generates System Info Response
     */
    private final Response.Listener<String> systemInfoListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

            try {

                //Create a new JSONObject according to the response
                JSONObject obj = new JSONObject(response);

                if (response.length() != 0) {
                    // The receiver gets the body as re-serialised by JSONObject, in compact form.
                    broadcastSystemInfoDownloaded(obj.toString());
                }

            } catch (JSONException e) {
                Timber.e(new RuntimeException(e), "downloadSystemInfo Exception");
            }
        }
    };

    /**
     * GET Request for System Information
     */
    public void downloadSystemInfo() {

        //Create a new StringRequest
        StringRequest getRequest = new StringRequest(
                Request.Method.GET,
                "https://www.alerts.example/webservices/mobile/api/systeminfo/",
                systemInfoListener,
                JsonResponseErrorListener("downloadSystemInfo", false, false)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                //Return headers
                return createBasicAuthHeader(mRestoredAppTokenFromServer,
                        mRestoredAppPasswordFromServer);
            }
        };

        //Tag the request so that cancelJsonAction can cancel it
        getRequest.setTag(Common.KEY_JSON_CANCEL_REQUEST_TAG);

        //Set retry period to a middle limit
        retryPolicy(getRequest, RETRY_PERIOD_MIDDLE_LIMIT_IN_SECONDS);

        //Add to JsonParserVolley Queue
        JsonParserVolley.getInstance(mContext).addToRequestQueue(getRequest);

    }

    /**
     * Broadcast for BroadcastManager - Returns System Info
     * @param jsonAsString It is the plain string passed through by the server
     */
    private void broadcastSystemInfoDownloaded(String jsonAsString) {
        //Instantiate basicIntent
        Intent intent = new Intent(
                Common.KEY_INTENT);
        //Add string extra to it
        intent.putExtra(Common.KEY_SYSTEM_INFO_JSON, jsonAsString);
        //Broadcast it to the receiver
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Generates HashMap that houses response listings for every media type
     * @param responseAffirmativeMap It is a map containing corresponding affirmative values for every response text
     * @param responseTextMap It is a map containing question responses in plain text form
     * @param deviceIdList It is a {@code List} of language and media type keys joined by an underscore
     */
    private void generateUploadMap(HashMap<String, String> responseAffirmativeMap,
                                   HashMap<String, String> responseTextMap,
                                   ArrayList<String> deviceIdList) {

        //All keys from responseAffirmativeMap
        List<String> allKeys = new ArrayList<String>(responseAffirmativeMap.keySet());

        //Sorted maps of response text, response number and affirmative value by key
        Map<String, String> responseTextMapSorted = new TreeMap<String, String>();
        // TreeMap orders entries by their key text, so the responses come out grouped by language
        // and media type.
        Map<String, Integer> responseNumberMapSorted = new TreeMap<String, Integer>();
        Map<String, Boolean> responseAffirmativeMapSorted = new TreeMap<String, Boolean>();

        //Keys have the form language_mediaType_responseNumber
        //Assign each entry the response number its key ends with
        for (int i = -1; i <= allKeys.size(); i++) {

            //Iterate responseTextMap to filter out conforming entries
            Iterator<Map.Entry<String, String>> responseTextMapIterator = responseTextMap.entrySet().iterator();

            while (responseTextMapIterator.hasNext()) {

                Map.Entry entry = responseTextMapIterator.next();

                if (entry.getKey().toString().endsWith(String.valueOf(i))) {
                    String key = entry.getKey().toString();

                    responseTextMapSorted.put(key, entry.getValue().toString());
                    responseNumberMapSorted.put(key, i);
                    // Boolean.valueOf gives true only for the text "true" in any case. Anything
                    // else, including a missing key, gives false.
                    responseAffirmativeMapSorted.put(key, Boolean.valueOf(responseAffirmativeMap.get(key)));
                }

            }

        }

        //Generated maps to ArrayList of maps
        ArrayList<Map> responsesArrayList = new ArrayList<>();

        //Iterate through sorted, nested responses
        Iterator<Map.Entry<String, String>> responseTextMapSortedIterator = responseTextMapSorted.entrySet().iterator();

        while (responseTextMapSortedIterator.hasNext()) {

            Map.Entry entry = responseTextMapSortedIterator.next();

            String key = entry.getKey().toString();

            //Map to be added as an element in the array
            Map<String, Object> responsesMapSingle = new HashMap<>();

            responsesMapSingle.put("ResponseNumber", responseNumberMapSorted.get(key));
            responsesMapSingle.put("Affirmative", responseAffirmativeMapSorted.get(key));
            // Response text is HTML-escaped before it is stored. For example, "Yes & No" becomes
            // "Yes &amp; No", and quotes and angle brackets become entities too.
            responsesMapSingle.put("Text", TextUtils.htmlEncode(responseTextMapSorted.get(key)));

            //Mark the entry with its language_mediaType key so it can be matched below
            String adjustedKey = key.substring(0, key.lastIndexOf("_"));
            // The language_mediaType key is also added as its own entry, only so the containsKey
            // test below can pick this response out. For example, "en-US_Sms_1" gives "en-US_Sms".
            // The keys always contain an underscore, so lastIndexOf never returns -1 here.
            responsesMapSingle.put(adjustedKey, adjustedKey);

            responsesArrayList.add(responsesMapSingle);

        }

        //Initiate upload object ArrayList
        List<List> responseList = new ArrayList<List>();

        // One inner list is added per device key, in the order of deviceIdList, even when it
        // matches no response. This keeps index i of the upload list aligned with index i of the
        // device list.
        for (int i = 0; i < deviceIdList.size(); i++) {

            List<Map> deviceResponses = new ArrayList<Map>();

            for (int j = 0; j < responsesArrayList.size(); j++) {

                if (responsesArrayList.get(j).containsKey(deviceIdList.get(i))) {

                    deviceResponses.add(responsesArrayList.get(j));
                }
            }
            //Add to Response Listing object
            responseList.add(deviceResponses);
        }

        //Enable acknowledge (needed for uploadTemplate)
        mPreferences.edit().putBoolean(Common.KEY_ACKNOWLEDGEMENTS_ENABLED_AT_LAUNCH, true).apply();

        //Add response list to SharedDataSet
        SharedDataSet.getInstance().setResponseList(responseList);
    }

    /**
     * Generates List of Supported Media Types
     */
    @SuppressLint("NewApi")
    private final Response.Listener<String> downloadMediaTypesListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

            try {

                //Obtain media types maximum message length
                String systemInfoJsonString = mPreferences.getString(Common.KEY_SYSTEM_INFO_JSON, "");

                // With no system info stored in preferences, the listener sends no broadcast at
                // all, not even no_device. This class never writes that preference;
                // systemInfoListener only broadcasts the JSON.
                if (systemInfoJsonString.length() > 0) {
                    //Create JSONObject
                    JSONObject jsonObject = new JSONObject(systemInfoJsonString);

                    //Create JSONArray of Available Media Types
                    JSONArray mediaTypes = jsonObject.getJSONArray("MediaTypes");

                    //Media types maximum message length map
                    Map<String, Integer> messageLengthMap = new HashMap<>();

                    //Media types available acknowledgement map
                    HashMap<String, String> acknowledgementsMap = new HashMap<>();

                    for (int i = 0; i < mediaTypes.length(); i++) {

                        String mediaName = mediaTypes.getJSONObject(i).getString("MediaType");
                        messageLengthMap.put(mediaName, mediaTypes.getJSONObject(i).getInt("MessageLength"));

                        String mediaAcknowledgement = mediaTypes.getJSONObject(i).getString("Acknowledgments");
                        acknowledgementsMap.put(mediaName, mediaAcknowledgement);
                    }

                    //Json version of the media types to respective available acknowledgements map
                    JSONObject acknowledgementsJson = new JSONObject(acknowledgementsMap);
                    // This is stored as a JSON object that maps each media type name to its
                    // Acknowledgments text, replacing any earlier value.
                    mPreferences.edit().putString(Common.KEY_MEDIA_TYPES_ACKNOWLEDGEMENT_ALLOWED, acknowledgementsJson.toString()).apply();

                    //Create a new array according to the response
                    JSONArray array = new JSONArray(response);

                    //Acknowledge responses map (responseNumber as value)
                    HashMap<String, String> responseNumberMap = new HashMap<>();

                    //Acknowledge responses text map
                    HashMap<String, String> responseTextMap = new HashMap<>();

                    //Acknowledge responses affirmative map
                    HashMap<String, String> responseAffirmativeMap = new HashMap<>();

                    //Declare lists for all media types
                    ArrayList<String> mediaTypeList = new ArrayList<>();
                    // Every entry that passes the filter adds exactly one item to each of these
                    // lists in the same order, so index i refers to the same device everywhere.
                    // The exception is deviceDetailListDetails, which only grows for the media
                    // types named in the switch below.
                    ArrayList<String> mediaTypeListOriginal = new ArrayList<>();
                    ArrayList<String> languageList = new ArrayList<>();
                    ArrayList<String> originalHtmlMessageList = new ArrayList<>();
                    ArrayList<String> modifiedHtmlMessageList = new ArrayList<>();
                    ArrayList<String> audioFileIdList = new ArrayList<>();
                    ArrayList<String> questionList = new ArrayList<>();
                    ArrayList<String> concatDeviceId = new ArrayList<>();
                    ArrayList<String> deviceDetailListDetails = new ArrayList<>();

                    // An empty message array sends the no_device broadcast with the value false.
                    if (array.length() > 0) {

                        //Acquire all languages supported and all media types
                        for (int i = 0; i < array.length(); i++) {

                            //Declare and instantiate specific media type
                            String mediaType = array.getJSONObject(i).getString("MediaType");

                            // A media type that the system info does not list makes
                            // messageLengthMap.get return null. Unboxing that null throws, which
                            // lands in the outer catch, so the whole list is dropped and the
                            // no_device broadcast is sent instead. Zero-length types and the five
                            // named types are skipped without being added to any list.
                            if (messageLengthMap.get(mediaType) > 0 && !mediaType.equals("AppArmor") &&
                                    !mediaType.equals("Twitter") && !mediaType.equals("Facebook")
                                    && !mediaType.equals("Alertus") && !mediaType.equals("Rss")
                                    ) {

                                //Language names
                                String language = array.getJSONObject(i).getJSONObject("Language").getString("Bcp47");
                                languageList.add(language);

                                //Media Audio File IDs
                                String audioFileId = array.getJSONObject(i).getString("AudioFileId");

                                //A missing audio file ID comes through as the word null; store it as empty
                                if (audioFileId.equals("null")) {
                                    // Storing the empty string keeps the audio list aligned with
                                    // the others, and the message below is then not taken for audio.
                                    audioFileId = "";
                                    audioFileIdList.add("");
                                } else {
                                    audioFileIdList.add(audioFileId);
                                }

                                //Language and media type joined with an underscore
                                String responseKey = language + "_" + mediaType;
                                // The device key joins language and media type. For example,
                                // "en-US" and "Sms" give "en-US_Sms", which generateUploadMap
                                // later matches against.
                                concatDeviceId.add(responseKey);

                                //Original Media Listing
                                mediaTypeListOriginal.add(mediaType);

                                //Alias media types
                                switch (mediaType) {
                                    // Each raw type is replaced by its localised label, and the
                                    // raw name stays in mediaTypeListOriginal. HtmlEmail and
                                    // PlainTextEmail share one label and are told apart only by
                                    // their details entry.
                                    case "Phone":
                                        mediaType = mContext.getResources().getString(R.string.phone_label_text);
                                        deviceDetailListDetails.add(mContext.getResources().getString(R.string.voice_label_text));
                                        break;

                                    case "HtmlEmail":
                                        mediaType = mContext.getResources().getString(R.string.email_label_text);
                                        deviceDetailListDetails.add(mContext.getResources().getString(R.string.html_label_text));
                                        break;

                                    case "PlainTextEmail":
                                        mediaType = mContext.getResources().getString(R.string.email_label_text);
                                        deviceDetailListDetails.add(mContext.getResources().getString(R.string.plain_text_label_text));
                                        break;

                                    case "MobileApp":
                                        mediaType = mContext.getResources().getString(R.string.mobile_app_label_text);
                                        deviceDetailListDetails.add("");
                                        break;

                                    case "Tty":
                                        mediaType = mContext.getResources().getString(R.string.tty_label_text);
                                        deviceDetailListDetails.add("");
                                        break;

                                    case "Sms":
                                        mediaType = mContext.getResources().getString(R.string.sms_label_text);
                                        deviceDetailListDetails.add("");
                                        break;

                                    case "Fax":
                                        mediaType = mContext.getResources().getString(R.string.fax_label_text);
                                        deviceDetailListDetails.add("");
                                        break;

                                    case "Pager":
                                        mediaType = mContext.getResources().getString(R.string.pager_label_text);
                                        deviceDetailListDetails.add("");
                                        break;

                                    // Any other media type keeps its raw name as the label and
                                    // adds nothing to deviceDetailListDetails.
                                    default:
                                        break;
                                }

                                // The label list gets the localised name, or the raw name for
                                // types the switch does not cover.
                                mediaTypeList.add(mediaType);

                                //Original HTML Messages
                                String htmlMessage = "";

                                // A blank message gives an empty entry in both message lists.
                                String messageString = array.getJSONObject(i).getString("HtmlMessage");
                                if (!BlankAndNullCheck.isNullOrBlank(messageString)) {

                                    //Declare spannedMessageString, to be used for HTML messages
                                    Spanned spannedMessageString;

                                    // On N and later, FROM_HTML_MODE_LEGACY gives the same result
                                    // as the deprecated single-argument call used below. Either
                                    // way, tags are stripped and only the plain text is kept.
                                    if (Common.SDK_VERSION_CURRENT >= Build.VERSION_CODES.N) {
                                        spannedMessageString = Html.fromHtml(messageString, Html.FROM_HTML_MODE_LEGACY);
                                    } else {
                                        //noinspection deprecation
                                        spannedMessageString = Html.fromHtml(messageString);
                                    }

                                    htmlMessage = spannedMessageString.toString().trim();
                                }
                                originalHtmlMessageList.add(htmlMessage);

                                //Editable Message Listing
                                if (!BlankAndNullCheck.isNullOrBlank(audioFileId)) {
                                    // When an audio file is attached, the editable list shows the
                                    // audio label in place of the text. The original list keeps
                                    // the decoded text.
                                    htmlMessage = mContext.getResources().getString(R.string.audio_message_file);
                                }
                                modifiedHtmlMessageList.add(htmlMessage);

                                //Get corresponding question for every media type
                                String question = array.getJSONObject(i).getString("Question");
                                questionList.add(question);

                                //Nested response get
                                if (array.getJSONObject(i).has("Responses")) {

                                    //Get nested responses as JSONObject
                                    JSONObject obj = array.getJSONObject(i);

                                    // isNull guards a JSON null value, where getJSONArray would
                                    // throw and abort the whole listing.
                                    if (obj.has("Responses") && !obj.isNull("Responses")) {

                                        JSONArray arrayResponses = obj.getJSONArray("Responses");

                                        for (int j = 0; j < arrayResponses.length(); j++) {

                                            // ResponseNumber is kept as text and appended to the
                                            // device key. For example, "en-US_Sms" with response
                                            // "1" gives the key "en-US_Sms_1".
                                            String responseNumber = arrayResponses.getJSONObject(j).getString("ResponseNumber");

                                            //Add to all three maps, keyed by language, media type and response number
                                            String finalKey = responseKey + "_" + responseNumber;
                                            // All three maps share the same key for a response. A
                                            // repeated response number for the same device
                                            // overwrites the earlier entry in each map.
                                            responseNumberMap.put(finalKey, responseNumber);
                                            responseTextMap.put(finalKey, arrayResponses.getJSONObject(j).getString("Text"));
                                            responseAffirmativeMap.put(finalKey, arrayResponses.getJSONObject(j).getString("Affirmative"));
                                        }
                                    }
                                }

                            }

                        }
                        //Find the first unsupported media type, if any
                        String unsupportedMediaType = "";

                        // The labelled break leaves the for loop at the first excluded media type
                        // in response order, so only that one name is reported, and the string
                        // stays empty when no excluded type is present.
                        mediaList:
                        for (int i = 0; i < array.length(); i++) {

                            //Declare and instantiate specific media type
                            String mediaType = array.getJSONObject(i).getString("MediaType");

                            switch (mediaType) {
                                case "AppArmor":
                                case "Twitter":
                                case "Facebook":
                                case "Alertus":
                                case "Rss":
                                    unsupportedMediaType = mediaType;
                                    break mediaList;

                                default:
                                    break;
                            }
                        }

                        //Generate the upload map when acknowledgement responses exist
                        if (responseAffirmativeMap.size() > 0) {
                            // generateUploadMap runs only when at least one acknowledgement
                            // response was read. Otherwise the SharedDataSet response list and the
                            // acknowledgements_enabled_at_launch flag are left as they were.
                            generateUploadMap(responseAffirmativeMap, responseTextMap, concatDeviceId);
                        }

                        // The device list is broadcast even when every entry was filtered out, in
                        // which case the lists are empty.
                        broadcastDeviceList(unsupportedMediaType, mediaTypeListOriginal, mediaTypeList, languageList, audioFileIdList, concatDeviceId, deviceDetailListDetails, originalHtmlMessageList, modifiedHtmlMessageList, questionList, responseNumberMap, responseTextMap, responseAffirmativeMap);

                    } else {
                        //Instantiate basicIntent
                        Intent intent = new Intent(
                                Common.KEY_INTENT);
                        //Add boolean extra to it
                        intent.putExtra(Common.KEY_NO_DEVICE_FOUND, false);
                        //Broadcast it to the receiver
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                }

            } catch (Exception e) {
                //Instantiate basicIntent
                Intent intent = new Intent(
                        Common.KEY_INTENT);
                //Add boolean extra to it
                intent.putExtra(Common.KEY_NO_DEVICE_FOUND, false);
                //Broadcast it to the receiver
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                // The no_device broadcast has already gone out above, so receivers learn of the
                // failure before it is logged.
                Timber.e(new RuntimeException(e), "No Media Types Found");
            }
        }

    };

    /**
     * GET Request for List of Supported Media Types
     * @param templateId Self Explanatory
     */
    public void downloadMediaTypes(String templateId) {

        String url = "https://www.alerts.example/webservices/mobile/api/templates/" + encodeUrlString(templateId.trim()) + "/messages/";

        StringRequest getRequest = new StringRequest(
                Request.Method.GET,
                url,
                downloadMediaTypesListener,
                JsonResponseErrorListener("downloadMediaTypes", false, true)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return createBasicAuthHeader(mRestoredAppTokenFromServer,
                        mRestoredAppPasswordFromServer);
            }
        };

        //Tag the request so that cancelJsonAction can cancel it
        getRequest.setTag(Common.KEY_JSON_CANCEL_REQUEST_TAG);

        //Set retry period to a middle limit
        retryPolicy(getRequest, RETRY_PERIOD_MIDDLE_LIMIT_IN_SECONDS);

        //Add to JsonParserVolley Queue
        JsonParserVolley.getInstance(mContext).addToRequestQueue(getRequest);

    }

    /**
     * Broadcast for BroadcastManager - Returns Device List
     *
     * @param blockedMediaType It is a {@code String} for the first unsupported media type found, or empty
     * @param mediaTypeListOriginal Self Explanatory
     * @param mediaTypeList Self Explanatory
     * @param deviceLanguageId Self Explanatory
     * @param audioId Self Explanatory
     * @param concatDeviceId Self Explanatory
     * @param deviceDetails Self Explanatory
     * @param originalHtmlMessageList Self Explanatory
     * @param modifiedHtmlList Self Explanatory
     * @param questionList Self Explanatory
     * @param responseNumberMap Self Explanatory
     * @param responseTextMap Self Explanatory
     * @param responseAffirmativeMap Self Explanatory
     */
    private void broadcastDeviceList(String blockedMediaType, ArrayList<String> mediaTypeListOriginal,
                                     ArrayList<String> mediaTypeList, ArrayList<String> deviceLanguageId,
                                     ArrayList<String> audioId, ArrayList<String> concatDeviceId,
                                     ArrayList<String> deviceDetails, ArrayList<String> originalHtmlMessageList,
                                     ArrayList<String> modifiedHtmlList, ArrayList<String> questionList, HashMap responseNumberMap,
                                     HashMap responseTextMap, HashMap responseAffirmativeMap) {
        //Instantiate basicIntent
        Intent intent = new Intent(
                Common.KEY_INTENT);
        //Add string extra to it
        intent.putStringArrayListExtra(Common.KEY_DEVICE_NAME_ORIGINAL_COMPLETE, mediaTypeListOriginal);
        intent.putStringArrayListExtra(Common.KEY_DEVICE_NAME, mediaTypeList);
        intent.putStringArrayListExtra(Common.KEY_DEVICE_ID_LANGUAGE_CONCAT, concatDeviceId);
        intent.putStringArrayListExtra(Common.KEY_DEVICE_DETAILS, deviceDetails);
        intent.putStringArrayListExtra(Common.KEY_DEVICE_ID_LANGUAGE, deviceLanguageId);
        intent.putStringArrayListExtra(Common.KEY_HTML_MESSAGE_ORIGINAL, originalHtmlMessageList);
        intent.putStringArrayListExtra(Common.KEY_HTML_MESSAGE_MODIFIED, modifiedHtmlList);
        intent.putStringArrayListExtra(Common.KEY_ACKNOWLEDGEMENT_QUESTION, questionList);
        // The same response text map is sent under two keys, the working copy and the original.
        intent.putExtra(Common.KEY_ACKNOWLEDGEMENT_RESPONSE_TEXT, responseTextMap);
        intent.putExtra(Common.KEY_ACKNOWLEDGEMENT_RESPONSE_TEXT_ORIGINAL, responseTextMap);
        intent.putExtra(Common.KEY_ACKNOWLEDGEMENT_RESPONSE_AFFIRMATIVE, responseAffirmativeMap);
        intent.putExtra(Common.KEY_ACKNOWLEDGEMENT_RESPONSE_NUMBER, responseNumberMap);
        // The ArrayList goes through the Serializable overload of putExtra, unlike the string
        // lists above.
        intent.putExtra(Common.KEY_MEDIA_AUDIO_FILE_ID_ARRAY_LIST, audioId);


        // An empty string means no excluded media type was found.
        intent.putExtra(Common.KEY_UNSUPPORTED_TEMPLATE_BLOCKED, blockedMediaType);

        //Broadcast it to the receiver
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

}
