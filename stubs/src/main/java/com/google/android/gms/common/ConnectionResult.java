/*
 * Stand-in for Google's push library/service, written for this project (not Google's code).
 * It hands out a push token for this device in place of the real service.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
