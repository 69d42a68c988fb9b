/*
 * Static helper that hands the given activity to BaseActivity.hideKeyboard.
 */
package org.obrebex.obrebex.utils;

import android.app.Activity;

import org.obrebex.obrebex.BaseActivity;

public class Utils {

	/**
	 * Hides the soft keyboard; the same job as BaseActivity.hideKeyboard.
	 */
	public static void hideKeyboard(Activity activity) {
		BaseActivity.hideKeyboard(activity);
	}
}
