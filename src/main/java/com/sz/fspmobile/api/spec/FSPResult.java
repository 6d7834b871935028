package com.sz.fspmobile.api.spec;

import org.json.JSONObject;

/**
 * Result of an API action, handed to the page's callback function.
 * <p>
 * {@link #getCallbackString(String)} gives the JavaScript
 * <pre>
 * callbackName({"status":"OK","message":"text"});
 * callbackName({"status":"OK","message":{"key":"value"}});
 * callbackName({"status":"ERROR","message":"reason"});
 * </pre>
 * status is OK, ERROR or NO_RESULT; message is the string put between the quotes as given
 * (the API escapes text that needs it, e.g. with JSONHelper.replaceJsonString), the JSON object
 * or null when there is none. '%', U+2028 and U+2029 are written as \\u escapes, so the text
 * survives a javascript: URL (which is percent-decoded) and older JavaScript engines.
 * A NO_RESULT with keepCallback sends nothing: the API delivers the real result later.
 */
public class FSPResult {

	public enum ErrorCode {
		OK, ERROR, NO_RESULT
	}

	private ErrorCode status;

	/** String, JSONObject or null. */
	private Object message;

	private boolean keepCallback = false;

	public FSPResult(ErrorCode status) {
		this.status = status;
	}

	public FSPResult(ErrorCode status, String message) {
		this.status = status;
		this.message = message;
	}

	public FSPResult(ErrorCode status, JSONObject message) {
		this.status = status;
		this.message = message;
	}

	/**
	 * Keeps the page callback open: a NO_RESULT sends nothing now.
	 */
	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}

	public boolean isKeepCallback() {
		return keepCallback;
	}

	/**
	 * @param callbackName page function to call
	 * @return the JavaScript calling it with this result; null when there is no callback name
	 *         or nothing is to be sent now (NO_RESULT with keepCallback)
	 */
	public String getCallbackString(String callbackName) {
		if (callbackName == null || callbackName.length() == 0) {
			return null;
		}
		if (status == ErrorCode.NO_RESULT && keepCallback) {
			return null;
		}

		String value = message instanceof String ? "\"" + message + "\"" : String.valueOf(message);
		String json = "{\"status\":\"" + status.name() + "\",\"message\":" + value + "}";

		// These characters only occur inside string literals of the JSON text.
		String text = json.replace("%", "\\u0025").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");

		return callbackName + "(" + text + ");";
	}
}
