/*
 * Screen for one template's attachments: it downloads the template's recipients by group when
 * launched with a template id, and lets the user confirm and send the template. A local broadcast
 * receiver, registered only between onResume and onPause, reacts to send-started, permission-check
 * and send-completed messages. It updates one shared progress dialog and shows alert fragments.
 * The template id and name sit in static fields, so the receiver, menu handlers and navigation all
 * read the same values. Back and Up both lead to template details or the template list, depending
 * on the two-pane resource flag.
 */
package com.fenrelia.ermsmessenger.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.utility.AlertGenerator;
import com.fenrelia.ermsmessenger.utility.Common;
import com.lordenex.JsonDownloader;

public class Attachment extends AppCompatActivity {
    /**
     * Static, so the value outlives this instance: onCreate sets it only when the launching intent
     * carries a template id, otherwise it keeps whatever an earlier instance stored, or null.
     */
    private static String mTemplateId;
    /**
     * Read from shared preferences in onCreate and empty when nothing was saved; it fills the
     * confirmation, progress and success messages.
     */
    private static String mTemplateName;
    /**
     * One dialog shared by onCreate, the receiver and the downloader, which receives it in its
     * constructor; it is hidden and reshown rather than recreated, and dismissed in onPause.
     */
    private ProgressDialog mDownloadDataProgressDialog;
    private JsonDownloader downloader;

