/*
 * Clears the stored user id, alias, organisation, password and the server-issued password and
 * token, then flags the user as unauthenticated, logged out and force-logged-out.
 */
package com.fenrelia.ermsmessenger.utility;

import android.content.SharedPreferences;

class DefaultLogOutParams {

	static void setLogOutPreferences(SharedPreferences preferences) {
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString(Common.KEY_USER_ID, "");
		editor.putString(Common.KEY_USER_ID_ALIAS, "");
		editor.putString(Common.KEY_USER_ORG, "");
		editor.putString(Common.KEY_USER_PWD, "");
		editor.putString(Common.KEY_APP_PASSWORD_FROM_SERVER, "");
		editor.putString(Common.KEY_APP_TOKEN_FROM_SERVER, "");
		editor.putBoolean(Common.KEY_USER_AUTHENTICATED, false);
		editor.putBoolean(Common.KEY_USER_LOGGED_OUT, true);
		editor.putBoolean(Common.KEY_USER_FORCED_LOGOUT, true);

		// apply updates the in-memory preferences at once and writes to disk later, so a screen
		// started next already reads the cleared values.
		editor.apply();
	}
}
