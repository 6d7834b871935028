/*
 * Stand-in for Google's push library/service, written for this project (not Google's code).
 * It hands out a push token for this device in place of the real service.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.UUID;

/**
 * Registration helpers. The token is "push-token-" plus a random UUID, created once and kept in
 * the app's shared preferences, so this device always gets the same one.
 */
public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Always passes here: this host can receive pushes. */
	public static void checkDevice(Context context) {
	}

	/** Always passes here. */
	public static void checkManifest(Context context) {
	}

	/** The registration id reported to the app's service, or "" before registration. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	/**
	 * Hands the device token to the app's GCM intent service as a REGISTRATION intent, as the
	 * service does after a successful registration.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setClassName(context, getIntentServiceClassName(context));
		intent.putExtra(EXTRA_REGISTRATION_ID, getToken(context));
		context.startService(intent);
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(KEY_REG_ID, regId).commit();
	}

	static synchronized String getToken(Context context) {
		SharedPreferences sp = prefs(context);
		String token = sp.getString(KEY_TOKEN, null);
		if (token == null) {
			token = "push-token-" + UUID.randomUUID().toString();
			sp.edit().putString(KEY_TOKEN, token).commit();
		}
		return token;
	}

	/**
	 * The app's service that extends GCMBaseIntentService, found among the services its manifest
	 * declares; the library's default name &lt;package&gt;.GCMIntentService otherwise.
	 */
	static String getIntentServiceClassName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
			if (info.services != null) {
				for (ServiceInfo service : info.services) {
					try {
						if (GCMBaseIntentService.class.isAssignableFrom(Class.forName(service.name, false, context.getClassLoader()))) {
							return service.name;
						}
					} catch (ClassNotFoundException e) {
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return context.getPackageName() + ".GCMIntentService";
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
