package com.sz.fspmobile.receiver;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.ServerConfig;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.net.HttpConnection;
import com.sz.fspmobile.net.HttpMessageHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device administration receiver. Besides being the admin component, it carries out the remote
 * commands sent as push messages (__FM0001 to __FM0006) and the lockScreen API.
 */
public class DevicePolicyReceiver extends DeviceAdminReceiver {
	private static final String TAG = "DevicePolicyReceiver";

	/** Length of a push control code such as "__FM0004". */
	private static final int CODE_LENGTH = 8;

	public DevicePolicyReceiver() {
	}

	private static Context getContext() {
		return FSPGlobalApplication.getGlobalApplicationContext();
	}

	private static DevicePolicyManager getManager() {
		return (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	/**
	 * Whether this receiver is already an active device admin (asked before requesting activation).
	 */
	public boolean isRegister() {
		return isAdminActive();
	}

	/**
	 * Whether this receiver is an active device admin (asked after the activation screen returns).
	 */
	public boolean isAdminActive() {
		return getManager().isAdminActive(new ComponentName(getContext(), DevicePolicyReceiver.class));
	}

	/**
	 * Locks the device now (lockScreen API); the message, if any, is shown as a toast.
	 */
	public void lock(Activity activity, String message) {
		if (!isAdminActive()) {
			Logger.getLogger().write(TAG, Log.WARN, "lock: device admin is not active");
			return;
		}
		showMessage(message);
		getManager().lockNow();
	}

	/**
	 * Locks the device on the push command __FM0001; the text after the code is shown as a toast.
	 */
	public void lockFromAdmin(String message) {
		lock(null, stripCode(message));
	}

	/**
	 * Factory-resets the device on the push command __FM0003.
	 */
	public void wipeData(String message) {
		if (!isAdminActive()) {
			Logger.getLogger().write(TAG, Log.WARN, "wipeData: device admin is not active");
			return;
		}
		getManager().wipeData(0);
	}

	/**
	 * Erases this app's own data (files, cache, databases, shared preferences) on the push command
	 * __FM0002.
	 */
	public void destoryData(String message) {
		Context ctx = getContext();
		for (String name : ctx.databaseList()) {
			ctx.deleteDatabase(name);
		}
		File prefsDir = new File(ctx.getApplicationInfo().dataDir, "shared_prefs");
		String[] prefs = prefsDir.list();
		if (prefs != null) {
			for (String file : prefs) {
				if (file.endsWith(".xml")) {
					SharedPreferences sp = ctx.getSharedPreferences(file.substring(0, file.length() - 4), Context.MODE_PRIVATE);
					sp.edit().clear().commit();
				}
			}
		}
		deleteChildren(prefsDir);
		deleteChildren(ctx.getFilesDir());
		deleteChildren(ctx.getCacheDir());
		Logger.getLogger().write(TAG, Log.INFO, "app data erased");
	}

	private static void deleteChildren(File dir) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) deleteChildren(f);
			f.delete();
		}
	}

	/**
	 * Changes the log level on the push command __FM0004; the rest of the message is the level text
	 * Logger takes, e.g. "__FM0004:INFO=Y;DEBUG=N".
	 */
	public static void changeLogLevel(String msg) {
		Logger.getLogger().changeLogLevel(stripCode(msg));
	}

	/**
	 * Sends the logger's current settings to the log save URL (push command __FM0005). The logger
	 * writes to the system log only and keeps no log of its own, so its level state is what is sent.
	 */
	public static void sendLog() {
		Logger l = Logger.getLogger();
		StringBuffer level = new StringBuffer();
		level.append("VERBOSE=").append(yn(l.isVerboseEnabled()));
		level.append(";DEBUG=").append(yn(l.isDebugEnabled()));
		level.append(";INFO=").append(yn(l.isInfoEnabled()));
		level.append(";WARN=").append(yn(l.isWarnEnabled()));
		level.append(";ERROR=").append(yn(l.isErrorEnabled()));
		level.append(";FATAL=").append(yn(l.isFatalEnabled()));
		level.append(";EX=").append(yn(l.isExceptionEnabled()));
		level.append(";JS=").append(yn(l.isJsEnabled()));
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("LogLevel", level.toString());
		send("LOG", param);
	}

	/**
	 * Sends the installed packages (name and version) to the log save URL (push command __FM0006).
	 */
	public static void sendInstallAppInfo() {
		List<PackageInfo> packages = getContext().getPackageManager().getInstalledPackages(0);
		JSONArray apps = new JSONArray();
		try {
			for (PackageInfo info : packages) {
				JSONObject app = new JSONObject();
				app.put("PackageName", info.packageName);
				app.put("VersionName", info.versionName == null ? "" : info.versionName);
				apps.put(app);
			}
		} catch (Exception e) {
			Logger.getLogger().writeException(TAG + "#sendInstallAppInfo", e);
		}
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("AppList", apps.toString());
		send("APP", param);
	}

	private static String yn(boolean b) {
		return b ? "Y" : "N";
	}

	/**
	 * Drops the 8-character control code and any separator after it.
	 */
	private static String stripCode(String msg) {
		if (msg == null || msg.length() <= CODE_LENGTH) return "";
		String rest = msg.substring(CODE_LENGTH);
		int i = 0;
		while (i < rest.length() && !Character.isLetterOrDigit(rest.charAt(i))) i++;
		return rest.substring(i);
	}

	private static void showMessage(final String message) {
		if (message == null || message.equals("")) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Posts a DevicePolicyAction message to the server's LogSaveURL on a background thread.
	 */
	private static void send(final String procType, final HashMap<String, String> param) {
		new Thread(new Runnable() {
			public void run() {
				Logger logger = Logger.getLogger();
				try {
					ServerConfig serverConfig = FSPGlobalApplication.getGlobalApplicationContext().getServerConfig();
					String url = serverConfig == null ? "" : serverConfig.getLogSaveUrl();
					if (url.equals("")) {
						logger.write(TAG, Log.WARN, "no LogSaveURL, " + procType + " not sent");
						return;
					}
					JSONObject msg = HttpMessageHelper.getDevicePolicyMessage(procType, param);
					String response = new HttpConnection().post(url, msg.toString());
					logger.write(TAG, Log.INFO, procType + " sent: " + response);
				} catch (Throwable e) {
					logger.writeException(TAG + "#send", e);
				}
			}
		}).start();
	}
}
