/*
 * Lazily caches the app's default SharedPreferences in a static field on the first call; later
 * calls return the same object and ignore their Activity. The application context is stored rather
 * than the Activity, so the static field does not hold on to an Activity.
 */
package com.synevan.bug;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
	private static SharedPreferences _pref = null;
	private static Context _context;

	private PreferenceManager() {

	}
	/*
	 * 利用单例模式获得SharedPreference对象
	 */
	public static SharedPreferences getInstance(Activity activity) {
		if (_pref == null) {
			_context = activity.getApplication().getApplicationContext();
			_pref = android.preference.PreferenceManager
					.getDefaultSharedPreferences(_context);
		}
		return _pref;
	}
}
