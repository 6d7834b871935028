/*
 * Runs named actions sent from page script and wraps each outcome in an FSPResult. execute matches
 * the action string, takes positional arguments from the inputs array and hands them to one
 * handler. Handlers read the shared server, app and user configuration instances for keys, URLs
 * and stored values. Most handlers answer before returning. moveMenu posts its work to the UI
 * thread and reports success at once. transaction starts an asynchronous HTTP request, returns
 * NO_RESULT marked to keep the callback, and later pushes the server response to the page through
 * sendJavaScript under the callback name captured for that call.
 */
package com.sz.fspmobile.api;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.spec.FSPResult;
import com.sz.fspmobile.api.spec.FSPResult.ErrorCode;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.config.ServerConfig;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.net.AsyncHttpRequestTask;
import com.sz.fspmobile.receiver.DevicePolicyReceiver;
import com.sz.fspmobile.util.AESHelper;
import com.sz.fspmobile.util.AppHelper;
import com.sz.fspmobile.util.FSPEnvironment;
import com.sz.fspmobile.util.JSONHelper;
import com.sz.fspmobile.util.RSAHelper;
import com.sz.fspmobile.view.ExtendedWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FSPmobile 관련 API <br>
 * app, selderloper 가 자주 사용하는 기능들에 대해 구현한 API 입니다.
 */
public class FSPmobileAppApi extends BaseFSPApi {
	/** crypto type aes */
	public static final String CRYPTO_TYPE_AES = "AES";
	/** crypto type rsa */
	public static final String CRYPTO_TYPE_RSA = "RSA";

	/**
	 * Replaced at the start of every execute call; only transaction reads it, and it copies the
	 * value before the request starts.
	 */
	protected String callbackName = null;

	/**
	 * 각 API를 execute 합니다.
	 */
	@Override
	public FSPResult execute(final String action, final JSONArray inputs, final String callbackName) {
		// Stays null when the action matches no branch, so an unknown action name returns null
		// rather than an ERROR result.
		FSPResult result = null;
		Logger logger = null;

		try
		{
			// Fetched first inside the try so the catch block below has a logger for failures in
			// any later step.
			logger = Logger.getLogger();

			// Stored on the instance for the action run now; transaction keeps its own copy for its
			// response, which arrives after later calls have replaced this one.
			this.callbackName = callbackName;

			// Action names are matched exactly and case-sensitively; a null action throws here and
			// comes back as an ERROR result through the catch.
			if (action.equals("getAppInfo")) {            // Application 정보를 리턴합니다.
				result = getAppInfo();

			} else if (action.equals("lockScreen")) {    // 화면을 잠금 합니다.
				// Each branch reads its arguments by position; a missing index makes getString
				// throw JSONException, which ends in the catch as an ERROR result.
				result = lockScreen(inputs.getString(0));

			} else if (action.equals("moveMenu")) {      // 특정메뉴로 이동합니다.
				result = moveMenu(inputs.getString(0), true);


			} else if (action.equals("getURL")) {        // url을 구합니다.
				result = getURL(inputs.getString(0));

			} else if (action.equals("encrypt")) {       // 입력된 값을 암호화 합니다.
				// Index 0 is the crypto type and index 1 is the data, the reverse of the encrypt
				// parameter order; for example ["AES", "abc"] becomes encrypt("abc", "AES").
				result = encrypt(inputs.getString(1), inputs.getString(0));

			} else if (action.equals("decrypt")) {       // 입력된 값을 복호화 합니다.
				result = decrypt(inputs.getString(1), inputs.getString(0));

			} else if (action.equals("transaction")) {   // datajson이 서버로 전송되어야 합니다.
				// Index 0 is the service id used to look up the URL, index 1 the POST parameters
				// and index 2 the request options.
				result = transaction(inputs.getString(0), JSONHelper.getJsonObject(inputs, 1), JSONHelper.getJsonObject(inputs, 2));

			} else if (action.equals("getLocalURL")) {    // local data의 url을 구합니다.
				// Index 0 is the category ("X" or other) and index 1 the page or file path;
				// getLocalFileContents uses the same order.
				result = getLocalUrl(inputs.getString(0), inputs.getString(1));

			} else if (action.equals("getLocalFileContents")) { // local data의 내용을 가져 옵니다.
				result = getLocalFileContents(inputs.getString(0), inputs.getString(1));

			} else if (action.equals("setValues")) {
				// Needs a JSON object at index 0; any other value makes getJSONObject throw,
				// giving an ERROR result.
				result = setValues(inputs.getJSONObject(0));

			} else if (action.equals("getValues")) {
				result = getValues(inputs.getString(0));

			} else if (action.equals("keyboardHide")) {
				result = keyboardHide();

			} else if (action.equals("keyboardShow")) {
				result = keyboardShow();

			}

		} catch(Exception e) {
			// Handler exceptions and argument parsing errors both end here; the exception message
			// becomes the error text sent to the page.
			logger.writeException("FSPmobileAppApi#execute", e);
			return new FSPResult(ErrorCode.ERROR, e.getMessage());

		}

		return result;
	}

