package com.fenrelia.ermsmessenger.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.utility.AppVersionAndBuild;
import com.fenrelia.ermsmessenger.utility.BlankAndNullCheck;
import com.fenrelia.ermsmessenger.utility.CustomToastMessage;
import com.fenrelia.ermsmessenger.utility.HandleVolleyErrors;
import com.fenrelia.ermsmessenger.utility.TimberDebugger;
import com.lordenex.JsonDownloader;
import com.lordenex.JsonParserVolley;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The Login class handles the authentication logic to the server.
 * Other aspects of this class control how the application appears on screen
 * once opened. The user signs in for the first time or continues directly to
 * the app if the user has been previously signed in. The organization, the user id and the
 * token and password that the server issues are saved to a SharedPreferences file ONLY after a
 * user has successfully logged in, where they are accessible to the activities started after the
 * Login activity. The password that the user typed is not kept.
 */
public class Login extends AppCompatActivity
{

    private static SharedPreferences mPreferences;
    private ProgressDialog mProgressDialog;
    private String mDeviceId;
    private EditText mUserPassword, mUserOrganization, mUserId;
    private HandleVolleyErrors errorHandler;
    private CustomToastMessage customToastMessage;
    private static boolean userAuthenticated;
    private static String mAppTokenFromServer;
    private static String mAppPasswordFromServer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mProgressDialog = new ProgressDialog(this);

        /* Centered progress dialog */
        if (mProgressDialog.getWindow() != null)
        {
            mProgressDialog.getWindow().setGravity(Gravity.CENTER);
        }

