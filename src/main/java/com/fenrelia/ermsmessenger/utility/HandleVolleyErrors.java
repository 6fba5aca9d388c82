/*
 * Turns a failed Volley request into an HTTP-style code, then shows an alert whose buttons send
 * the user onward. A caller gets a code from GenerateVolleyErrorCode and passes it to
 * errorAlertDialog, which stores it in mErrorCode so the click handlers can check it after the
 * dialog closes. errorAlertDialog always hides the screen's progress bar and dismisses its
 * progress dialog. GenerateVolleyErrorCode does so only when it cannot read a status code. The
 * preference flag KEY_VOLLEY_ERROR_ALERT_DIALOG_STATUS records whether an error alert is pending,
 * and a local broadcast announces the retry choice.
 */
package com.fenrelia.ermsmessenger.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.fenrelia.ermsmessenger.R;
import com.fenrelia.ermsmessenger.activity.Home;
import com.fenrelia.ermsmessenger.activity.Login;
import com.fenrelia.ermsmessenger.activity.TemplateList;
import com.lordenex.JsonResponseCodes;

import timber.log.Timber;

public class HandleVolleyErrors implements JsonResponseCodes {

	/**
	 * Always an Activity, since the constructor only accepts one; it builds the AlertDialogs and
	 * starts the follow-up activities.
	 */
	private final Context mContext;
	/**
	 * This and the progress dialog may be null; every use checks first, so screens without them
	 * can pass null.
	 */
	private final ProgressBar mDownloadDataProgressBar;
	private final ProgressDialog mDownloadDataProgressDialog;
	private final SharedPreferences mPreferences;

	/**
	 * Set for the alert being shown: true only for a 401 outside the sign-in screen.
	 */
	private boolean isForcedLogOut = false;

	/**
	 * Code from the latest errorAlertDialog call. Click handlers read it later, for example to
	 * stay put after a 408.
	 */
	private int mErrorCode;

