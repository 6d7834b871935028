/*
 * Receives GCM callbacks and routes them by kind. Registration results and errors go as handler
 * messages to the device-request handler when one exists, and unregistration clears the saved ID
 * in the user config. Incoming messages are dropped if they come from the instance-ID service, run
 * as device-management commands if they match a command code, and otherwise go to the push
 * notification manager taken from the app config. The no-argument constructor reads the sender ID
 * from the shared app config, so that config must be ready before the service is created.
 */
package com.sz.fspmobile.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.sz.fspmobile.activity.DeviceRequest;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.interfaces.MyPushNotificationManager;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.receiver.DevicePolicyReceiver;
import com.sz.fspmobile.util.AppHelper;

/**
 * GCM intent service
 */
public class FSPmobileGCMIntentService extends GCMBaseIntentService {
	private static final String			TAG		= "FSPmobileGCMIntentService";

	private final Logger	logger;
	/**
	 * Fetched once in the constructor; while it is null, ordinary messages are only written to the
	 * log.
	 */
	private MyPushNotificationManager	pushMgr = null;
	
	
	public FSPmobileGCMIntentService()
	{
		this(AppConfig.getSharedInstance().getC2dmID());
	}
	
	public FSPmobileGCMIntentService(String senderId )
	{
		super(new String [] { senderId });
		this.logger = Logger.getLogger();
		pushMgr = AppConfig.getSharedInstance().getPushNotificationManager();
	}
	
	/* (non-Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#onError(android.content.Context, java.lang.String)
	 */
	@Override
	protected void onError(Context context, String errorId) {
		logger.write( TAG, Log.ERROR, "exception occurs:" + errorId );
		
		// With no device request waiting there is no handler, and the error is only logged.
		Handler handler = DeviceRequest.getDeviceRequestHandler();
		if( null != handler ){
			// 75: push server not available
			handler.dispatchMessage(AppHelper.makeHandlerMessage(handler, 75, errorId));
		}
	}

	/* (non-Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#onMessage(android.content.Context, android.content.Intent)
	 */
	@Override
	protected void onMessage(Context context, Intent intent) 
	{
		// A sender starting with google.com/iid marks a message from the instance-ID service
		// rather than the app server, so it is logged and dropped before any field is read.
		String from = intent.getExtras().getString("from");
		if (from != null && from.startsWith("google.com/iid")) {
			logger.write( TAG, Log.INFO, "push message received from google : " + intent.getExtras().toString() );
			return;
		}
		
		// Each field goes through PushUtility, which URL-decodes it as UTF-8 and gives null when
		// the key is missing.
		String messageID = PushUtility.getMessageID(intent.getExtras());
		String message =  PushUtility.getMessage(intent.getExtras());
		String sendUserId = PushUtility.getSendUserName(intent.getExtras());
		
		// Command messages are checked before normal delivery and each returns early, so none
		// reaches the notification manager. Codes 0001 and 0004 match by prefix and may carry
		// extra text; 0002, 0003, 0005 and 0006 must match exactly.
		if( message != null){
			if( message.equals("__FM0002" )) {
				DevicePolicyReceiver deviceAdmin = new DevicePolicyReceiver();
				deviceAdmin.destoryData(message);
				return;
			}else if( message.equals("__FM0003" )) {
				DevicePolicyReceiver deviceAdmin = new DevicePolicyReceiver();
				deviceAdmin.wipeData(message);
				return;
			}else if( message.startsWith("__FM0001" )) {
				DevicePolicyReceiver deviceAdmin = new DevicePolicyReceiver();
				deviceAdmin.lockFromAdmin(message);
				return;
			}else if( message.startsWith("__FM0004" )) {
				DevicePolicyReceiver.changeLogLevel(message);
				return;
			}else if( message.equals("__FM0005" )) {
				DevicePolicyReceiver.sendLog();
				return;
			}else if( message.equals("__FM0006" )) {
				DevicePolicyReceiver.sendInstallAppInfo();
				return;
			}
		}
		
		if( pushMgr == null ){
			logger.write( "", 
						new String[]{ messageID, message, sendUserId});
		}else{
			pushMgr.onMessage(messageID, message, sendUserId, intent.getExtras());
		}
	}

	/* (non-Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#onRegistered(android.content.Context, java.lang.String)
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) 
	{
		Handler handler = DeviceRequest.getDeviceRequestHandler();
		if( null != handler ){
			// 74: registered at push server
			handler.dispatchMessage(AppHelper.makeHandlerMessage(handler, 74, registrationId));
		}
		logger.write( TAG, Log.INFO, "onRegistered:" + registrationId );
	}

	/* (non-Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#onUnregistered(android.content.Context, java.lang.String)
	 */
	@Override
	protected void onUnregistered(Context context, String registrationId) 
	{
		UserConfig userConfig = UserConfig.getSharedInstance();
		// The ID is reset to empty; onRegistered does not store a new one and only passes it on
		// through the handler message.
		userConfig.setC2dmID("");

		
		logger.write( TAG, Log.INFO, "onUnregistered:" + registrationId );
	}

}
