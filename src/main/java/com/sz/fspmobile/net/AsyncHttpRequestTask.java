/*
 * Runs one JSON POST on an AsyncTask background thread and hands the outcome to a subclass on the
 * UI thread. doInBackground reads positional parameters and calls HttpConnection.post or postAuth.
 * It parses the reply with HttpMessageHelper and turns every outcome, including thrown errors,
 * into a ResultMessage instead of throwing. An optional spinner prepared by makeDialog is shown in
 * onPreExecute and dismissed in onPostExecute just before finish receives the result, so
 * makeDialog must run before execute for the dialog to appear.
 */
package com.sz.fspmobile.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.util.ResourceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AsyncHttpRequestTask extends AsyncTask<Object, Integer, AsyncHttpRequestTask.ResultMessage> {

	/**
	 * 
	 * Result of a request.
	 * 
	 */
	public class ResultMessage {
		public boolean mSuccess = true;

		public String mMessageCode = null;

		public String mMessage = null;

		/**
		 * Parsed reply, also set when the server reports a business error. It is null when the URL
		 * is empty, the post failed or the reply was not JSON.
		 */
		public JSONObject mJson = null;

	}

	ProgressDialog progressDialog = null;

	@Override
	protected ResultMessage doInBackground(Object... params) {
		Logger logger = Logger.getLogger();
		ResultMessage retMsg = new ResultMessage();

		String requestUrl = (String) params[0];
		// An empty URL is rejected here without any network call.
		if (requestUrl == null || requestUrl.equals("")) {
			// 송신URL 잘못됨('{0}’)
			retMsg.mSuccess = false;
			retMsg.mMessageCode = "FMHTP00011";
			retMsg.mMessage = logger.getMessage("FMHTP00011");
			return retMsg;
		}
		JSONObject requestMessage = null;
		if (params.length > 1) {
			requestMessage = (JSONObject) params[1];
		}
		boolean compress = false;
		if (params.length > 2) {
			compress = (Boolean)params[2];
		}
		boolean auth = false;
		if (params.length > 3) {
			auth = (Boolean)params[3];
		}
		String encryptType = null;
		if (params.length > 4) {
			encryptType = (String)params[4];
		}
		JSONObject response = null;

		try {
			HttpConnection con = new HttpConnection();
			String tmpResponse = null;
			try {
				// auth selects postAuth, which passes the user's stored session id along; a null
				// body is sent as an empty string.
				if (auth) {
					tmpResponse = con.postAuth(requestUrl,
							requestMessage == null ? "" : requestMessage.toString(), compress, encryptType);
				} else {
					tmpResponse = con.post(requestUrl,
							requestMessage == null ? "" : requestMessage.toString(), compress, encryptType);
				}
			} catch (InvalidHttpException he) {
				logger.write("FMHTP00012", he);
				retMsg.mSuccess = false;
				retMsg.mMessageCode = "FMHTP00012";
				retMsg.mMessage = logger.getMessage("FMHTP00012",
						he.getMessage());
				return retMsg;
			} catch (InvalidHttpResponseException hre) {
				logger.write("FMHTP00012", hre);
				retMsg.mSuccess = false;
				retMsg.mMessageCode = "FMHTP00012";
				retMsg.mMessage = logger.getMessage("FMHTP00012",
						hre.getResponseCode());
				return retMsg;
			}

			response = HttpMessageHelper.getResponseMessage(tmpResponse);

			if (response == null) {
				// 응답데이터가 JSON이 아닙니다
				retMsg.mSuccess = false;
				retMsg.mMessageCode = "FMHTP00013";
				retMsg.mMessage = logger.getMessage("FMHTP00013", "invalid json");
			} else {
				// The empty success branch leaves mSuccess true; only a failed result replaces
				// code and message with the server's values.
				if (HttpMessageHelper.isSuccessResult(response)) {
				} else {
					retMsg.mSuccess = false;
					retMsg.mMessageCode = HttpMessageHelper
							.getErrorCode(response);
					retMsg.mMessage = HttpMessageHelper
							.getErrorMsg(response);
				}
			}
			retMsg.mJson = response;
		} catch (Throwable ex) {
			logger.write("FMHTP00003", ex);
			retMsg.mSuccess = false;
			retMsg.mMessageCode = "FMHTP00003";
			retMsg.mMessage = logger.getMessage("FMHTP00003");
			return retMsg;
		}
		return retMsg;
	}

	@Override
	protected void onPostExecute(ResultMessage result) {
		super.onPostExecute(result);
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
		this.finish(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (this.progressDialog != null) {
			this.progressDialog.show();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

	}

	/**
	 * Called on the UI thread with the ResultMessage, whether the request succeeded or not.
	 */
	public abstract void finish(ResultMessage result);

	/**
	 * Builds the spinner only when json has "waiting" true and a non-null "activity" entry,
	 * although the dialog itself is built from context. An empty or missing "message" falls back
	 * to the fsp_wating string resource, or to "please wait..." when getStringId returns a
	 * negative id. The user cannot cancel the dialog.
	 */
	public void makeDialog(Context context, JSONObject json) {
		boolean makeProgress = false;
		String message = null;
		Activity activity = null;

		if (json != null) {
			makeProgress = isMakeProgress(json);
			message = getProgressMessage(json);
			activity = getProgressActivity(json);
		}

		if (activity == null)
			makeProgress = false;

		if (makeProgress) {
			progressDialog = new ProgressDialog(context);
			if (message == null || message.equals("")) {
				ResourceHelper rh = FSPGlobalApplication
						.getGlobalApplicationContext().getResourceHelper();
				progressDialog = new ProgressDialog(context);
				int id = rh.getStringId("fsp_wating");
				if (id >= 0) {
					message = context.getResources().getString(id);
				} else {
					message = "please wait...";
				}
			}
			progressDialog.setMessage(message);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
		}
	}

	/**
	 * A missing or non-boolean "waiting" value means no dialog.
	 */
	boolean isMakeProgress(JSONObject json) {
		try {
			return json.getBoolean("waiting");
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * Expects the JSONObject to hold an Activity instance under "activity"; only a missing key
	 * yields null.
	 */
	Activity getProgressActivity(JSONObject json) {
		try {
			return (Activity) json.get("activity");
		} catch (JSONException e) {
			return null;
		}
	}

	String getProgressMessage(JSONObject json) {
		try {
			return json.getString("message");
		} catch (JSONException e) {
			return null;
		}
	}
}