	/**
	 * Application 정보를 리턴합니다.
	 */
	protected FSPResult getAppInfo() throws Exception {// Application 정보를 리턴합니다.
		// Builds one flat JSON object under fixed key names, drawing from AppConfig, ServerConfig
		// and the shared UserConfig.
		AppConfig                   appconfig      = AppConfig.getSharedInstance();
		ServerConfig                serverconfig   = FSPGlobalApplication.getGlobalApplicationContext().getServerConfig();
		JSONObject                  json           = new JSONObject();

		json.put("svrAppVersion", serverconfig.getServerVersion());					// 서버 Application version
		json.put("appVersion",    appconfig.getAppVersion());     					// Application Version
		json.put("appName",       appconfig.getAppName());        					// Application Name
		json.put("projectName",   serverconfig.getProjectName());     				// Project Name
		json.put("serverUrl",     serverconfig.getServerRootUrl());   				// 서버 Domain
		json.put("siteKey",       appconfig.getSiteKey());  						// Site Key
		json.put("deviceID",      UserConfig.getSharedInstance().getDeviceID());  	// Device ID
		json.put("deviceReqNo",   UserConfig.getSharedInstance().getDeviceRequestNo());		// Device Request No
		json.put("pushTokenID",   UserConfig.getSharedInstance().getC2dmID());		// 푸쉬 전송 ID
		json.put("serverID",      serverconfig.getServerID());	 					// Server ID
		json.put("sessionID",     UserConfig.getSharedInstance().getSessionId());   // 세션 ID
		json.put("devDeviceYN",   serverconfig.getDevDevice());                     // 개발폰 여부

		return new FSPResult(ErrorCode.OK, json);
	};

	/**
	 * 화면을 잠금 합니다.
	 */
	protected FSPResult lockScreen(String message) throws Exception {// 화면을 잠금 합니다.
		DevicePolicyReceiver devicepolicy = new DevicePolicyReceiver();

		// Delegates the lock to a new DevicePolicyReceiver; once lock returns the result is always
		// the string "true".
		devicepolicy.lock(getActivity(), message);

		return new FSPResult(ErrorCode.OK, String.valueOf(true));
	};

	/**
	 * 특정메뉴로 이동합니다.
	 */
	protected FSPResult moveMenu(final String menuId, final boolean isClose) throws Exception {
		// Built before the navigation runs, so the page gets OK even if moveByMenuID later fails
		// on the UI thread; such failures are only logged.
		final FSPResult result = new FSPResult(ErrorCode.OK, String.valueOf(true));

		getActivity().runOnUiThread(new Runnable(){
			public void run() {
				try{
					AppHelper.moveByMenuID(getActivity(), menuId, false, isClose);
				}catch(Exception e){
					getLogger().writeException("moveMenu", e);
				}
	        }
		});

		return result;
	};

	/**
	 * URL을 구합니다.
	 */
	protected FSPResult getURL(String serviceId) throws JSONException {// url을 구합니다.
		// Resolves the service id through the server configuration and returns it as {"URL": url}.
		String              url    = FSPGlobalApplication.getGlobalApplicationContext().getServerConfig().getUrl(serviceId);
		JSONObject          json   = new JSONObject();

		json.put("URL", url);

		return new FSPResult(ErrorCode.OK, json);
	};

	/**
	 * 입력된 값을 암호화 합니다.
	 */
	protected FSPResult encrypt(String data, String type){
		// Only the exact strings "AES" and "RSA" are accepted; "aes" falls through to the error
		// result.
		if (type.equals(CRYPTO_TYPE_AES)) {
			return encryptAes(data);

		} else if (type.equals(CRYPTO_TYPE_RSA)) {
			return encryptRsa(data);

		}

		return new FSPResult(ErrorCode.ERROR, "encrypt type is invalid. the expected type is " + CRYPTO_TYPE_AES + " or " + CRYPTO_TYPE_RSA + ".");
	};

