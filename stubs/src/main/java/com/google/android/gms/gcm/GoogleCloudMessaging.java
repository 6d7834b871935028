/*
 * Stand-in for Google's push library/service, written for this project (not Google's code).
 * It hands out a push token for this device in place of the real service.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Registration returns the device token: "push-token-" plus a random UUID, created once and kept
 * in the app's shared preferences (the same one the legacy registrar hands out).
 */
public class GoogleCloudMessaging {
	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_TOKEN = "token";

	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context);
		}
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		synchronized (GoogleCloudMessaging.class) {
			SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String token = sp.getString(KEY_TOKEN, null);
			if (token == null) {
				token = "push-token-" + UUID.randomUUID().toString();
				sp.edit().putString(KEY_TOKEN, token).commit();
			}
			return token;
		}
	}
}