    @SuppressLint("NewApi")
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("com.fenrelia.ermsmessenger.template_send_completed")) {
                    // On completion the dialog is hidden first so the alert is not covered, then a
                    // three-option alert carries the template id and an intent to TemplateList.
                    mDownloadDataProgressDialog.hide();
                    showFragmentAlert(Common.KEY_SENDER_IS_UPLOAD_SUCCESSFUL_WITH_INTENT,
                            String.format(getResources().getString(R.string.send_template_success_with_intent), mTemplateName),
                            getResources().getString(R.string.action_yes),
                            getResources().getString(R.string.action_close),
                            getResources().getString(R.string.action_review),
                            new Intent(Attachment.this, TemplateList.class),
                            mTemplateId);
                }
                // Sending was checked before an upload: if allowed, the template is uploaded
                if (bundle.containsKey("com.fenrelia.ermsmessenger.can_send_message")
                        && "com.fenrelia.ermsmessenger.other_triggered_upload".equals(bundle.getString("com.fenrelia.ermsmessenger.who_is_the_trigger"))) {
                    if (bundle.getBoolean("com.fenrelia.ermsmessenger.can_send_message")) {
                        downloader.uploadTemplate(mTemplateId);
                    } else {
                        // A false permission flag stops the flow here: no upload is made, and the
                        // close-only alert leads to Home with an empty template id.
                        mDownloadDataProgressDialog.hide();
                        showFragmentAlert(Common.KEY_SENDER_IS_VALIDATION_FAILED, getResources().getString(R.string.template_send_not_allowed), null,
                                getString(R.string.action_close), null, new Intent(Attachment.this, Home.class), "");
                    }
                }
                //start progress dialog from the beginning until custom alert is displayed
                if (bundle.containsKey("com.fenrelia.ermsmessenger.template_send_started")) {
                    // The dialog may already be hidden by onCreate or an earlier broadcast, so it
                    // is given the start message and shown again.
                    mDownloadDataProgressDialog.setMessage(String.format(
                            getString(R.string.send_template_started), mTemplateName));
                    mDownloadDataProgressDialog.show();
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachment);
        //load template name
        SharedPreferences prefs = getSharedPreferences("com.fenrelia.ermsmobile.pref", MODE_PRIVATE);
        mTemplateName = prefs.getString("com.fenrelia.ermsmessenger.template_name", "");
        // The dialog is built and shown with the checking message before the downloader exists,
        // because the downloader is constructed with it.
        mDownloadDataProgressDialog = new ProgressDialog(this);
        // getWindow can return null, so gravity is set only when a window exists.
        if (mDownloadDataProgressDialog.getWindow() != null) {
            mDownloadDataProgressDialog.getWindow().setGravity(Gravity.CENTER);
        }
        mDownloadDataProgressDialog.setMessage(getString(R.string.checking));
        mDownloadDataProgressDialog.show();

        downloader = new JsonDownloader(this, null, mDownloadDataProgressDialog);

        // get intent and then data in it
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Any extras at all hide the checking dialog, but the download starts only when the
        // template id key is present; with no extras the dialog stays visible.
        if (bundle != null) {
            //hide waiting progress bar
            mDownloadDataProgressDialog.hide();
            if (bundle.containsKey("com.fenrelia.ermsmessenger.template_id")) {
                mTemplateId = bundle.getString("com.fenrelia.ermsmessenger.template_id");
                downloader.downloadRecipientsByGroups(mTemplateId);
            }

        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); // show or hide the default up arrow
            actionBar.setHomeButtonEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_attachment);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.show();
            TextView actionBarTitle = findViewById(R.id.device_listview_title);
            if (actionBarTitle != null) {
                // The title is formatted with the static template id, which can be null if neither
                // this intent nor an earlier instance supplied one.
                actionBarTitle.setText(String.format(getString(R.string.title_activity_attachment), mTemplateId));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is unregistered so that broadcasts sent while the screen is paused reach no
        // handler that touches the dismissed dialog.
        mDownloadDataProgressDialog.dismiss();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onResume() {
        // Registration here pairs with the unregister in onPause, so the receiver is active only
        // while the activity is in the foreground.
        super.onResume();
        // Register to receive messages.
        // We are registering an observer (mMessageReceiver) to receive Intents
        // with the basic intent action.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.fenrelia.ermsmessenger.basic_intent"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_with_send_action, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case android.R.id.home:
                goToTemplateDetailsActivity();
                result = true;
                break;
            case R.id.action_send:
                // Send does not upload directly; it asks for confirmation with the template name
                // and id, offering a review path through DeliverySettings.
                showFragmentAlert(Common.KEY_SENDER_IS_REVIEW_3_OPTIONS, String.format(getString(R.string.send_template_question), mTemplateName, mTemplateId),
                        getString(R.string.action_yes), getString(R.string.action_cancel), getString(R.string.action_review),
                        new Intent(this, DeliverySettings.class), mTemplateId);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // The default finish is replaced, so Back always starts the same target as the Up button.
        goToTemplateDetailsActivity();
    }

    private void goToTemplateDetailsActivity() {
        Intent myIntent;
        // The boolean resource picks the target: single-pane goes to TemplateDetailsActivity,
        // two-pane goes to TemplateList, and both get the template id.
        boolean isTwoPaneMode = getResources().getBoolean(R.bool.isTwoPaneMode);
        if (!isTwoPaneMode) {
            myIntent = new Intent(this, TemplateDetailsActivity.class);
        } else { //isTwoPaneMode == true
            myIntent = new Intent(this, TemplateList.class);
        }
        myIntent.putExtra("com.fenrelia.ermsmessenger.template_id", mTemplateId);
        // CLEAR_TOP reuses an existing instance of the target and clears activities above it, so
        // going back and forth does not stack copies.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntent);
    }

    /**
     * Shows a new AlertGenerator fragment and removes any dialog fragment tagged "dialog" in the
     * same transaction, so only one alert is visible. Null button labels pass straight through, as
     * in the validation-failure alert that has no positive or neutral option.
     */
    private void showFragmentAlert(int type, String message, String positiveResponse,
                                   String negativeResponse, String neutralResponse, Intent intent,
                                   String templateId) {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction. We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        Fragment prevFragment = getSupportFragmentManager().findFragmentByTag("dialog");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (prevFragment != null) {
            ft.remove(prevFragment);
        }

        //show dialog to the user
        DialogFragment newFragment = AlertGenerator.newInstance(
                type,
                message,
                positiveResponse,
                negativeResponse,
                neutralResponse,
                intent,
                templateId,
                this);
        // show commits the transaction that already holds the removal, so the old dialog is
        // removed and the new one added together.
        newFragment.show(ft, "dialog");
    }
}
