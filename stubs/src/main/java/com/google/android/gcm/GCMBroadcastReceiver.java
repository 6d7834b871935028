/*
 * Stand-in for Google's push library/service, written for this project (not Google's code).
 * It hands out a push token for this device in place of the real service.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes push broadcasts (RECEIVE, REGISTRATION) on to the app's GCM intent service with the
 * same action and extras.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context, getGCMIntentServiceClassName(context));
		context.startService(service);
	}

	protected String getGCMIntentServiceClassName(Context context) {
		return GCMRegistrar.getIntentServiceClassName(context);
	}
}
