/*
 * Holds the app-wide state in one Application object: a static self-reference, registered
 * disposable resources, tracked activities, and the server and menu configuration. onCreate runs
 * initApplication, after which startApplication either polls for an active network with a Timer or
 * goes straight to one GetServerConfigTask, guarded by the gettingConfig flag. The task posts a
 * start message and, when offline use is enabled, falls back to a cached config JSON; it then
 * either stores a server list or builds a ServerConfig, may fetch an AES key, and marks
 * initialization complete. Completion starts the screen-lock service when the user has enabled it.
 * onTerminate and forceClose dispose the shared helpers and reset the state.
 */
package com.sz.fspmobile.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sz.fspmobile.Disposable;
import com.sz.fspmobile.api.base.ApiHelper;
import com.sz.fspmobile.api.base.ExtApiHelper;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.config.MenuConfig;
import com.sz.fspmobile.config.ServerConfig;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.interfaces.MyAppConfig;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.net.HttpConnection;
import com.sz.fspmobile.net.HttpMessageHelper;
import com.sz.fspmobile.net.InvalidHttpException;
import com.sz.fspmobile.net.InvalidHttpResponseException;
import com.sz.fspmobile.service.ScreenLockService;
import com.sz.fspmobile.service.ScreenLockServiceBinder;
import com.sz.fspmobile.util.AppDataUtility;
import com.sz.fspmobile.util.AppHelper;
import com.sz.fspmobile.util.JSONHelper;
import com.sz.fspmobile.util.RSAHelper;
import com.sz.fspmobile.util.ResourceHelper;
import com.sz.fspmobile.util.ThreadCrashHandler;

