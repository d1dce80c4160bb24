/*
 * Stores camera slots in default SharedPreferences through Utils. Each slot name gets the prefix
 * key, desc, lat or long, and page titles are stored under "title" plus the page number. Because
 * getVar returns "" for names that are not set, an empty key means the slot is empty. map_pin
 * gives the six pins in turn across the 30 slots.
 */
package com.evvoto.RoadSnapshot;

import android.content.Context;
import android.text.TextUtils;

import com.evvoto.RoadSnapshot.Utils.Utils;

/**
 * The 30 saved camera slots, named p{page}_{q} (page 0-4, q 0-5), and the five page titles.
 */
public class Cams {
	private static final int[] PINS = { R.drawable.pin_0, R.drawable.pin_1, R.drawable.pin_2,
			R.drawable.pin_3, R.drawable.pin_4, R.drawable.pin_5 };
	/** The pin of each slot in slot order: six pins, repeated on every page. */
	public static final int[] map_pin = new int[30];
	static {
		// For example, slot 13 (p2_1) gets PINS[13 % 6], which is PINS[1].
		for (int x = 0; x < 30; x++)
			map_pin[x] = PINS[x % 6];
	}

	/**
	 * The floats are stored as text by string concatenation, so readers must parse them back.
	 */
	public static void setCam(Context c, String slot, String key, String desc, float lat, float lng) {
		Utils.setVar(c, "key" + slot, key);
		Utils.setVar(c, "desc" + slot, desc);
		Utils.setVar(c, "lat" + slot, "" + lat);
		Utils.setVar(c, "long" + slot, "" + lng);
	}

	public static String getKeyByCam(Context c, String slot) {
		return Utils.getVar(c, "key" + slot);
	}

	public static String getDescByCam(Context c, String slot) {
		return Utils.getVar(c, "desc" + slot);
	}

	/**
	 * Checks all 30 names p0_0 to p4_5 and returns at the first one with a non-empty key.
	 */
	public static boolean isAnyCamSet(Context c) {
		for (int page = 0; page < 5; page++)
			for (int q = 0; q < 6; q++)
				if (!TextUtils.isEmpty(getKeyByCam(c, "p" + page + "_" + q)))
					return true;
		return false;
	}

	public static String getTitle(Context c, int page) {
		String t = Utils.getVar(c, "title" + page);
		// A title that is not set or is empty falls back to page_title with the page number plus
		// one, so page 0 shows as 1.
		return TextUtils.isEmpty(t) ? c.getString(R.string.page_title, page + 1) : t;
	}

	public static void setTitle(Context c, int page, String title) {
		Utils.setVar(c, "title" + page, title);
	}
}
