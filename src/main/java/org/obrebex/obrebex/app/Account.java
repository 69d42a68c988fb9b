/*
 * Holds the VK access token and user id and writes them to the default SharedPreferences in one
 * commit.
 */
package org.obrebex.obrebex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

/**
 * The VK session: the access token and the VK user id from LoginVkontakteActivity. It is kept in
 * the default SharedPreferences, under keys that PreferencesLoader does not use.
 */
public class Account {

	public String access_token;
	public long user_id;

	public void save(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		editor.putString("access_token", access_token);
		editor.putLong("user_id", user_id);
		// commit writes synchronously on the calling thread; its success result is not checked.
		editor.commit();
	}
}
