/*
 * Drives device registration: it gets a push token first when the app uses push, then sends the
 * device request to the server. Handling of any initial local files follows, and then a waiting
 * page or the intro page opens. Every step reports back as a Message to one shared Handler. That
 * Handler shows or dismisses a blocking progress dialog and chooses the next step, so the flow
 * runs as a chain of message codes that begins at startDeviceRequest.
 */
package com.sz.fspmobile.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.net.DeviceRequestHelper;
import com.sz.fspmobile.net.HttpMessageHelper;
import com.sz.fspmobile.util.AESHelper;
import com.sz.fspmobile.util.AppDataUtility;
import com.sz.fspmobile.util.AppHelper;
import com.sz.fspmobile.util.DialogHelper;
import com.sz.fspmobile.util.LocalFileHelper;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceRequest {
	protected Activity activity = null;
	protected Handler completedHandler = null;
	/**
	 * Static and replaced by each new DeviceRequest, so getDeviceRequestHandler hands out the
	 * handler of the most recently built instance.
	 */
	private static Handler myHandler = null;
	
	protected ProgressDialog wating = null;
	
	public static Handler getDeviceRequestHandler(){
		return myHandler;
	}
	
	private String userId = null;
	private String pwd = null;

	/**
	 * The spinner cannot be cancelled by the user. A negative string id is treated as a missing
	 * resource, and the built-in text is used instead.
	 */
	private ProgressDialog getWaitingDialog(){
		ProgressDialog dlg = new ProgressDialog(activity);
		dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		int sid = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper().getStringId("dev_request_wating");
		if (sid >= 0) {
			String msg = activity.getResources().getString(sid);
			dlg.setMessage(msg);
		} else {
			dlg.setMessage("앱을 사용하기 위해 준비중입니다.");
		}
		dlg.setCancelable(false);
		
		return dlg;
	}
	
	public DeviceRequest( Activity activity, Handler completedHandler){
		this.activity = activity;
		this.completedHandler = completedHandler;
		
		this.wating = getWaitingDialog();
		
		// Must be created here, before any call path uses myHandler to send or dispatch messages.
		DeviceRequest.myHandler = new MyHandler();
	}
	
	private class MyHandler extends Handler {
	
		/**
		 * Holds the code that ended the server request while local files download, so the
		 * completion message later carries that code instead of the file-download code; it stays 0
		 * if file completion arrives first.
		 */
		private int msgCode = 0;
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what){
				case AppHelper.MSG_END_ALL_FILE: // 단말기 등록요청 성공
					
					if (wating != null && wating.isShowing()) {
						wating.dismiss();
					}
					
					// With a caller-supplied handler, the caller decides what comes next;
					// otherwise this class navigates itself.
					if(completedHandler != null){
						completedHandler.sendEmptyMessage(msgCode);
					}else{
						if(AppDataUtility.isNotNull(userId)){
							UserConfig.getSharedInstance().setUserId(userId);
						}
						// A non-empty device id sends the user to the intro page; an empty one
						// opens the page that waits for the registration result.
						if(!UserConfig.getSharedInstance().getDeviceID().equals("")){
							//intro page로 이동
							AppHelper.moveToIntroPage(activity);								
						}else{
							//단말기 등록결과 메시지를 받을때까지 기다리는 페이지로 이동
							AppHelper.moveToDeviceRequestStatusPage(activity);
						}						
					}
	
					break;
				case AppHelper.MSG_HTTP_ERROR_REQUEST: // 요청 실패
	
					if (wating != null && wating.isShowing()) {
						wating.dismiss();
					}
	
					String msgId = msg.getData().getString("MSG_ID"); 
					// Error id "9800" shows an alert that also closes the activity; any other
					// error shows a plain alert.
					if(msgId != null && msgId.equals("9800")) {
						DialogHelper.alertAndClose(activity, msg.getData().getString("MSG"));
					} else {
						DialogHelper.alert(activity, msg.getData().getString("MSG"));						
					}
					
					break;
				case 73: // push token 발급중 대기창 표시
					if (wating != null) {
						wating.show();
					}
					break;
				case AppHelper.MSG_HTTP_START_REQUEST: // 대기창 표시
					wating.show();
					break;
				case AppHelper.MSG_HTTP_END_REQUEST:{ // 초기 파일 처리
					LocalFileHelper fileHelper = new LocalFileHelper(FSPGlobalApplication.getGlobalApplicationContext());
					JSONArray jfiles = fileHelper.loadLocalfiles();
					// When local files are listed, the dialog stays up and the downloader reports
					// back to this same handler with MSG_END_ALL_FILE. With no files, the flow
					// finishes here just as MSG_END_ALL_FILE would.
					if(jfiles != null && jfiles.length()>0){
						msgCode = msg.what;
						int tid = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper().getStringId("file_wating");
						if (tid >= 0) {
							String msgtxt = activity.getResources().getString(tid);
							wating.setMessage(msgtxt);
						} else {
							wating.setMessage("초기 파일을 처리합니다.");
						}
						
						fileHelper.startDownload(myHandler, jfiles);
					}else{
						if (wating != null && wating.isShowing()) {
							wating.dismiss();
						}
						
						if(completedHandler != null){
							completedHandler.sendEmptyMessage(msg.what);
						}else{
	
							
							UserConfig appUser = UserConfig.getSharedInstance();
							if(AppDataUtility.isNotNull(userId)){
								appUser.setUserId(userId);
							}
							if(!appUser.getDeviceID().equals("")){
								//intro page로 이동
								AppHelper.moveToIntroPage(activity);								
							}else{
								//단말기 등록결과 메시지를 받을때까지 기다리는 페이지로 이동
								AppHelper.moveToDeviceRequestStatusPage(activity);
							}
						}
					}
					
				}
				break;
				case 74:{ // push token 발급 성공
					if (wating != null && wating.isShowing()) {
						wating.dismiss();
					}
					
					Bundle b = msg.getData();
					String strPushToken = b.getString("MSG");
					
					UserConfig userCfg = UserConfig.getSharedInstance();
					// The token is stored with the current app version, so a later checkPushToken
					// can tell whether it was issued for this version.
					userCfg.setC2dmID(strPushToken);
					userCfg.setPushTokenAppVersion(AppConfig.getSharedInstance().getAppVersion());
					
					sendRequest();
				}
				break;
				case 75:{ // push token 발급 실패
					if (wating != null && wating.isShowing()) {
						wating.dismiss();
					}
					Logger.getLogger().write("GCMPushTokenMake", 6, "Push Token make failed:" + msg.getData().getString("MSG"));
					// Registration still goes ahead without a token, so a token failure never
					// blocks the device request.
					sendRequest();
				}
				break;				
			}
		}
	}
	
	public void checkPushToken() {
		AppConfig config = AppConfig.getSharedInstance();
		
		// "F" fetches a Firebase token, "P" uses Play Services GCM with a cached token, and any
		// other value uses the GCMRegistrar library.
		if(config.getPushVersion().equals("F")) {
			//fcm push 사용
			final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
			if(myHandler != null) {
				Message msg = AppHelper.makeHandlerMessage(myHandler, 74, refreshedToken);
				// dispatchMessage runs handleMessage at once on the calling thread, unlike
				// sendEmptyMessage, which queues the message for later.
				myHandler.dispatchMessage(msg);
			}
		} else if(config.getPushVersion().equals("P")) {
			//gcm push 사용
			if (checkPlayServices() == false) {
				sendRequest();
				return;
			}

			
			myHandler.sendEmptyMessage(73);
			
			UserConfig userCfg = UserConfig.getSharedInstance();
			String strPushToken = userCfg.getC2dmID();
			String appVersion = config.getAppVersion();
			String preAppVersion = userCfg.getPushTokenAppVersion();
			
			// The cached token is reused only when it is non-empty and was stored under the same
			// app version; e.g. a token saved at version "1.0" is renewed after an update to
			// "1.1".
			if(strPushToken.equals("")==false && appVersion.equals(preAppVersion)==true){
				if(myHandler != null) {
					Message msg = AppHelper.makeHandlerMessage(myHandler, 74, strPushToken);
					myHandler.dispatchMessage(msg);
				}
			}else{
				registerPushToken();
			}
		} else {
			//push service 사용
			myHandler.sendEmptyMessage(73);
			
			try {
				GCMRegistrar.checkDevice(activity);
				GCMRegistrar.checkManifest(activity);
				
				String strPushToken = GCMRegistrar.getRegistrationId(activity);
				// When the registrar has no id yet, register is started and no code 74 is sent
				// from this method.
				if (strPushToken == null || strPushToken.equals("")) {
					GCMRegistrar.register(activity, AppConfig.getSharedInstance()
							.getC2dmID());
				} else {
					if (myHandler != null) {
						Message msg = AppHelper.makeHandlerMessage(myHandler,
								74, strPushToken);
						myHandler.dispatchMessage(msg);
					}
				}
			} 
			catch (UnsupportedOperationException e) {
				// 단말기나 manifest에 에러가 있는 경우 바로 단말기 등록단계로 진행.
				sendRequest();
			}
		}
	}
	
	/**
	 * Stores the credentials that sendRequest reads later, then takes the token path first when
	 * push is enabled.
	 */
	public void startDeviceRequest(String uid, String pwd){
		this.userId = uid;
		this.pwd = pwd;
		
		AppConfig appConfig = AppConfig.getSharedInstance();
		if (appConfig.isAppUsePush()) {
			checkPushToken();
		} else {
			sendRequest();
		}
	}
	
	private void sendRequest() {
		Logger logger = Logger.getLogger();
		String encriptedPwd = null;
		
		AppConfig appConfig = AppConfig.getSharedInstance();
		String authtype = appConfig.getDeviceAuthType();		
		// A null or "U" auth type needs a user id and password, and the password is encrypted with
		// AESHelper keyed by the user id. Other types send the user id as given with a null
		// password.
		if(authtype == null || authtype.equals("U")){
			if (AppDataUtility.isNull(userId)) {
				DialogHelper.alert(activity, logger.getMessage("FMACT00003"));
				return;
			}
			
			if (AppDataUtility.isNull(pwd)) {
				DialogHelper.alert(activity, logger.getMessage("FMACT00001"));
				return;
			}
			
			try {
				encriptedPwd = AESHelper.encrypt(userId, pwd);
			} catch (Exception e2) {
				DialogHelper.alert(activity, logger.getMessage("FMACT00001"));
				return;
			}
		}
		
		// The response goes to myHandler, where MSG_HTTP_START_REQUEST, MSG_HTTP_END_REQUEST or
		// MSG_HTTP_ERROR_REQUEST continues the flow.
		DeviceRequestHelper requester = new DeviceRequestHelper(myHandler);
		JSONObject jo = HttpMessageHelper.getDeviceRequestMessage(userId, encriptedPwd);
		requester.send(AppConfig.getSharedInstance().getDeviceRequestURL(), jo);
	}

	
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		// Only an exact SUCCESS counts, so devices that need a Play Services update are treated as
		// lacking it.
		return resultCode == ConnectionResult.SUCCESS;
	}
	
	
	/**
	 * GCM register blocks on network I/O, so it runs in the background. onPostExecute then
	 * dispatches the result on the UI thread.
	 */
	private void registerPushToken(){
		// background에서 push token 발급
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
                String strPushToken = null;
                try {
                    final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
                    String senderId = AppConfig.getSharedInstance().getC2dmID();
                    strPushToken = gcm.register(senderId);
                } catch (IOException ex) {
					ex.printStackTrace();
				}
				return strPushToken;
			}

			@Override
			protected void onPostExecute(String result) {
				// A null result comes from a caught IOException and maps to code 75; any token
				// maps to code 74.
				if (result == null){
					Message msg = AppHelper.makeHandlerMessage(myHandler, 75, "push token make failed.");
					myHandler.dispatchMessage(msg);
				}else{
					Message msg = AppHelper.makeHandlerMessage(myHandler, 74, result);
					myHandler.dispatchMessage(msg);
				}
			}
		}.execute(null, null, null);
	}
}
