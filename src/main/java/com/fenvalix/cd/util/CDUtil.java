/*
 * Reads and writes boolean flags in the app-private shared preferences file "BlackSensorPref",
 * which both methods open by the same name.
 */
package com.fenvalix.cd.util;

import android.content.Context;
import android.content.SharedPreferences;

public class CDUtil {
	public static boolean getBoolPreferences(Context ctx, String key) {
		SharedPreferences pref = ctx.getSharedPreferences(
				"BlackSensorPref", Context.MODE_PRIVATE);
		// A key that was never written reads as true.
		return pref.getBoolean(key, true);
	}

	public static void setBoolPreferences(Context ctx, String key,
			boolean value) {
		SharedPreferences setting = ctx.getSharedPreferences(
				"BlackSensorPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = setting.edit();
		prefEditor.putBoolean(key, value);
		// commit writes synchronously and returns whether it succeeded; that result is ignored
		// here.
		prefEditor.commit();
	}
}
