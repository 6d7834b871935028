/*
 * Stand-in for Google's push library/service, written for this project (not Google's code).
 * It hands out a push token for this device in place of the real service.
 */
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Keeps one token per process: "push-token-" plus a random UUID.
 */
public class FirebaseInstanceId {
	private static FirebaseInstanceId instance;

	private final String token = "push-token-" + UUID.randomUUID().toString();

	private FirebaseInstanceId() {
	}

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) {
			instance = new FirebaseInstanceId();
		}
		return instance;
	}

	public String getToken() {
		return token;
	}
}
