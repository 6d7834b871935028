package com.sz.fspmobile.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Activity and task helpers.
 */
public class ActivityUtil {

	/**
	 * @return true if activity is the activity class named className
	 */
	public static boolean sameActivity(Activity activity, String className) {
		if (className == null) {
			return false;
		}
		return className.equals(activity.getClass().getName())
				|| className.equals(activity.getComponentName().getClassName());
	}

	/**
	 * @return the top activity of the running task; when no task is reported, a component of this
	 *         package with an empty class name (matches no activity)
	 */
	@SuppressWarnings("deprecation")
	public static ComponentName getTopActivity(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
			return tasks.get(0).topActivity;
		}
		return new ComponentName(context.getPackageName(), "");
	}

	/**
	 * @return the class name of this package's launcher activity, null if it has none
	 */
	public static String getLauncherClassName(Context context) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		return intent.getComponent().getClassName();
	}
}