	public HandleVolleyErrors(Activity context, ProgressBar downloadDataProgressBar, ProgressDialog downloadDataProgressDialog) {
		mContext = context;
		mDownloadDataProgressBar = downloadDataProgressBar;
		mDownloadDataProgressDialog = downloadDataProgressDialog;
		mPreferences = mContext.getSharedPreferences(Common.PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns 0 when no network is connected, the real status code when Volley got a response, and
	 * otherwise a code guessed from the error's class and message.
	 */
	public int GenerateVolleyErrorCode(VolleyError error) {

		int finalErrorCode;
		if(isNetworkAvailable()) {
			try {
				// With no response networkResponse is null, so this throws and control moves to
				// the fallback below.
				finalErrorCode = error.networkResponse.statusCode;
			} catch (Exception e) {
				Timber.e("Exception Error As Int");

				// No status code available, so derive one from the error type and message
				try {
					String errorMessage = error.getMessage();
					String auth = "received authentication challenge is null";
					String authException = "No authentication challenges found";
					String htmlAuth401Err = "401";

					// Checks run in this order, so the first match wins: a message "HTTP 401 after
					// 403" gives 401. An AuthFailureError lands here whatever its message says.
					if (error instanceof AuthFailureError || contains(errorMessage,auth) || contains(errorMessage,authException) || contains(errorMessage, htmlAuth401Err) ) {
						finalErrorCode = 401;
					}
					else if (contains(errorMessage, "403")) {
						finalErrorCode = 403;
					}
					else if (error instanceof ServerError || error instanceof NetworkError || contains(errorMessage, Integer.toString(503))) {
						finalErrorCode = 503;
					}
					else if (error instanceof TimeoutError || contains(errorMessage, Integer.toString(408))) {
						finalErrorCode = 408;
					}
					else if (error instanceof ParseError || contains(errorMessage, Integer.toString(400))) {
						finalErrorCode = 400;
					}
					else {
						// Anything unrecognised becomes 520, which errorAlertDialog shows as an
						// unknown error.
						finalErrorCode = 520;
					}

					// The progress UI is hidden only on the fallback and offline paths. When a
					// status code is read directly, it stays visible until errorAlertDialog hides
					// it.
					if (mDownloadDataProgressBar != null) mDownloadDataProgressBar.setVisibility(View.GONE);
					if (mDownloadDataProgressDialog != null && mDownloadDataProgressDialog.isShowing()) mDownloadDataProgressDialog.dismiss();

				} catch (Exception e1) {
					finalErrorCode = 520;
					if (mDownloadDataProgressBar != null) mDownloadDataProgressBar.setVisibility(View.GONE);
					if (mDownloadDataProgressDialog != null && mDownloadDataProgressDialog.isShowing()) mDownloadDataProgressDialog.dismiss();
					Timber.e("Exception Error As String");
				}
			}

		}  else {
			// 0 means offline, and the error itself is not inspected; errorAlertDialog maps 0 to
			// the no-network alert.
			finalErrorCode = 0;
			if (mDownloadDataProgressBar != null) mDownloadDataProgressBar.setVisibility(View.GONE);
			if (mDownloadDataProgressDialog != null && mDownloadDataProgressDialog.isShowing()) mDownloadDataProgressDialog.dismiss();
		}

		return finalErrorCode;
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// unavailable.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	private boolean contains(String searchString, String needle) {

		// Nulls count as empty and case is ignored, so an empty needle matches any string.
		if(needle == null) needle = "";
		if(searchString == null) searchString = "";

		return searchString.toLowerCase().contains(needle.toLowerCase());
	}

	/**
	 * isRetryRequested gives a Yes/Close dialog that broadcasts the choice. Otherwise Close is
	 * routed by isHomeScreenRequested or by a 403 template error. A forced logout (a 401 when
	 * isSenderLoginPage is false) overrides both.
	 */
	public void errorAlertDialog(int errorCode, boolean isRetryRequested, boolean isSenderLoginPage, boolean isHomeScreenRequested, boolean isSenderUsingTemplateId) {

		mErrorCode = errorCode;

		if (mDownloadDataProgressBar != null) mDownloadDataProgressBar.setVisibility(View.GONE);
		if (mDownloadDataProgressDialog != null && mDownloadDataProgressDialog.isShowing()) mDownloadDataProgressDialog.dismiss();

		SharedPreferences.Editor editor = mPreferences.edit();
		// Marks an error alert as pending. The no-retry path clears it before showing and the
		// retry buttons set it on click, but the forced-logout path leaves it true.
		editor.putBoolean(Common.KEY_VOLLEY_ERROR_ALERT_DIALOG_STATUS, true);
		editor.apply();

		String  alertHeader;
		String  alertBody;

		final String closeActionMessage = mContext.getResources().getString(R.string.action_close);

		// Reset on every call so a 401 from an earlier alert does not carry over.
		isForcedLogOut = false;
		switch (errorCode) {
			case 0:
				alertHeader = mContext.getResources().getString(R.string.no_network_header);
				alertBody = mContext.getResources().getString(R.string.no_network_body);
				break;

			case 400:
				alertHeader = mContext.getResources().getString(R.string.server_error_header);
				// 400 and 503 share the same texts; only the body changes with isRetryRequested.
				if(isRetryRequested) alertBody = mContext.getResources().getString(R.string.server_error_body_retry);
				else alertBody = mContext.getResources().getString(R.string.server_error_body_no_retry);
				break;

			case 401:
				// On the sign-in screen a 401 means wrong credentials, so no logout is forced
				// there.
				if(!isSenderLoginPage) {
					isForcedLogOut = true;
					alertHeader = mContext.getResources().getString(R.string.verification_failed_header);
					alertBody = mContext.getResources().getString(R.string.verification_failed_body);
				} else {
					isForcedLogOut = false;
					alertHeader = mContext.getResources().getString(R.string.bad_login_creds_header);
					alertBody = mContext.getResources().getString(R.string.bad_login_creds_body);
				}
				break;

			case 403:
				if(isSenderUsingTemplateId) {
					alertHeader = mContext.getResources().getString(R.string.feature_disabled_error_header);
					// Template name and id are read from preferences, with empty strings when they
					// are unset.
					alertBody = String.format(mContext.getResources().getString(R.string.feature_disabled_template_error_body),mPreferences.getString(Common.KEY_TEMPLATE_NAME, ""),
							mPreferences.getString(Common.KEY_TEMPLATE_ID, ""));
				} else {
					alertHeader = mContext.getResources().getString(R.string.feature_disabled_error_header);
					alertBody = mContext.getResources().getString(R.string.feature_disabled_error_body);
				}
				break;

			// 404 always uses the template-specific body, whereas 403 uses it only when
			// isSenderUsingTemplateId is true.
			case 404:
				alertHeader = mContext.getResources().getString(R.string.feature_disabled_error_header);
				alertBody = String.format(mContext.getResources().getString(R.string.feature_disabled_template_error_body),mPreferences.getString(Common.KEY_TEMPLATE_NAME, ""),
						mPreferences.getString(Common.KEY_TEMPLATE_ID, ""));
				break;

			case 408:
				alertHeader = mContext.getResources().getString(R.string.time_out_error_header);
				alertBody = mContext.getResources().getString(R.string.time_out_error_body);
				break;

			case 503:
				alertHeader = mContext.getResources().getString(R.string.server_error_header);
				if(isRetryRequested) alertBody = mContext.getResources().getString(R.string.server_error_body_retry);
				else alertBody = mContext.getResources().getString(R.string.server_error_body_no_retry);
				break;

			case 520:
				alertHeader = mContext.getResources().getString(R.string.unknown_error_header);
				alertBody = mContext.getResources().getString(R.string.unknown_error_body);
				break;

			default:
				alertHeader = mContext.getResources().getString(R.string.unknown_error_header);
				alertBody = mContext.getResources().getString(R.string.unknown_error_body);
				break;
		}

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
		dialogBuilder.setIcon(R.drawable.ic_erms_logo_chevron);
		dialogBuilder.setTitle(alertHeader);
		dialogBuilder.setMessage(alertBody);

		// Forced logout is checked first, so a 401 outside sign-in offers only Close even when a
		// retry was requested.
		if(isForcedLogOut && !isSenderLoginPage) {
			dialogBuilder.setNegativeButton(closeActionMessage, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					onNegativeOptionClick(401, dialog);
				}
			});

			AlertDialog customAlert = dialogBuilder.create();
			customAlert.show();
		} else if(!isRetryRequested) {
			// Cleared before showing, since this dialog has no retry step to wait for.
			mPreferences.edit().putBoolean(Common.KEY_VOLLEY_ERROR_ALERT_DIALOG_STATUS, false).apply();

			if(isForcedLogOut && !isSenderLoginPage) {
				dialogBuilder.setNegativeButton(closeActionMessage, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						onNegativeOptionClick(401, dialog);
					}
				});
			} else if(isHomeScreenRequested) {
				// Going home beats the 403 template route when both apply.
				dialogBuilder.setNegativeButton(closeActionMessage, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						onNegativeOptionClick(Common.KEY_SENDER_IS_GO_TO_HOME_SCREEN, dialog);
					}
				});
			}
			else if (mErrorCode == 403 && isSenderUsingTemplateId) {
				dialogBuilder.setNegativeButton(closeActionMessage, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						onNegativeOptionClick(403, dialog);
					}
				});
			}
			else {
				// The default sender hits the empty default case, so Close only dismisses.
				dialogBuilder.setNegativeButton(closeActionMessage, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						onNegativeOptionClick(Common.KEY_SENDER_IS_DEFAULT, dialog);
					}
				});
			}

			AlertDialog customAlert = dialogBuilder.create();
			customAlert.show();
		} else {
			// Both retry buttons pass 520 whatever the real code, because only the 520 branches of
			// the click handlers broadcast the choice.
			dialogBuilder.setPositiveButton(mContext.getResources().getString(R.string.action_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					mPreferences.edit().putBoolean(Common.KEY_VOLLEY_ERROR_ALERT_DIALOG_STATUS, true).apply();
					onPositiveOptionClick(520, dialog);
				}
			}).setNegativeButton(closeActionMessage, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					mPreferences.edit().putBoolean(Common.KEY_VOLLEY_ERROR_ALERT_DIALOG_STATUS, false).apply();
					onNegativeOptionClick(520, dialog);
				}
			});

			AlertDialog customAlert = dialogBuilder.create();
			customAlert.show();
		}
	}

	/**
	 * Dismisses first, then acts on sender, which is a route key and not always an HTTP code.
	 * KEY_SENDER_IS_GO_TO_HOME_SCREEN shares the switch with 401, 403 and 520, so it must be a
	 * constant distinct from them.
	 */
	private void onNegativeOptionClick(int sender, DialogInterface dialog) {

		dialog.dismiss();

		switch (sender) {
			case Common.KEY_SENDER_IS_GO_TO_HOME_SCREEN:
				// After a timeout the user stays on the current screen.
				if(mErrorCode != 408) {
					Intent goToHomeActivity = new Intent(mContext, Home.class);
					// CLEAR_TOP with NEW_TASK brings an existing instance of the target forward
					// and closes the activities above it in its task.
					goToHomeActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(goToHomeActivity);
				}
				break;
			case 401:
				// Credentials are wiped before Login starts, so that screen sees the logged-out
				// state.
				DefaultLogOutParams.setLogOutPreferences(mPreferences);
				Intent goToLoginActivity = new Intent(mContext, Login.class);
				goToLoginActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(goToLoginActivity);
				break;
			case 403:
				Intent goToTemplateListActivity = new Intent(mContext, TemplateList.class);
				goToTemplateListActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(goToTemplateListActivity);
				break;
			case 520:
				if (mDownloadDataProgressBar != null) mDownloadDataProgressBar.setVisibility(View.GONE);
				// Broadcast with the retry flag false.
				broadcastFailureError(false);
				break;
			default:
				break;
		}
	}

	private void onPositiveOptionClick(int sender, DialogInterface dialog) {

		dialog.dismiss();

		switch (sender) {
			case 520:
				// Shows the progress bar again before announcing the retry with the flag true.
				if (mDownloadDataProgressBar != null) mDownloadDataProgressBar.setVisibility(View.VISIBLE);

				broadcastFailureError(true);
				break;

			default:
				break;
		}
	}

	private void broadcastFailureError(boolean isRetryAllowed) {
		// Receivers registered with LocalBroadcastManager for action Common.KEY_INTENT get this
		// inside the app process and read the boolean extra.
		Intent intent = new Intent(Common.KEY_INTENT);
		intent.putExtra(Common.KEY_ERROR_MESSAGE_TRIGGERED_CAN_RETRY, isRetryAllowed);

		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
}