	/**
	 * 입력된 값을 복호화 합니다.
	 */
	protected FSPResult decrypt(String data, String type){
		if (type.equals(CRYPTO_TYPE_AES)) {
			return decryptAes(data);

		} else if (type.equals(CRYPTO_TYPE_RSA)) {
			// Only AES can be reversed here; an RSA request is answered with an ERROR result
			// without touching any key.
			return new FSPResult(ErrorCode.ERROR, "RSA is not supported for decryption.");

		}

		return new FSPResult(ErrorCode.ERROR, "encrypt type is invalid. the expected type is " + CRYPTO_TYPE_AES + ".");
	};

	/**
	 * AES 256형식으로 암호화 합니다.
	 */
	protected FSPResult encryptAes(String data){
		String                str        = null;
		String              masterKey  = FSPGlobalApplication.getGlobalApplicationContext().getServerConfig().getAESMasterKey();

        // The key is read on every call; null or empty is rejected before AESHelper is called.
        if(masterKey == null || masterKey.equals("")){
            return new FSPResult(ErrorCode.ERROR, "AES master key is empty.");
        }

        try{
            // Exceptions from AESHelper are caught here, so a failed encryption returns ERROR with
            // its message instead of reaching execute's catch.
            str = AESHelper.encrypt(masterKey, data);

            return new FSPResult(ErrorCode.OK, str);

        } catch(Exception e) {
        	getLogger().writeException("FSPmobileApi#encryptAes", e);
            return new FSPResult(ErrorCode.ERROR, e.getMessage());
        }
	};

	/**
	 * AES 256 형식으로 복호화 합니다.
	 */
	protected FSPResult decryptAes(String data){
		String                str        = null;
		String              masterKey  = FSPGlobalApplication.getGlobalApplicationContext().getServerConfig().getAESMasterKey();

        if(masterKey == null || masterKey.equals("")){
            return new FSPResult(ErrorCode.ERROR, "AES master key is empty.");
        }

        try{
        	str = AESHelper.decrypt(masterKey, data);

            // FSPResult puts the text between quotes as given, so quotes and line breaks are escaped here.
            return new FSPResult(ErrorCode.OK, JSONHelper.replaceJsonString(str));

        } catch(Exception e) {
        	getLogger().writeException("FSPmobileApi#decryptAes", e);
            return new FSPResult(ErrorCode.ERROR, e.getMessage());
        }
	};

	/**
	 * RSA 형식으로 암호화 합니다.
	 */
	protected FSPResult encryptRsa(String data){
		String                str     = null;
		String              publicKey = FSPGlobalApplication.getGlobalApplicationContext().getServerConfig().getCryptoRSAPublicKey();

		// Same guard as the AES path, applied to the configured RSA public key.
		if(publicKey == null || publicKey.equals("")){
            return new FSPResult(ErrorCode.ERROR, "RSA public key is empty.");

		}

        try{
            str = RSAHelper.encrypt(publicKey, data);

            return new FSPResult(ErrorCode.OK, str);

        } catch(Exception e) {
        	getLogger().writeException("FSPmobileApi#encryptRsa", e);
            return new FSPResult(ErrorCode.ERROR, e.getMessage());

        }
	};


	/**
	 * local data의 url을 구합니다.
	 */
	protected FSPResult getLocalUrl(String categoryName, String pageName){// local data의 url을 구합니다.
		// An empty page name is rejected; a null categoryName would throw below and return ERROR
		// through execute.
		if (pageName == null || pageName.equals(""))  {
			return new FSPResult(ErrorCode.ERROR, "fileName is empty.");
		}

	    StringBuffer sb  = new StringBuffer();

	    // Category "X" selects the local_xp scheme; every other value selects local.
	    if(categoryName.equals("X")){
            sb.append("local_xp://");
	    }else{
	        sb.append("local://");
	    }

	    if (pageName.startsWith("/")) {
			sb.append(pageName.substring(1));
		} else {
			sb.append(pageName);
		}

	    String url = FSPGlobalApplication.getGlobalApplicationContext().getServerConfig().getUrl(sb.toString());

	    return new FSPResult(ErrorCode.OK, url);
	};

