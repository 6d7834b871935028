/*
 * Sends one JSON POST on its own thread and reports through an Android Handler. run first posts
 * the start code and then one outcome. That outcome is either an error message from makeMessage
 * (empty URL, transport failure, non-JSON reply, business error or any throwable) or, on success,
 * the message returned by afterResponse or an empty success code. Subclasses shape the outcome
 * through afterResponse and the three message-code getters. The thread is created in the
 * constructor and started by send or sendAuth, so each instance can send only once; a second start
 * throws IllegalThreadStateException.
 */
package com.sz.fspmobile.net;

import android.os.Handler;
import android.os.Message;

import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.interfaces.MyAppConfig;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.util.AppHelper;

import org.json.JSONObject;

public class DefaultRequestHelper implements Runnable {
	protected JSONObject requestMessage = null;

	/**
	 * Stored only on success when afterResponse returned null; stays null otherwise.
	 */
	protected JSONObject response;

	protected String requestUrl = null;

	protected Handler handler;

	protected Thread thread = null;
	/**
	 * Selects postAuth in run; send clears it and sendAuth sets it.
	 */
	protected boolean auth = false;

	public DefaultRequestHelper(Handler handler) {
		super();
		this.handler = handler;
		this.thread = new Thread(this);
	}

	public void run() {
		Logger logger = Logger.getLogger();
		MyAppConfig myAppConfig = AppConfig.getSharedInstance().getMyAppConfig();

		// The start code goes out before validation, so the handler sees a start even for an empty
		// URL.
		this.handler.sendEmptyMessage(getStartMessageCode());
		if (this.requestUrl == null || this.requestUrl.equals("")) {
			// 송신URL 잘못됨('{0}’)
			Message msg = makeMessage("FMHTP00011", myAppConfig.getShowErrorMessage("FMHTP00011", null, null));
			this.handler.sendMessage(msg);
			return;
		}

		JSONObject response = null;

		try {
			HttpConnection con = new HttpConnection();
			String tmpResponse = null;
			try {
				// Uses the short post overloads, so this helper never compresses or encrypts the
				// body.
				if (this.auth) {
					tmpResponse = con.postAuth(this.requestUrl,
							this.requestMessage == null ? "" : this.requestMessage.toString());
				} else {
					tmpResponse = con.post(this.requestUrl,
							this.requestMessage == null ? "" : this.requestMessage.toString());
				}
			} catch (InvalidHttpException he) {
				logger.write("FMHTP00012", he);
				Message msg = makeMessage("FMHTP00012", myAppConfig.getShowErrorMessage("FMHTP00012", null, he));
				this.handler.sendMessage(msg);
				return;
			} catch (InvalidHttpResponseException hre) {
				logger.write("FMHTP00012", hre);
				Message msg = makeMessage("FMHTP00012", myAppConfig.getShowErrorMessage("FMHTP00012", null, hre));
				this.handler.sendMessage(msg);
				return;
			}

			response = HttpMessageHelper.getResponseMessage(tmpResponse);

			if (response == null) {
				// 응답데이터가 JSON이 아님('{0}’)
				Message msg = makeMessage("FMHTP00013", myAppConfig.getShowErrorMessage("FMHTP00013", "invalid json", null));
				this.handler.sendMessage(msg);
				return;
			} else {
				if (HttpMessageHelper.isSuccessResult(response)) {
					// When a subclass returns a message, that message is sent in place of the
					// success code, and getResponse then stays null.
					Message msg = this.afterResponse(response);
					if (msg != null) {
						this.handler.sendMessage(msg);
					} else {
						this.response = response;
						this.handler.sendEmptyMessage(getSuccessMessageCode());
					}
				} else {
					// xxxxxx 에러가 발생했습니다(message)

					Message msg = makeMessage(HttpMessageHelper.getErrorCode(response),
							myAppConfig.getBusinessErrorMessage(HttpMessageHelper.getErrorCode(response), HttpMessageHelper.getErrorMsg(response)));
					// Code and text come from the reply itself, passed through
					// getBusinessErrorMessage, and are sent under the error message code.
					this.handler.sendMessage(msg);
					return;

				}
			}
		} catch (Throwable ex) {
			logger.write("FMHTP00003", ex);
			// 에러가 발생했습니다(message)
			Message msg = makeMessage(myAppConfig.getShowErrorMessage("FMHTP00003", null, ex));
			this.handler.sendMessage(msg);
			return;
		}
	}

	/**
	 * @param requestUrl
	 * @param para
	 */
	public void setData(String requestUrl, JSONObject para) {
		// setData only stores the request: it does not start the thread and leaves auth at its
		// previous value.
		this.requestUrl = requestUrl;
		this.requestMessage = para;
	}

	/**
	 * @param requestUrl
	 * @param para
	 */
	public void send(String requestUrl, JSONObject para) {
		this.requestUrl = requestUrl;
		this.requestMessage = para;
		this.auth = false;
		// run executes on the new thread; read getResponse only after the success code has reached
		// the handler.
		this.thread.start();
	}

	/**
	 * @param requestUrl
	 * @param para
	 */
	public void sendAuth(String requestUrl, JSONObject para) {
		this.requestUrl = requestUrl;
		this.requestMessage = para;
		this.auth = true;
		this.thread.start();
	}

	/**
	 * Hook run on the worker thread with a successful reply. Return null to keep the reply and
	 * send the success code, or return a message to send instead.
	 */
	protected Message afterResponse(JSONObject response) {
		return null;
	}

	/**
	 * @return the data
	 */
	public JSONObject getResponse() {
		return response;
	}

	/**
	 * @param defaultMessageCode
	 */
	protected Message makeMessage(String defaultMessageCode) {
		// Both overloads tag the message with getErrorMessageCode, so every failure reaches the
		// handler under one code that subclasses can override.
		return AppHelper.makeHandlerMessage(this.handler, getErrorMessageCode(), defaultMessageCode);
	}

	/**
	 * @param defaultMessageCode
	 * @param defaultMessage
	 */
	protected Message makeMessage(String defaultMessageCode, String defaultMessage) {
		return AppHelper.makeHandlerMessage(this.handler, getErrorMessageCode(), defaultMessageCode, defaultMessage);
	}

	/**
	 * get start message code
	 */
	protected int getStartMessageCode() {
		return AppHelper.MSG_HTTP_START_REQUEST;
	}

	/**
	 * get message code for success(no business error)
	 */
	protected int getSuccessMessageCode() {
		return AppHelper.MSG_HTTP_END_REQUEST;
	}

	/**
	 * get message code that http error or business error
	 */
	protected int getErrorMessageCode() {
		return AppHelper.MSG_HTTP_ERROR_REQUEST;
	}

}
