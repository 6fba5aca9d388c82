package com.fenrelia.ermsmessenger.utility;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

@SuppressLint("Registered")
class DefaultLogOutParams {

	/**
	 * Signs the user out locally by blanking stored identity, credentials and server token, and
	 * setting the logged-out and forced-out flags. Written asynchronously with apply().
	 */
	static void setLogOutPreferences(SharedPreferences preferences) {
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString("com.fenrelia.ermsmobile.id_key", "");
		editor.putString("com.fenrelia.ermsmobile.user_id_alias", "");
		editor.putString("com.fenrelia.ermsmobile.organization_key", "");
		editor.putString("com.fenrelia.ermsmobile.password_key", "");
		editor.putString("com.fenrelia.ermsmobile.app_password_from_server", "");
		editor.putString("com.fenrelia.ermsmobile.token_from_server", "");
		editor.putBoolean("com.fenrelia.ermsmobile.user_authenticated", false);
		editor.putBoolean("com.fenrelia.ermsmobile.user_logged_out", true);
		editor.putBoolean("com.fenrelia.ermsmobile.user_was_forced_out", true);

		editor.apply();
	}
}
