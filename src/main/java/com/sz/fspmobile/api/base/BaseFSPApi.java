package com.sz.fspmobile.api.base;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.sz.fspmobile.api.spec.FSPApi;
import com.sz.fspmobile.api.spec.FSPApiActivity;
import com.sz.fspmobile.api.spec.FSPApiLogger;

/**
 * Base of the APIs: the activity, web view and logger they work with. ApiManager binds them
 * with {@link #init(Activity, FSPApiActivity, WebView, FSPApiLogger)}.
 */
public abstract class BaseFSPApi implements FSPApi {

	protected Activity activity = null;

	protected FSPApiActivity apiActivity = null;

	protected WebView webView = null;

	protected FSPApiLogger logger = null;

	/**
	 * Binds the API to its screen.
	 */
	public void init(Activity activity, FSPApiActivity apiActivity, WebView webView, FSPApiLogger logger) {
		this.activity = activity;
		this.apiActivity = apiActivity;
		this.webView = webView;
		this.logger = logger;
	}

	public Activity getActivity() {
		return activity;
	}

	public FSPApiLogger getLogger() {
		return logger;
	}

	/**
	 * Runs the script in the page on the UI thread (e.g. a late FSPResult callback). Null
	 * scripts are ignored.
	 */
	public void sendJavaScript(final String js) {
		final WebView view = webView;
		if (js == null || view == null || activity == null) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			public void run() {
				view.loadUrl("javascript:" + js);
			}
		});
	}

	/**
	 * Starts an activity whose result comes back to {@link #onActivityResult(int, int, Intent)}.
	 */
	protected void startActivityForResult(Intent intent, int requestCode) {
		apiActivity.startActivityForResult(this, intent, requestCode);
	}

	/**
	 * No result is expected by default.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Drops the references to the screen.
	 */
	public void release() {
		activity = null;
		apiActivity = null;
		webView = null;
		logger = null;
	}
}