	/**
	 * local data의 내용을 가져 옵니다.
	 */
	protected FSPResult getLocalFileContents(String categoryName, String pageName) throws IOException {// local data의 내용을 가져 옵니다.
		if (pageName == null || pageName.equals(""))  {
			return new FSPResult(ErrorCode.ERROR, "fileName is empty.");
		}

		FSPResult           ret = null;
		ServerConfig    serverConfig = FSPGlobalApplication.getGlobalApplicationContext().getServerConfig();
		StringBuffer        sf  = new StringBuffer();

		if(categoryName.equals("X")){
			sf.append("XPLATFORM");
	    }else{
	    	sf.append("FSPmobile");
	    }

		// The relative root is "XPLATFORM/<serverID>" for category "X" and "FSPmobile/<serverID>"
		// otherwise, under the app file path.
		sf.append("/").append(serverConfig.getServerID());

		File            dir = new File(FSPEnvironment.getFilePath(getActivity()));
		// Captured before the page name is appended, so base stays the category root used by the
		// containment check below.
		File           base = new File(dir, sf.toString());

		// A slash is added only when the page name lacks one; "a/b.txt" becomes
		// "FSPmobile/<serverID>/a/b.txt".
		if (!pageName.startsWith("/")) {
			sf.append("/");
		}

		sf.append(pageName);

		File           file = new File(dir, sf.toString());

		// Canonical paths resolve ".." segments and links, and the appended separator demands a
		// path strictly inside base, so "<serverID>x/..." or base itself fails; the error shows
		// only the given page name.
		if (!file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
			return new FSPResult(ErrorCode.ERROR, "file not found.[" + pageName + "]");
		}

		// A path that passes the check but does not exist returns ERROR with the absolute path.
		if (file.exists()) {
			BufferedReader in      = null;
			StringBuffer   readBuf = new StringBuffer();

			try {
				String str;
				FileInputStream is = new FileInputStream(file);
				in = new BufferedReader(new InputStreamReader(is, "utf-8"));

				// readLine drops line terminators and each line is escaped separately, so lines
				// are joined with no separator; "a\nb" comes back as "ab".
				while ((str = in.readLine()) != null) {
					readBuf.append(JSONHelper.replaceJsonString(str));
				}

			} catch(Exception e) {
				logger.writeException("FSPmobileAppApi#getLocalFileContents", e);
				return new FSPResult(ErrorCode.ERROR, "failed:" + e.getMessage());

			} finally {
				// in stays null if opening failed; an IOException from close leaves this method
				// and reaches execute's catch.
				if (in != null) {
					in.close();
				}

				System.gc();
			}

			// 읽은 내용을 반환합니다.
			ret = new FSPResult(ErrorCode.OK, readBuf.toString());

		} else {
			return new FSPResult(ErrorCode.ERROR, "file not found.[" + file.getAbsolutePath() + "]");

		}

		return ret;
	};

	/**
	 * 사용자 설정에 값을 저장합니다.
	 */
	protected FSPResult setValues(JSONObject jsonobject) throws Exception {
		UserConfig config = UserConfig.getSharedInstance();

		// Each key is stored in the user configuration under the same name with its value read as
		// a string; an empty object stores nothing.
		for(int i = 0; i < jsonobject.length(); i++)
		{
			config.setString(jsonobject.names().getString(i), jsonobject.getString(jsonobject.names().getString(i)));
		}

		return new FSPResult(ErrorCode.OK);
	}

	/**
	 * 사용자 설정에서 값을 가져옵니다.
	 */
	protected FSPResult getValues(String keyString) throws Exception {
		UserConfig config = UserConfig.getSharedInstance();

		JSONObject jsonobject;
		// Keys are split on commas without trimming, so "id, name" looks up " name"; a missing key
		// yields "" and the reply is {"result":{...}}.
		String[] key = keyString.split(",");
		jsonobject = new JSONObject();

		for(int i = 0; i < key.length; i++)
		{
			jsonobject.put(key[i], config.getString(key[i], ""));
		}

		JSONObject newJsonObject = new JSONObject();
		newJsonObject.put("result", jsonobject);

		return new FSPResult(ErrorCode.OK, newJsonObject);

	}

