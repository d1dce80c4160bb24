/*
 * Static helper, with a private constructor so it is never instantiated, that turns an integer
 * error code into a localized message read from the app's string resources through the caller's
 * Context.
 */
package com.evvoto.RoadSnapshot.Utils;

import android.content.Context;
import android.content.res.Resources;

import com.evvoto.RoadSnapshot.R;

public class LocationServiceErrorMessages {
	private LocationServiceErrorMessages() {}

	// Maps Google Play services connection result codes to messages
	public static String getErrorString(Context context, int errorCode) {
		Resources mResources = context.getResources();

		// Codes 1 through 11 each select their own string; these numbers must stay in step with
		// the codes the caller passes.
		switch (errorCode) {
		case 1:
			return mResources.getString(R.string.connection_error_missing);

		case 2:
			return mResources.getString(R.string.connection_error_outdated);

		case 3:
			return mResources.getString(R.string.connection_error_disabled);

		case 4:
			return mResources.getString(R.string.connection_error_sign_in_required);

		case 5:
			return mResources.getString(R.string.connection_error_invalid_account);

		case 6:
			return mResources.getString(R.string.connection_error_needs_resolution);

		case 7:
			return mResources.getString(R.string.connection_error_network);

		case 8:
			return mResources.getString(R.string.connection_error_internal);

		case 9:
			return mResources.getString(R.string.connection_error_invalid);

		case 10:
			return mResources.getString(R.string.connection_error_misconfigured);

		case 11:
			return mResources.getString(R.string.connection_error_license_check_failed);

		// Any other code, including 0 and negatives, gets the generic unknown message rather than
		// null.
		default:
			return mResources.getString(R.string.connection_error_unknown);
		}
	}
}
