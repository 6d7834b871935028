/*
 * Stand-in for Google's push library/service, written for this project (not Google's code).
 * It hands out a push token for this device in place of the real service.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/** The stand-in service is always available. */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