	/**
	 * 가상키패드를 숨깁니다.
	 */
	protected FSPResult keyboardHide(){
		((InputMethodManager) FSPGlobalApplication.getGlobalApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(webView.getWindowToken(), 0);

		// Only an ExtendedWebView has its touch flag cleared; other web views just lose the
		// keyboard.
		if(webView instanceof ExtendedWebView){
			((ExtendedWebView) webView).setTouch(false);
		}

		return new FSPResult(ErrorCode.OK);
	}

	/**
	 * 가상키패드를 표시합니다.
	 */
	protected FSPResult keyboardShow(){
		((InputMethodManager) FSPGlobalApplication.getGlobalApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(webView, InputMethodManager.SHOW_FORCED);
		// Unlike keyboardHide, no touch state is changed when the keyboard is shown.
		return new FSPResult(ErrorCode.OK);
	}


	/**
	 * 트랜잭션(http POST 쿼리호출)을 실행합니다.
	 */
	protected FSPResult transaction(String listId, JSONObject postParams, JSONObject options){
		/* 서버쿼리 URL */
		String sUrl = null;

		/* 최초 파라미터 */
		JSONObject param = postParams;

		/* 결과 callback을 시도합니다. */
		FSPResult result = null;

		/* 서비스 ID를 통해 URL을 가져옵니다. */
		ServerConfig conf = FSPGlobalApplication.getGlobalApplicationContext().getServerConfig();

		// These defaults (false, false, null) are sent to the task when no options object is
		// given.
		boolean isCompressData = false;
		boolean isEncryptData = false;
		String  useEncryptType = null;

		/* 기본옵션들을 설정합니다. */
		JSONObject styleOptions = null;

		/* 옵션이 있을 경우에만 */
		if(options != null){

			/* 사용자가 요청한 옵션을 추출합니다. Boolean형은 그냥 true,false값을 넣었고 */
			/* 나머지는 스트링값을 넣었다. */
			isCompressData = JSONHelper.getBoolean(options, "compress");
			// The option key "auth" drives the encryption flag; the other keys read are compress,
			// encryptType, waiting and waitingMsg.
			isEncryptData = JSONHelper.getBoolean(options, "auth");
			useEncryptType = JSONHelper.getJsonStringNull(options, "encryptType");

			/* 로딩바옵션을 사용하는지...*/
			boolean waitUser = JSONHelper.getBoolean(options, "waiting");

			/* 로딩바를 사용하는경우 */
			if(waitUser){
				/* 로딩바 옵션 객체를 생성합니다. */
				styleOptions = new JSONObject();

				// styleOptions exists only when waiting is true and carries the Activity object
				// itself; otherwise makeDialog receives null.
				try{
					styleOptions.put("waiting", "true");
					styleOptions.put("activity", getActivity());
					styleOptions.put("message", JSONHelper.getJsonStringNull(options, "waitingMsg"));
				} catch (JSONException e) {
	        		getLogger().writeException("FSPmobileAppApi#transaction#setOptions", e);
	            }
			}
		}

		// finish reads this local copy, so its response goes to the callback of this call.
		final String callbackName = this.callbackName;
        AsyncHttpRequestTask task = new AsyncHttpRequestTask() {
            @Override
            public void finish(ResultMessage msg) {
            	// The reply has fields success, messageCode, message and data, with a null code or
            	// message replaced by "".
            	JSONObject json = new JSONObject();
            	FSPResult callback = null;
                try{
                    json.put("success",            msg.mSuccess);
                    json.put("messageCode",            (msg.mMessageCode == null) ? ""             : msg.mMessageCode);
                    json.put("message",                 (msg.mMessage == null) ? ""             : msg.mMessage);
                    json.put("data",                    msg.mJson);

                } catch (JSONException e) {
                    // A JSON failure is only logged; the callback is still sent with the fields
                    // added before it.
                    FSPmobileAppApi.this.getLogger().writeException("FSPmobileAppApi#AsyncHttpRequestTask#result", e);
                }

                // Wrapped as OK even when mSuccess is false, so the page must check the success
                // field.
                callback = new FSPResult(ErrorCode.OK, json);
                FSPmobileAppApi.this.sendJavaScript(callback.getCallbackString(callbackName));
            }
        };

        sUrl = conf.getUrl(listId);
        // The dialog is set up before execute so it can show while the request runs.
        task.makeDialog(getActivity(), styleOptions);
        // Arguments go in this order: URL, POST parameters, compress flag, encrypt flag and
        // encrypt type.
        task.execute(new Object[]{sUrl, param, isCompressData, isEncryptData, useEncryptType});

    	// The immediate answer carries no data and keeps the callback open, since the real
    	// response arrives later through sendJavaScript.
    	result = new FSPResult(ErrorCode.NO_RESULT);
		result.setKeepCallback(true);

		return result;
	}

}
