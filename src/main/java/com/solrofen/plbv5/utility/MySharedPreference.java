package com.solrofen.plbv5.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings (skin, video quality, save to server, location public, auto-show comments).
 */
public class MySharedPreference {
	private static final String NAME = "settings";
	private SharedPreferences preferences;

	public MySharedPreference(Context context) {
		preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/** The stored value, or "" for a key never set. */
	public String getValueByKey(String key) {
		return preferences.getString(key, "");
	}

	public void setKeyandValue(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}
}
