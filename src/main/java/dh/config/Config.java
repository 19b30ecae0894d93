/*
 * Reads string settings from the app-private preferences file "config"; getConfig returns defValue
 * when the key is absent.
 */
package dh.config;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings, kept in the shared preferences "config". */
public class Config {
	private final SharedPreferences preferences;

	public Config(Context context) {
		preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	public String getConfig(String key, String defValue) {
		return preferences.getString(key, defValue);
	}
}
