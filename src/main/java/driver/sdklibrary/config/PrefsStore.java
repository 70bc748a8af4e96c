/*
 * Static wrapper over the app's default SharedPreferences for the login flag, language index,
 * IMEI, web-pay switch and arbitrary int values. init must run before any other method, because
 * prefs stays null until then. Later init calls keep the first instance. Writes use apply, so they
 * are saved asynchronously.
 */
package driver.sdklibrary.config;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsStore {
	private static SharedPreferences prefs;

	public static void init(Application app) {
		if (null == prefs) {
			prefs = PreferenceManager.getDefaultSharedPreferences(app);
		}
	}

	public static void setLoggedIn(boolean loggedIn) {
		prefs.edit().putBoolean("HAD_APP_LOGIONED", loggedIn).apply();
	}

	public static boolean isLoggedIn() {
		return prefs.getBoolean("HAD_APP_LOGIONED", false);
	}

	/**
	 * A missing key reads as 0, the same default getLanguage uses.
	 */
	public static int getIntPref(String key) {
		return prefs.getInt(key, 0);
	}

	public static void putIntPref(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	public static void setLanguage(int index) {
		prefs.edit().putInt("LANGUAGE", index).apply();
	}

	public static int getLanguage() {
		return prefs.getInt("LANGUAGE", 0);
	}

	public static void setImei(String imei) {
		prefs.edit().putString("IMEI", imei).apply();
	}

	public static String getImei() {
		return prefs.getString("IMEI", "");
	}

	public static void setWebPayOpen(boolean payOpen) {
		prefs.edit().putBoolean("WEB_PAY_OPEN", payOpen).apply();
	}

	public static boolean isWebPayOpen() {
		return prefs.getBoolean("WEB_PAY_OPEN", false);
	}
}
