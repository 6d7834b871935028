package com.sz.fspmobile.api.base;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.alvavia.xplatform.deviceAPI.JSConnect;
import com.sz.fspmobile.api.FSPmobileAppApi;
import com.sz.fspmobile.api.spec.FSPApiActivity;
import com.sz.fspmobile.api.spec.FSPApiLogger;
import com.sz.fspmobile.api.spec.FSPResult;
import com.sz.fspmobile.api.spec.FSPResult.ErrorCode;

import org.json.JSONArray;

/**
 * The APIs of one web view.
 * <p>
 * Creates the {@link FSPmobileAppApi} bound to the activity, web view and logger and runs the
 * page calls the chrome client receives ({@link #exec(String, JSONArray, String)}). It also
 * registers the XPlatform bridge {@link JSConnect} on the web view as the JavaScript object
 * {@value #JSCONNECT_NAME}; the XPlatform runtime calls <code>JSConnect.exec(jsonString)</code>.
 */
public class ApiManager {

	/** Name of the JSConnect object in the page. */
	public static final String JSCONNECT_NAME = "JSConnect";

	/** Activity lifecycle steps of {@link #onStatusChanged(int, Intent)} acted on. */
	private static final int STATUS_RESUME = 2;
	private static final int STATUS_PAUSE = 5;

	private WebView webView = null;

	private FSPApiLogger logger = null;

	private BaseFSPApi api = null;

	public ApiManager(WebView webView, Activity activity, FSPApiActivity apiActivity, FSPApiLogger logger) {
		this.webView = webView;
		this.logger = logger;

		api = new FSPmobileAppApi();
		api.init(activity, apiActivity, webView, logger);

		// JSConnect reaches the activity as FSPApiActivity through this context.
		webView.addJavascriptInterface(new JSConnect(webView, activity), JSCONNECT_NAME);
	}

	/**
	 * Runs one page call.
	 * @param action action name
	 * @param inputs arguments (null = none)
	 * @param callbackName page function to receive the result
	 * @return the JavaScript handing the result to the callback, or null when nothing is to be
	 *         sent now
	 */
	public String exec(String action, JSONArray inputs, String callbackName) {
		FSPResult result = null;

		if (api != null) {
			result = api.execute(action == null ? "" : action, inputs == null ? new JSONArray() : inputs, callbackName);
		}
		if (result == null) {
			result = new FSPResult(ErrorCode.ERROR, "unknown action");
		}

		return result.getCallbackString(callbackName);
	}

	/**
	 * Activity lifecycle: 1 create, 2 resume, 5 pause, 6 destroy, 10 new intent. The web view
	 * is paused and resumed with the activity.
	 */
	public void onStatusChanged(int status, Intent intent) {
		if (logger != null) {
			logger.write("ApiManager", Log.DEBUG, "status changed : " + status);
		}
		if (webView == null) {
			return;
		}

		if (status == STATUS_RESUME) {
			webView.onResume();
		} else if (status == STATUS_PAUSE) {
			webView.onPause();
		}
	}

	/**
	 * Releases the API objects.
	 */
	public void clear() {
		if (api != null) {
			api.release();
		}
		api = null;
		webView = null;
		logger = null;
	}
}