        errorHandler = new HandleVolleyErrors(this, null, mProgressDialog);
        /*Help in form of a web link is being passed in this button click listener*/
        ImageView ermsHelpLogoImage = findViewById(R.id.helpLogoImageView);
        if (ermsHelpLogoImage != null)
        {
            ermsHelpLogoImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Uri helpWebsite = Uri.parse(getString(R.string.MOBILE_API_URL_HELP));
                    Intent intent = new Intent(Intent.ACTION_VIEW, helpWebsite);
                    startActivity(intent);
                }
            });
        }
        if (Timber.treeCount() == 0) Timber.plant(new TimberDebugger());
        /* Instantiate the SharedPreference file*/
        mPreferences = getSharedPreferences("com.fenrelia.ermsmobile.pref", Context.MODE_PRIVATE);

        /* Save a unique deviceID to the SharedPreferences file. The deviceID is randomly
        generated and is sent as a parameter when requesting to connect to the server.*/
        mDeviceId = mPreferences.getString("KEY_DEVICE_ID_LANGUAGE_CONCAT", "");
        SharedPreferences.Editor editor = mPreferences.edit();
        if (mDeviceId.equals(""))
        {
            mDeviceId = UUID.randomUUID().toString();
            editor.putString("KEY_DEVICE_ID_LANGUAGE_CONCAT", mDeviceId);
            editor.apply();
        }

        mUserPassword = findViewById(R.id.user_password);
        if (mUserPassword != null)
        {
            mUserPassword.setHint(R.string.user_password_label);
        }

        /**
         *  Attach a custom actionListener so when the enter key is pressed on the keyboard
         *  a custom click action can be performed.
         */
        mUserPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // A hardware Enter key reports its press and its release: only the press signs in
                if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN || actionId == EditorInfo.IME_ACTION_DONE)
                {
                    userLoginInDataCapture();
                }
                return false;
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setCustomView(R.layout.actionbar_custom_view_login);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setHomeButtonEnabled(false);
        }

        /* This value determines whether the user has successfully logged in and is presently
        using the application*/
        userAuthenticated = mPreferences.getBoolean("com.fenrelia.ermsmobile.user_authenticated", false);
        boolean userLoggedOut = mPreferences.getBoolean("com.fenrelia.ermsmobile.user_logged_out", false);
        String userOrg = mPreferences.getString("com.fenrelia.ermsmobile.organization_key", "");
        String restoredUserIdAlias = mPreferences.getString("com.fenrelia.ermsmobile.user_id_alias", "");
        boolean isUserForcedLoggedOut = mPreferences.getBoolean("com.fenrelia.ermsmobile.user_was_forced_out", false);
        mUserOrganization = findViewById(R.id.user_organization);
        if (mUserOrganization != null)
        {
            mUserOrganization.setHint(R.string.user_organization_text_field);
        }

        mUserId = findViewById(R.id.user_id);
        if (!BlankAndNullCheck.isNullOrBlank(restoredUserIdAlias))
        {
            mUserId.setHint(restoredUserIdAlias);
        }
        else
        {
            mUserId.setHint(R.string.user_id_label);
        }
        // onResume, which follows, shows the no-network alert or starts Home for a stored sign-in
        if (!userAuthenticated && userLoggedOut)
        {
            mUserOrganization.setText(userOrg);
            if(!isUserForcedLoggedOut)
            {
                mUserOrganization.setTextColor(Color.GRAY);
                mUserOrganization.clearFocus();
                mUserId.requestFocus();
            }
            else
            {
                mUserOrganization.setTextColor(Color.BLACK);
            }

        }
    }

    /** Hides the device keyboard when the screen is touched */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        return true;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        userAuthenticated = mPreferences.getBoolean("com.fenrelia.ermsmobile.user_authenticated", false);
        if (!isNetworkAvailable())
        {
            errorHandler.errorAlertDialog(0, false, false, false, false);

        }
        else if (userAuthenticated)
        {
            Intent goToHomeActivity = new Intent(Login.this, Home.class);
            startActivity(goToHomeActivity);

        }
    }
    //Initialize the contents of the Activity's standard options menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            //If the log in icon is clicked
            case R.id.action_log_in:
                userLoginInDataCapture();
                break;

        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * This method performs the logic for logging in. Data are saved to a Hashmap object
     * and the hash object is then passed to the Volley library so it can post the data to the server.
     * The server returns a JSON object whose response
     * variables are then accessed by their name.
     */
    private void logInToServer()
    {
        /* Display a progress dialog while checking is occurring. */
        mProgressDialog.setMessage(getResources().getString(R.string.checking));
        mProgressDialog.show();
        errorHandler = new HandleVolleyErrors(Login.this, null, mProgressDialog);
        String divisionID = "";
        String userOrganizationString = mUserOrganization.getText().toString();
        if (userOrganizationString.contains("/"))
        {
            divisionID = userOrganizationString.substring(userOrganizationString.lastIndexOf("/") + 1);
            userOrganizationString = userOrganizationString.split("/")[0];
        }
        Map<String, Object> data = new HashMap<>();

        data.put("Version", new AppVersionAndBuild().getAppVersion(this));
        data.put("Password", mUserPassword.getText().toString());
        data.put("Token", mDeviceId);
        data.put("UserId", mUserId.getText().toString());
        data.put("DivisionId", divisionID);
        data.put("OrganizationId", userOrganizationString);
        data.put("OS", "Android");
        data.put("DisplayName", getDeviceName());
        data.put("AppName", "ErmsMessenger");

        JSONObject jsonObject = new JSONObject(data);

        JsonObjectRequest postRequest = new JsonObjectRequest(
                Request.Method.POST, "https://www.service-host.example/webservices/mobile/api/ermsmobilelogin", jsonObject,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        mProgressDialog.hide();

                        try
                        {
                            mAppTokenFromServer = response.getString("Token");
                            mAppPasswordFromServer = response.getString("Password");
                            savePreferences();
                            // The login credentials are validated, registering the application version
                            JsonDownloader jsonDownloader = new JsonDownloader(Login.this, null, null);
                            jsonDownloader.uploadAppVersion(new AppVersionAndBuild().getAppVersion(Login.this));

                        } catch (JSONException e)
                        {
                            Timber.e(new RuntimeException(e), "Login Error");
                            errorHandler.errorAlertDialog(520, false, true, false, false);
                        }
                    }
                }, new Response.ErrorListener()
        {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                mProgressDialog.hide();
                HandleVolleyErrors volleyErrors = new HandleVolleyErrors(Login.this, null, mProgressDialog);
                volleyErrors.errorAlertDialog(volleyErrors.GenerateVolleyErrorCode(error), false, true, false, false);
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders()
            {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                headers.put("Accept-Language", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());

                return headers;
            }
        };

        JsonParserVolley.getInstance(this).addToRequestQueue(postRequest);
    }

    /**
     * Saves the user inputted information when the user has been successfully logged in
     * to a file using android's SharedPreferences library, then starts the Home activity.
     */
    private void savePreferences()
    {
        userAuthenticated = true;
        SharedPreferences.Editor editor = mPreferences.edit();

        editor.putString("com.fenrelia.ermsmobile.id_key", mUserId.getText().toString());
        editor.putString("com.fenrelia.ermsmobile.organization_key", mUserOrganization.getText().toString());
        editor.remove("com.fenrelia.ermsmobile.password_key");
        editor.putString("com.fenrelia.ermsmobile.app_password_from_server", mAppPasswordFromServer);
        editor.putString("com.fenrelia.ermsmobile.token_from_server", mAppTokenFromServer);
        editor.putBoolean("com.fenrelia.ermsmobile.user_authenticated", userAuthenticated);
        editor.putString("com.fenrelia.ermsmessenger.who_triggered_home_activity", "com.fenrelia.ermsmessenger.login_triggered_home_activity");
        editor.apply();
        Intent goToHomeActivity = new Intent(Login.this, Home.class);
        goToHomeActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goToHomeActivity);
    }

    private String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer))
        {
            return capitalize(model) + " (Android " + Build.VERSION.RELEASE + ")";
        }
        else
        {
            return capitalize(manufacturer) + " " + model + " (Android " + Build.VERSION.RELEASE + ")";
        }
    }

    private String capitalize(String s)
    {
        if (s == null || s.length() == 0)
        {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first))
        {
            return s;
        }
        else
        {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Saves the authentication state when the application is paused.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        mPreferences.edit().putBoolean("com.fenrelia.ermsmobile.user_authenticated", userAuthenticated).apply();

    }

    private void userLoginInDataCapture()
    {
        if(customToastMessage == null)
        {
            customToastMessage = new CustomToastMessage();
        }
        if (BlankAndNullCheck.isNullOrBlank(mUserOrganization.getText().toString()))
        {
            customToastMessage.displayCustomToastMessage(this, getResources().getString(R.string.alert_notice_no_organization), ((int) mUserOrganization.getY() / 2), Gravity.TOP, 0, true, true);
        }
        else if (BlankAndNullCheck.isNullOrBlank(mUserId.getText().toString()))
        {
            customToastMessage.displayCustomToastMessage(this, getResources().getString(R.string.alert_notice_no_id), ((int) mUserOrganization.getY() / 2), Gravity.TOP, 0, true,true);
        }
        else if (BlankAndNullCheck.isNullOrBlank(mUserPassword.getText().toString()))
        {
            customToastMessage.displayCustomToastMessage(this, getResources().getString(R.string.alert_notice_no_password), ((int) mUserOrganization.getY() / 2), Gravity.TOP, 0, true, true);

        }
        else
        {
            logInToServer();
        }
    }
    /**
     * Returns the state of the application's network state.
     */
    private boolean isNetworkAvailable()
    {
        /* Monitor the status of the network connection */
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
