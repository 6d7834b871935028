package com.sz.fspmobile.api.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.sz.fspmobile.api.log.DefaultFSPLogger;
import com.sz.fspmobile.api.spec.FSPApiLogger;

/**
 * Runs external commands (menu URLs <code>run://&lt;command&gt;</code>, settings links).
 * <p>
 * A command is <code>name?args</code>. Known names:
 * <ul>
 * <li><code>browser?&lt;url&gt;</code>: opens the URL in another app (ACTION_VIEW)</li>
 * </ul>
 * Other names are logged and ignored.
 */
public class ExtApiHelper {

	private static ExtApiHelper instance = null;

	private Context context = null;

	private FSPApiLogger logger = null;

	private ExtApiHelper() {
	}

	/**
	 * Returns the shared instance, created on the first call with a context. The first
	 * non-null context and logger are kept; (null, null) only looks the instance up.
	 * @return the instance, or null when there is none and no context is given
	 */
	public static synchronized ExtApiHelper getSharedInstance(Context context, FSPApiLogger logger) {
		if (instance == null) {
			if (context == null) {
				return null;
			}
			instance = new ExtApiHelper();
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
	 * Runs a command.
	 * @param context context to start activities from (null = the application context)
	 * @param command <code>name?args</code>
	 * @param arg unused by the known commands
	 */
	public void runExtApi(Context context, String command, Object arg) {
		FSPApiLogger log = logger != null ? logger : new DefaultFSPLogger();
		if (command == null) {
			return;
		}

		int idx = command.indexOf('?');
		String name = idx < 0 ? command : command.substring(0, idx);
		String args = idx < 0 ? "" : command.substring(idx + 1);
		Context ctx = context != null ? context : this.context;

		if (name.equals("browser")) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(args));
				if (!(ctx instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				ctx.startActivity(intent);
			} catch (Exception e) {
				log.writeException("ExtApiHelper#runExtApi " + command, e);
			}
		} else {
			log.write("ExtApiHelper", Log.WARN, "unknown ext api : " + command);
		}
	}

	/**
	 * Drops the shared instance.
	 */
	public void dispose() {
		synchronized (ExtApiHelper.class) {
			context = null;
			logger = null;
			if (instance == this) {
				instance = null;
			}
		}
	}
}
