/*
 * Turns incoming push messages into system notifications, choosing a route from the app's state.
 * In the default route, a push-message screen already on top gets the message ID directly.
 * Otherwise the ID is stored through PushMessageMgr, the push count is updated and a notification
 * that opens the push-message page is posted. A second route, reached only when a subclass makes
 * isUsePushMessageOutside return true, hands the message to the web main page or leaves it in
 * DummyActivity's static fields for a launched activity. NOTI_ID and CURR_NOTI_ID track the range
 * of notification IDs that cancelNotification must clear.
 */
package com.sz.fspmobile.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sz.fspmobile.activity.PushMessageActivity;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.db.PushMessageMgr;
import com.sz.fspmobile.interfaces.MyAppConfig;
import com.sz.fspmobile.interfaces.MyPushNotificationManager;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.util.ActivityUtil;
import com.sz.fspmobile.util.AppHelper;
import com.sz.fspmobile.util.ResourceHelper;
import com.sz.fspmobile.xplatform.DummyActivity;

import java.util.Map;

/**
 * 푸시 메시지 처리기
 *
 */
public class PushMessageNotification implements MyPushNotificationManager
{
	protected FSPGlobalApplication 		context;	
	protected NotificationManager 		notificationMgr;
	protected PushMessageMgr				pushMsgDb = null;
	
	
	protected int 						notiIcon;
	/**
	 * Created once and reused for every later notification, so each show overwrites its text, time
	 * and defaults.
	 */
	protected Notification				notification = null;
	
	protected UserConfig				userConfig;

	
	/** 최초 지원되는 notificatiot id */
	public int NOTI_ID = 99900;
	
	/** 연속적인 notification 을 위한 보류된 notification id */
	public int CURR_NOTI_ID = NOTI_ID;
	
	/** 최초 푸시 메시지가 올 때 보여지는 텍스트 */
	protected String tickerText = "메시지가 왔습니다.";
	
	/** notification bar에 보여지는 메시지 타이틀의 앞부분 부분 */
	protected String mNotiText = "신규 메시지 (%d)";
	
	public PushMessageNotification(){
		this(FSPGlobalApplication.getGlobalApplicationContext()
					);
	}
	
	public PushMessageNotification(FSPGlobalApplication context )
	{
		super();
		
		this.context = context;
		
		notificationMgr = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		ResourceHelper res = this.context.getResourceHelper();
		notiIcon = res.getDrawableId("icon");
		
		// A negative resource ID means the string is not defined, and the default set in the field
		// initializer is kept; the same holds for the title pattern below.
		int id = res.getStringId("fsp_push_ticker_text");
		if( id >= 0 ){
			tickerText = context.getResources().getString(id); 
		}
		id = res.getStringId("fsp_push_notification_text");
		if( id >= 0 ){
			mNotiText = context.getResources().getString(id); 
		}
		
		userConfig = UserConfig.getSharedInstance();
		
		pushMsgDb = PushMessageMgr.getSharedInstance();
	}
	

	
	
	@Override
	public void onError(Context context, String errorId) {

	}

	@Override
	public void onRegistered(Context context, String registrationId) {

	}

	@Override
	public void onUnregistered(Context context, String registrationId) {

	}

