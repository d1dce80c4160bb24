package com.evvoto.RoadSnapshot.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id for this install, made once and then kept in its own SharedPreferences file.
 */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";

	private final SharedPreferences mPrefs;

	public DeviceUuidFactory(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	}

	public UUID getDeviceUuid() {
		synchronized (DeviceUuidFactory.class) {
			String id = mPrefs.getString(PREFS_DEVICE_ID, null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				mPrefs.edit().putString(PREFS_DEVICE_ID, id).commit();
			}
			return UUID.fromString(id);
		}
	}
}