import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class FSPGlobalApplication extends Application {

	/**
	 * Message codes for the main-thread handler; MyHandler acts only on MSG_END_CONFIG, which
	 * calls startService.
	 */
	public static final int MSG_INVALID_CONFIG = 1;
	public static final int MSG_START_CONFIG = 10;
	public static final int MSG_END_CONFIG = 11;
	public static final int MSG_START_AES = 20;
	public static final int MSG_END_AES = 21;

	/**
	 * Set in initApplication and cleared in onTerminate, so getGlobalApplicationContext returns
	 * null before onCreate and after termination.
	 */
	private static FSPGlobalApplication globalContext = null;

	private ResourceHelper resourceHelper = null;
	private Handler handler = null;
	/**
	 * Only completedInitApp sets this to true. The initializing flag marks a startApplication run
	 * in progress, and gettingConfig blocks a second config task until that task finishes or
	 * fails.
	 */
	private boolean initialized = false;
	private boolean initializing = false;
	private boolean gettingConfig = false;
	private boolean initScreenLockService = false;
	/**
	 * Filled by GetServerConfigTask.makeLog with the message MyAppConfig builds for the latest
	 * config failure.
	 */
	private String appErrorMessage = null;
	public String pushMessageID = null;

	private LinkedList<Disposable> sharedResourceList = null;
	private ServerConfig serverConfig = null;
	private MenuConfig menuConfig = null;
	/**
	 * Set by updateMenuConfig and setMenuConfig; isChangeMenuConfig reads it and resets it.
	 */
	private boolean changeMenuConfig = false;
	private ScreenLockServiceBinder screenLockServiceBinder = null;
	private ArrayList<Activity> currentActivityLists = null;
	private Activity currentActivity = null;
	private Timer nwStatusTimer = null;
	private JSONArray serverList = null;

	/**
	 * The list exists only between initApplication and removeResource, so calls outside that
	 * window find it null.
	 */
	public void addResource(Disposable disposable) {
		sharedResourceList.add(disposable);
	}

	/**
	 * Each dispose failure is swallowed so the remaining resources are still disposed. The list is
	 * nulled only when it held entries, so an empty list stays usable.
	 */
	public void removeResource() {
		if (this.sharedResourceList != null && this.sharedResourceList.size() > 0) {
			for (Disposable disposable : sharedResourceList) {
				try {
					if (disposable != null) disposable.dispose();
				} catch (Exception e) {}
			}
			this.sharedResourceList = null;
		}
	}

	public static final FSPGlobalApplication getGlobalApplicationContext() {
		return globalContext;
	}

	/**
	 * globalContext is set first because ThreadCrashHandler and getResourceHelper receive it. The
	 * handler is bound to the main looper, so its messages run on the UI thread whichever thread
	 * sends them.
	 */
	private void initApplication() {
		globalContext = this;
		sharedResourceList = new LinkedList<Disposable>();
		currentActivityLists = new ArrayList<Activity>();

		new ThreadCrashHandler(globalContext);
		handler = new MyHandler(Looper.getMainLooper());

		try {
			CookieSyncManager.createInstance(this);
			CookieManager.getInstance().setAcceptCookie(true);

			// From API level 9 up, the class is loaded by reflection and installed as the default
			// java.net CookieHandler; any failure is printed and startup continues.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD){
				try {
					CookieHandler.setDefault((CookieHandler) Class.forName("com.sz.fspmobile.net.WebKitProxyCookieManager").newInstance());
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void startApplication(final boolean checkNW) {
		// 이미 초기화 곧바로 처리함.
		if (this.initialized) return;
		// With network checking on, startup goes ahead only when getDeviceStatus returns "A"; any
		// other value, including "" for incomplete registration data, leaves every flag untouched.
		if (checkNW && !this.getDeviceStatus().equals("A")) return;
		// A call without network checking, made while an earlier call's network poll is still
		// pending, cancels that poll and fetches the config at once.
		if (this.initializing && !checkNW && this.nwStatusTimer != null) {
			try {
				this.nwStatusTimer.cancel();
				this.nwStatusTimer.purge();
				this.nwStatusTimer = null;
			} catch (Exception e) {}
			this.startGetServerConfig();
			return;
		}
		this.initializing = true;
		if (checkNW) {
			this.nwStatusTimer= new Timer();

			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo ni = cm.getActiveNetworkInfo();
					if (ni != null) {
						try {
							nwStatusTimer.cancel();
							nwStatusTimer.purge();
							nwStatusTimer = null;
						} catch (Exception e) {}
						startGetServerConfig();
					}
				}
			};
			// The first check runs after 100 ms and then every 1000 ms on the Timer's own thread.
			// Once an active network appears, the task cancels the timer and starts the fetch.
			nwStatusTimer.schedule(task, 100, 1000);
		} else this.startGetServerConfig();
	}

	private void startGetServerConfig() {
		// gettingConfig stays true until completedInitApp, the server-list branch or makeLog
		// resets it, so repeat calls in that window start no second task.
		if (this.gettingConfig) return;
		this.gettingConfig = true;
		new GetServerConfigTask().execute();
	}

	public Handler getHandler() {
		return this.handler;
	}

	public ResourceHelper getResourceHelper() {
		// Created lazily on first use.
		if (this.resourceHelper == null) this.resourceHelper = new ResourceHelper("fsp", globalContext);
		return this.resourceHelper;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.initApplication();

		Logger.getLogger().write("FMSVC00001", this.getPackageName());
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Logger.getLogger().write("FMSVC00002", this.getPackageName());
		// Services are stopped and registered resources disposed first. Then the API helpers,
		// configs and resource helper are disposed and the flags reset, so a later
		// startApplication would fetch again.
		stopService();
		globalContext.removeResource();

		// Passes null arguments and disposes whatever instance comes back, if any.
		ApiHelper apiHelper = ApiHelper.getSharedInstance(null, null);
		if (apiHelper != null) apiHelper.dispose();

		ExtApiHelper extApiHelper = ExtApiHelper.getSharedInstance(null, null);
		if (extApiHelper != null) extApiHelper.dispose();

		if (this.menuConfig != null) this.menuConfig.dispose();
		this.menuConfig = null;

		if (this.serverConfig != null) this.serverConfig.dispose();
		this.serverConfig = null;

		this.handler = null;

		if (this.resourceHelper != null) this.resourceHelper.dispose();
		this.resourceHelper = null;

		this.initialized = false;
		this.initializing = false;
		globalContext = null;
		this.pushMessageID = null;
		this.currentActivityLists = null;
		this.currentActivity = null;
	}

	protected void stopService(){
		this.stopPushService();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void forceClose() {
		// Activities are finished from the most recently added back to the first. The app then
		// terminates, kills background processes for its own package, and exits the VM.
		for(int i=currentActivityLists.size()-1;i>=0;i--){
			currentActivityLists.get(i).finish();
		}
		this.onTerminate();

		ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		am.killBackgroundProcesses(this.getPackageName());

		System.exit(0);
	}

	public ServerConfig getServerConfig() {
		return this.serverConfig;
	}

	private void completedInitApp() {

		// Clearing both in-progress flags while setting initialized makes later startApplication
		// calls return at once.
		this.initialized = true;
		this.initializing = false;
		this.gettingConfig = false;

		startScreenLockService();
	}

	public boolean isCompletedInitApp() {
		return this.initialized;
	}

	public String getAppErrorMessage() {
		return this.appErrorMessage;
	}

	public MenuConfig getMenuConfig() {
		return this.menuConfig;
	}

	/**
	 * A null config is ignored. The old config is cleared rather than disposed before it is
	 * replaced, and the change flag is raised for isChangeMenuConfig.
	 */
	public void updateMenuConfig(MenuConfig config) {

		if ( config == null ) return;

		if ( this.menuConfig != null ) {
			this.menuConfig.clear();
			this.menuConfig = null;
		}

		this.menuConfig = config;
		this.changeMenuConfig = true;
	}

	public boolean isChangeMenuConfig() {
		// One-shot read: the first call after a change returns true, and later calls return false
		// until the next change.
		boolean change = this.changeMenuConfig;
		this.changeMenuConfig = false;
		return change;
	}

	public ScreenLockService getScreenLockService() {

		if ( this.screenLockServiceBinder == null ) {
			return null;
		}
		return this.screenLockServiceBinder.getScreenLockService();
	}
	protected void startService(){

    }

	public void stopPushService(){

	}

	public JSONArray getServerList(){
		return this.serverList;
	}

	public void clearServerList(){
		this.serverList = null;
	}


	/**
	 * The site key is encrypted with the server's RSA public key. keys[0] goes into the request,
	 * and keys[1] decrypts the returned CryptoAESKey. A non-success response leaves the existing
	 * master key; any exception sets it to null.
	 */
	private void getAesKey(HttpConnection connection) {
		Logger logger = Logger.getLogger();
		logger.write("FMSVC00010", "get aes key");

		try {
			String siteKey = RSAHelper.encrypt(this.getServerConfig().getCryptoRSAPublicKey(), AppConfig.getSharedInstance().getSiteKey());
			String[] keys = RSAHelper.getRSAKey();
			JSONObject requestMsg = HttpMessageHelper.getAESMessage(keys[0], siteKey);
			String response = connection.post(this.getServerConfig().getAESKeyUrl(), requestMsg.toString());
			JSONObject responseMsg = HttpMessageHelper.getResponseMessage(response);

			if (HttpMessageHelper.isSuccessResult(responseMsg)) {
				String encryptedKey = responseMsg.getString("CryptoAESKey");
				String aesKey = RSAHelper.decrypt(keys[1], encryptedKey);

				this.getServerConfig().setAESMasterKey(aesKey);
			}
		} catch (Throwable e) {
			logger.write("FMSVC00009", "getAesKey()", e);
			this.getServerConfig().setAESMasterKey(null);
		}

		logger.write("FMSVC00011", "get aes key");
	}

	/**
	 * All work runs in doInBackground and the result is always null. Outcomes reach the app only
	 * through the outer fields serverList, serverConfig, the flags and appErrorMessage.
	 */
	private class GetServerConfigTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {

				//서버리스트 null 처리
				serverList = null;
				Logger logger = Logger.getLogger();
				initialized = false;
				logger.write("FMSVC00010", "get server config");

				/** 서버 접속 */
				AppConfig appConfig = AppConfig.getSharedInstance();
				String startURL = appConfig.getStartServerURL();

				if (startURL == null || startURL.equals("")) {
					this.makeLog("FMAIN00002", null);
					return null;
				}
                JSONObject requestMsg = HttpMessageHelper.getStartMessage();

                if (requestMsg == null) {
					this.makeLog("FMAIN00003", null);
					return null;
                }

				// offlineStep stays 0 for a live response and becomes 1 when the cached
				// "fsp_configJson" is used after a connection or response failure. That fallback
				// needs offline use enabled and a non-empty cache; otherwise the failure is logged
				// and the task ends.
				int offlineStep = 0;
				boolean bOffline = appConfig.isUseOffline();
				String response = null;
				HttpConnection connection = new HttpConnection();

				try {
                    response = connection.post(startURL, requestMsg.toString());
				} catch (InvalidHttpException e) {
					response = UserConfig.getSharedInstance().getString("fsp_configJson", "");

					if (!bOffline || response.equals("")) {
						this.makeLog("FMAIN00001", e.getMessage(), e);
						return null;
					}

					offlineStep = 1;
					logger.write("FMAIN00001", "이전 환경설정 정보 사용!", e);
				} catch (InvalidHttpResponseException e) {
					response = UserConfig.getSharedInstance().getString("fsp_configJson", "");

					if (!bOffline || response.equals("")) {
						this.makeLog("FMAIN00001", e.getResponseCode(), e);
						return null;
					}

					offlineStep = 1;
					logger.write("FMAIN00001", "이전 환경설정 정보 사용!", e);
				}

				JSONObject responseMsg = HttpMessageHelper.getResponseMessage(response);

				if (responseMsg == null) {
					this.makeLog("FMAIN00001", "make json");
					return null;
				}

				if ( HttpMessageHelper.isSuccessResult(responseMsg) ) {

					//서버 리스트 값이 있으면 서버 리스트 들고 있는다.
					JSONArray serverList = JSONHelper.getJsonArray(responseMsg, "SvrList");
					String svrType = JSONHelper.getJSONValue(responseMsg, "Type");

					// Type "S" with a SvrList stores the list and clears the in-progress flags
					// without completing init. initialized stays false, so a later
					// startApplication runs the fetch again.
					if(svrType.equals("S") && serverList != null){
						logger.write("FMSVC00011", "get server list");
						initializing = false;
						gettingConfig = false;
						FSPGlobalApplication.this.serverList = serverList;

					}else{
						logger.write("FMSVC00011", "get server config");
						serverConfig = new ServerConfig(responseMsg);
						// Only a live response refreshes the cache. The AES key is requested only
						// on a live connection, so the offline path keeps whatever ServerConfig
						// built from the cached JSON.
						if (bOffline && offlineStep==0) UserConfig.getSharedInstance().setString("fsp_configJson", response);
						if (offlineStep==0 && serverConfig.isUseAESCrypto()) getAesKey(connection);

						FSPGlobalApplication.this.completedInitApp();
					}

				} else {
					String code = HttpMessageHelper.getErrorCode(responseMsg);
					// Error code "9800" is logged under its own message id; every other failure is
					// logged under a generic one.
					if (code!=null && code.equals("9800")) this.makeLog("FMSVC00021", HttpMessageHelper.getErrorMsg(responseMsg));
					else this.makeLog("FMSVC00014", "get server config : " + HttpMessageHelper.getErrorMsg(responseMsg));
				}
			} catch (Throwable e) {
				this.makeLog("FMSVC00009", "FSPGlobalApplication#getServerConfig()", e);
			}

			return null;
		}

		private void makeLog(String id, Object argv) {
			this.makeLog(id, argv, null);
		}

		/**
		 * Besides logging, this resets gettingConfig so a retry can start a new task; initializing
		 * stays as it was.
		 */
		private void makeLog(String id, Object argv, Throwable t) {
			Logger logger = Logger.getLogger();
			AppConfig appConfig = AppConfig.getSharedInstance();
			MyAppConfig myAppConfig = appConfig.getMyAppConfig();

			appErrorMessage = myAppConfig.getShowErrorMessage(
					id, (argv != null ? argv.toString() : null), t);
			gettingConfig = false;
			logger.write(id, argv, t);
		}
	}

	private class MyHandler extends Handler {
		MyHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Runs on the main looper; messages with other codes are ignored.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_END_CONFIG:
                    FSPGlobalApplication.this.startService();
					break;
			}
		}
	}

	public void addActivity(Activity activity) {
		this.currentActivityLists.add(activity);
	}

	public void removeActivity(Activity activity) {
		this.currentActivityLists.remove(activity);
	}

	public void changeActivity(Activity activity) {
		this.currentActivity = activity;
	}

	/**
	 * An activity set through changeActivity takes priority. Otherwise the last-added tracked
	 * activity is returned, or null when none is tracked; changeActivity(null) switches back to
	 * the list.
	 */
	public Activity getCurrentActivity() {
		if(this.currentActivity == null){
			if(this.currentActivityLists.size()>0){
				return this.currentActivityLists.get(this.currentActivityLists.size()-1);
			}else return null;
		}
		else	return this.currentActivity;
	}

	/**
	 * Returns "" when the status is "A" but the request number or device ID is missing, or when it
	 * is "Q" without a request number. For example, "A" with request number "12" and an empty
	 * device ID returns "". Any other status is returned as stored, with a log entry when the
	 * device ID is empty.
	 */
	public String getDeviceStatus(){
		UserConfig userConfig = UserConfig.getSharedInstance();
		String status = userConfig.getDeviceStatus();
		String requestNo = userConfig.getDeviceRequestNo();
		String deviceID = userConfig.getDeviceID();
		Logger logger = Logger.getLogger();
		if (status.equals("A")) {
			if (AppDataUtility.isNull(requestNo)) {
				logger.write("FMSVC00022", "A");
				return "";
			} else if (AppDataUtility.isNull(deviceID)) {
				logger.write("FMSVC00020", "A");
				return "";
			}
		} else if (status.equals("Q")) {
			if (AppDataUtility.isNull(requestNo)) {
				logger.write("FMSVC00022", "Q");
				return "";
			}
		}

		if (deviceID.equals("")) {
			Logger.getLogger().write("FMSVC00020", status);
		}

		return status;
	}

	/**
	 * Unlike updateMenuConfig, the previous config is replaced without being cleared.
	 */
	public void setMenuConfig(MenuConfig config) {
		this.menuConfig = config;
		this.changeMenuConfig = true;
	}

	/**
	 * A non-null config completes initialization without a network fetch, which also starts the
	 * screen-lock service.
	 */
	public void setServerConfig(ServerConfig config) {
		this.serverConfig = config;

		if (config != null) this.completedInitApp();
	}

	/**
	 * The binder is created before the start intent is sent. The flag makes repeat calls do
	 * nothing until stopScreenLockService resets it.
	 */
	private void initScreenLockService() {

		if ( this.initScreenLockService ) return;

		UserConfig userConfig = UserConfig.getSharedInstance();
		if ( userConfig == null || !userConfig.isUseScreenLock() ) {
			return;
		}

		this.screenLockServiceBinder = new ScreenLockServiceBinder(this);
		this.startService(AppHelper.getScreenLockServiceIntent(this));
		this.initScreenLockService = true;
	}

	public void startScreenLockService() {

		// Before initialization completes there is no ServerConfig to read, so nothing is done.
		if ( !this.isCompletedInitApp() ) {
			return;
		}

		ServerConfig serverConfig = this.getServerConfig();
		UserConfig userConfig = UserConfig.getSharedInstance();
		long serverTime = serverConfig.getScrnLockMills();
		long userTime = userConfig.getScreenLockSeconds();

		long screenLockTime = 0L;

		// A user who has screen lock off gets no lock: a running lock service is stopped.
		if ( !userConfig.isUseScreenLock() ) {
			this.stopScreenLockService();
			return;
		}

		if ( serverTime > userTime ) {
			screenLockTime = userTime;
		} else screenLockTime = serverTime;

		// With no binder yet, the service is bound and started. If a binder exists but its service
		// is no longer running, it is torn down and a new one is bound.
		if ( this.screenLockServiceBinder == null ) {
			this.initScreenLockService();
		} else {
			ScreenLockService screenLockService = this.screenLockServiceBinder.getScreenLockService();
			if ( !screenLockService.isRunning ) {
				this.stopScreenLockService();
				this.initScreenLockService();
			}

		}
	}

	public void stopScreenLockService() {

		if ( this.screenLockServiceBinder != null ) {
			ScreenLockService screenLockService = this.screenLockServiceBinder.getScreenLockService();
			if ( screenLockService != null ) {
				screenLockService.stopScreenLock();
			}
			// Unbound as well as stopped, the service ends; the next start binds a new one.
			this.screenLockServiceBinder.doUnbindService();
		}

		// Resetting both the binder and the flag lets initScreenLockService run again on the next
		// start.
		this.screenLockServiceBinder = null;
		this.initScreenLockService = false;
	}
}