	@Override
	public void onMessage(String messageId, String message, String send_user_id,
			Map otherData) {
	}
	
	
	@Override
	public void onMessage(String messageID, String message, String sendUserId,
			Bundle data) 
	{
		// A message without an ID is dropped entirely, with no badge update, storage or
		// notification.
		if( messageID == null || messageID.equals("")){
			return;
		}
		
		// getBadgeCount gives -1 when the badge is absent or not an integer, so a negative value
		// means no badge was sent. For example, badge "3" sets showCnt to 3 and updates the
		// launcher icon at once.
		int badgeCnt = PushUtility.getBadgeCount(data);
		
		int showCnt = 0;
		if( badgeCnt >= 0 ){
			showCnt = badgeCnt;
			this.updateBadgeCount( badgeCnt, messageID, data );
		}

		Intent intent = null;
		
		
		MyAppConfig appConfig = AppConfig.getSharedInstance().getMyAppConfig();
		// This class returns false here, so only subclasses take this branch.
		if( this.isUsePushMessageOutside()){
			if( context.isCompletedInitApp() ){
				ComponentName topActivityComp = ActivityUtil.getTopActivity(context);
				String webViewBaseName = appConfig.getWebMainPage();
				
				Activity webViewActivity = context.getCurrentActivity();
				// If the app is initialized but has no current activity, intent stays null and
				// showNotification later returns without showing anything.
				if( webViewActivity != null ) 
				{
					// 앱이 현재 foreground에 있는 경우
					if( webViewBaseName.equals(topActivityComp.getClassName())){
						// 최상위에 웹뷰의 메인 페이지가 있는 경우 바로 푸시 메시지를 보냄
						Logger.getLogger().debug("다른 액티비가 메시지를 처리합니다.");
						sendMessageToActivity( webViewActivity, messageID, message, sendUserId, data);
						return;
					}
					else{
						// 최상위에 웹뷰의 메인 페이지가 없는 경우 푸시 메시지를 처리할 수
						// 있는 액티비를 생성하고 그곳으로 전달
						Logger.getLogger().debug("푸시 메시지가 수신되었습니다.");

						// The message travels in DummyActivity's static fields rather than in
						// intent extras, so a later push overwrites a message that has not yet
						// been read.
						DummyActivity.ON_MESSAGE = true;
						DummyActivity.MESSAGE_ID = messageID;
						DummyActivity.MESSAGE = message;
						DummyActivity.SEND_USER_ID = sendUserId;
						DummyActivity.OTHER_DATA = data;

				    	intent = new Intent(context, DummyActivity.class);
				    	intent.setFlags(
				    			Intent.FLAG_ACTIVITY_SINGLE_TOP);
					}
				}
			}
			else{
				// 앱이 실행된 이력이 없으면 위에서 처리가 안되었스므로 푸시 메시지를 보낸다.
				DummyActivity.ON_MESSAGE = true;
				DummyActivity.MESSAGE_ID = messageID;
				DummyActivity.MESSAGE = message;
				DummyActivity.SEND_USER_ID = sendUserId;
				DummyActivity.OTHER_DATA = data;

				// 앱이 실행 안되어 있으면 인트로 페이지를 실행하도록 설정
				Logger.getLogger().debug("앱이 실행되지 않았습니다. 실행하도록 설정합니다.");
				try {
					// The intro class name comes from the app config; if it cannot be loaded,
					// nothing is shown for this message.
					intent = new Intent(context, Class.forName(appConfig.getIntroPage()));
				} catch (ClassNotFoundException e) {
					Logger.getLogger().debug("앱을 실행하기 위한 인트로 클래스를 찾을 수 없습니다.:"+
											appConfig.getIntroPage());
					return;
				}
		    	// SINGLE_TOP with CLEAR_TOP reuses an existing intro instance and removes the
		    	// activities above it instead of stacking a new one.
		    	intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
		}
		else{
			if( context.isCompletedInitApp() ){
				ComponentName topActivityComp = ActivityUtil.getTopActivity(context);
				String pushMsgActName = appConfig.getPushMessagePage();
				// With the push-message page on top, nothing is stored or notified here, and
				// receivedPushMessage is called only when that activity is a PushMessageActivity.
				if( topActivityComp.getClassName().equals(pushMsgActName)){
					Activity activity = context.getCurrentActivity();
					if( activity == null ){
						return;
					}
					if( activity instanceof PushMessageActivity ){
						((PushMessageActivity)activity).receivedPushMessage(messageID);
					}
					return;
				}
			}
			
			// 현재 프로세스가 실행된 이력이 없거나 그 자신이 푸시 메시지를 처리해야 하는 경우
			// DB에 푸시 메시지를 저장한다.
			if( pushMsgDb.insertByNotification(messageID) == -2L )				
			{
				// 저장 결과가 -2이면 알림을 보여주지 않는다.
				return;
			}
			
			// A badge from the server becomes the saved new-push count. Without one, the saved
			// count is read back so that the title still shows a number.
			if( badgeCnt >= 0 ){
				PushMessageMgr.updateNewPushCount(badgeCnt);
			}
			else{
				// 새로 발송되는 메시지의 건의에 뱃지 설정하기
				showCnt = PushMessageMgr.getNewPushCount();
			}
			
			AppHelper.setPushCount( showCnt );
					
			intent = getNotificationIntent(context);
			// The opened page receives the message ID as the PUSH_MSG_ID extra.
			intent.putExtra("PUSH_MSG_ID", messageID);
		}
				
		
		// 사일런트 푸시 메시지일 경우 Notification을 보여주지 않는다.
		if( PushUtility.isSilentPush(data) )
		{
			// The steps above still run for silent pushes; only the notification is skipped, and
			// receiveSilentMessage is called instead, which is empty in this class.
			this.receiveSilentMessage( messageID, message, sendUserId, data);
			return;
		}
		
		this.showNotification(
				this.getTickerText(messageID, message, sendUserId, showCnt, data), 
				this.getNotificationTitle(messageID, message, sendUserId, showCnt, data),
				this.getNotificationMessage(messageID, message, sendUserId, showCnt, data),
				intent);
	}

	protected void sendMessageToActivity( Activity activity, String messageID, 
											String message, String sendUserId, Bundle data )
	{
		
	}
	
	protected boolean isUsePushMessageOutside(){ return false; }
	
	protected void updateBadgeCount( int cnt, String message, Bundle data )
	{
		PushUtility.showBadgeCountInAppIcon(context, cnt);
	}
	
	
//////////////////////////////////////////////////////////////////////////////////
// notification 관련 부분
	protected void showNotification( String tickerTxt, String title, String contentText, Intent notiIntent )
	{
		if( notiIntent == null ){
			return;
		}
		
		if( notification == null ){
			// Built with an empty ticker; the real ticker, time and icon are set below on every
			// show.
			notification = new Notification( notiIcon, "", System.currentTimeMillis() );
		}
		
		// The request code is the current NOTI_ID, and FLAG_UPDATE_CURRENT replaces the extras of
		// a matching pending intent. In single-notification mode a new push therefore points the
		// same notification at the latest message, and FLAG_ONE_SHOT lets the pending intent fire
		// only once.
		PendingIntent contentIntent = PendingIntent.getActivity(context, NOTI_ID, 
															notiIntent, 
															PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		notification.tickerText = tickerTxt;
		notification.setLatestEventInfo(context, title, contentText, contentIntent);
		notification.when = System.currentTimeMillis();
		notification.icon = notiIcon;
		// Both sound and vibration enabled gives DEFAULT_ALL, one of them gives just that default,
		// and neither gives 0.
		if( userConfig.isUsePushSound() 
			&& userConfig.isUsePushVibration() ){
			notification.defaults = Notification.DEFAULT_ALL;
		}
		else if( userConfig.isUsePushSound() ){
			notification.defaults = Notification.DEFAULT_SOUND;
		}
		else if( userConfig.isUsePushVibration() ){
			notification.defaults = Notification.DEFAULT_VIBRATE;
		}
		else{
			notification.defaults = 0;
		}
		// OR keeps any flags already set on the reused object.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationMgr.notify(NOTI_ID, notification);
		
		// In single mode NOTI_ID stays fixed, so each push replaces the same notification. In
		// multi mode it advances: three pushes starting at 99900 use 99900, 99901 and 99902,
		// leaving NOTI_ID at 99903.
		if( !isUseSingleNotification() ){
			++NOTI_ID;
		}
	}
	

	protected boolean isUseSingleNotification(){ return true; }
	
	protected String getTickerText( String messageID, String message, String sendUserId, int showCnt, Bundle data)
	{
		return new StringBuffer(tickerText).append("\n").append(message).toString();
	}
	
	protected String getNotificationTitle( String messageID, String message, String sendUserId, int showCnt, Bundle data )
	{
		StringBuffer sb = new StringBuffer();
		// The title pattern is formatted with the count, so showCnt 3 with the default gives "신규
		// 메시지 (3)", and a non-empty sender is appended in brackets.
		sb.append( String.format(mNotiText, showCnt) );
		if( sendUserId != null && !sendUserId.equals("")){
			sb.append( "[" ).append( sendUserId ).append("] ");
		}
		return sb.toString();
	}
	
	protected String getNotificationMessage( String messageID, String message, String sendUserId, int showCnt, Bundle data )
	{
		return message;
	}
	
	/**
	 * Cancels each ID from CURR_NOTI_ID up to but not including NOTI_ID and returns how many were
	 * cancelled. For example, in single mode with one shown notification at 99900, NOTI_ID moves
	 * to 99901, 99900 is cancelled, the method returns 1, and both counters end at 99901.
	 */
	public int cancelNotification(Context context) 
	{
		NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// In single-notification mode the shown notification still holds NOTI_ID: move past it.
		if( isUseSingleNotification() && notification != null ){
			++NOTI_ID;
			notification = null;
		}
		int cnt = 0;
		for( int id=CURR_NOTI_ID; id<NOTI_ID; ++id ){
			++cnt;
			notificationMgr.cancel(id);
		}
		
		// Later calls cancel only notifications shown after this point.
		CURR_NOTI_ID = NOTI_ID;
		
		return cnt;
	}

	
	protected void receiveSilentMessage( String messageID, String message, String sendUserId, Bundle data )
	{
		
	}
	
	private static Intent getNotificationIntent(Context context) 
	{
		// The default route's notification opens this intent, which the app config supplies.
		return AppConfig.getSharedInstance().getMyAppConfig().getPushMessagePageIntent(context);
	}

}
