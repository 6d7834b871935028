package com.sz.fspmobile.api.base;

import android.content.Context;

import com.sz.fspmobile.api.spec.FSPApiLogger;

/**
 * Process-wide holder of the application context and logger for the APIs.
 */
public class ApiHelper {

	private static ApiHelper instance = null;

	private Context context = null;

	private FSPApiLogger logger = null;

	private ApiHelper() {
	}

	/**
	 * Returns the shared instance, created on the first call with a context. The first
	 * non-null context and logger are kept; (null, null) only looks the instance up.
	 * @return the instance, or null when there is none and no context is given
	 */
	public static synchronized ApiHelper getSharedInstance(Context context, FSPApiLogger logger) {
		if (instance == null) {
			if (context == null) {
				return null;
			}
			instance = new ApiHelper();
		}
		if (instance.context == null && context != null) {
			Context appContext = context.getApplicationContext();
			instance.context = appContext != null ? appContext : context;
		}
		if (instance.logger == null) {
			instance.logger = logger;
		}
		return instance;
	}

	/**
	 * Drops the shared instance.
	 */
	public void dispose() {
		synchronized (ApiHelper.class) {
			context = null;
			logger = null;
			if (instance == this) {
				instance = null;
			}
		}
	}
}
