package com.evvoto.RoadSnapshot;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The language the camera list is shown in: the "locale" preference that Preferences writes.
 */
public class Language {
	/** "auto", "zh" or "en"; "auto" when unset. */
	public static String getLanguage(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getString("locale", "auto");
	}
}
