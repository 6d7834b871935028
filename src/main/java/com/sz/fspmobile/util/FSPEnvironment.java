package com.sz.fspmobile.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Application environment information.
 */
public class FSPEnvironment {

	/**
	 * @return the absolute path of the application's files directory, without a trailing separator
	 */
	public static String getFilePath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	/**
	 * @return true if the application is built debuggable
	 */
	public static boolean isDebuggable(Context context) {
		if (context == null) {
			return false;
		}
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
