package com.sz.fspmobile.api.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.sz.fspmobile.api.spec.FSPApiLogger;

import org.json.JSONObject;

/**
 * Chrome client of the API web views: takes the page's API calls and shows JavaScript alert
 * and confirm as native dialogs.
 * <p>
 * Page call protocol: the page calls
 * <pre>
 * prompt(JSON.stringify({action: "getAppInfo", inputs: [], callback: "onAppInfo"}), "fspapi:");
 * </pre>
 * The prompt returns "" at once (null when the message is not valid JSON). The result is
 * delivered by running <code>onAppInfo({"status":"OK"|"ERROR","message":...})</code> in the page
 * (see FSPResult), immediately or, for asynchronous actions such as transaction, later. An
 * unknown action gives status ERROR with message "unknown action". Prompts with any other
 * default value are ordinary JavaScript prompts.
 */
public class FSPApiWebChromeClient extends WebChromeClient {

	/** Default value of prompt() that marks an API call. */
	private static final String API_PROMPT = "fspapi:";

	private ApiManager apiManager = null;

	private FSPApiLogger logger = null;

	private Activity activity = null;

	public FSPApiWebChromeClient(ApiManager apiManager, FSPApiLogger logger, Activity activity) {
		this.apiManager = apiManager;
		this.logger = logger;
		this.activity = activity;
	}

	/**
	 * Icon of the alert and confirm dialogs.
	 */
	protected Drawable getTitleIcon() {
		return null;
	}

	/**
	 * Title of the alert dialog.
	 */
	protected String getAlertTitle() {
		return "Alert";
	}

	/**
	 * Title of the confirm dialog.
	 */
	protected String getConfirmTitle() {
		return "Confirm";
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		if (!API_PROMPT.equals(defaultValue)) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		String js = null;
		try {
			JSONObject call = new JSONObject(message);
			js = apiManager.exec(call.optString("action", ""), call.optJSONArray("inputs"), call.optString("callback", null));
		} catch (Exception e) {
			logger.writeException("FSPApiWebChromeClient#onJsPrompt", e);
			result.cancel();
			return true;
		}

		result.confirm("");
		if (js != null) {
			view.loadUrl("javascript:" + js);
		}
		return true;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		dialog(getAlertTitle(), message, result).show();
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		dialog(getConfirmTitle(), message, result)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				}).show();
		return true;
	}

	/** A native dialog for a page's alert or confirm: OK confirms, leaving it cancels. */
	private AlertDialog.Builder dialog(String title, String message, final JsResult result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setIcon(getTitleIcon());
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				result.confirm();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				result.cancel();
			}
		});
		return builder;
	}
}
