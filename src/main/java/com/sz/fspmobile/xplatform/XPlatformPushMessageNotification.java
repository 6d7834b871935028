/*
 * Shows a status-bar notification for each incoming push message and routes a tap to a suitable
 * screen. When the app has finished starting and WebMainFrameActivity is both the task's top
 * activity and the app's current one, the message goes straight into the page and no notification
 * is posted. Otherwise the message is stored in DummyActivity's static fields for
 * WebMainFrameActivity to read. The notification then opens DummyActivity after initialisation, or
 * IntroActivity before it. A single Notification object is reused, and NOTI_ID rises after each
 * post, so each message gets its own entry.
 */
package com.sz.fspmobile.xplatform;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.interfaces.MyPushNotificationManager;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.service.PushMessageNotification;
import com.sz.fspmobile.util.ActivityUtil;

public class XPlatformPushMessageNotification extends PushMessageNotification implements MyPushNotificationManager {

	public XPlatformPushMessageNotification() {
		this(FSPGlobalApplication.getGlobalApplicationContext());
	}
    public XPlatformPushMessageNotification(FSPGlobalApplication context) {
        super(context);
    }
    
    /**
     * 開発ツール対応
     * 現在、テームに属するアプリーケーションのスタックがパッケージWebMainFrameActivityのクラスではない場合
     * フリップ表示時に 通知表示に紐付くシステムを使う。
     * パッケージWebMainFrameActivityのクラスの場合タスクバーの通知(push)は表示しない
     */
    @Override
	public void onMessage(String messageID, String message, String sendUserName, Bundle pushInfo) {
    	Log.d("onMessage", messageID+"_"+message+"_"+sendUserName);
    	Intent intent = null;
    	// application runtime이 init 되었다면
    	if (context.isCompletedInitApp()) {
    		ComponentName  topActivity = ActivityUtil.getTopActivity(context);
    		Log.d("Push#onMessage", topActivity.getClassName());
    		String webMainFrameActivity = WebMainFrameActivity.class.getName();
            Activity activity = context.getCurrentActivity();
            if ( activity != null ) {
                ComponentName componentName = activity.getComponentName();
                // The direct path needs this package's WebMainFrameActivity both as the top
                // activity and as the app's current activity.
                if (webMainFrameActivity.equals(topActivity.getClassName()) && topActivity.getClassName().equals(componentName.getClassName())) {
                	((WebMainFrameActivity)activity).notificationPushMessage(messageID, message, sendUserName);
                	return;
                }
                Logger.getLogger().debug("context.getCurrentActivity()" + componentName);
            }
            // Stored for WebMainFrameActivity to show on its next resume or page load; the tap
            // only opens DummyActivity, which finishes at once.
            DummyActivity.ON_MESSAGE = true;
            DummyActivity.MESSAGE_ID = messageID;
            DummyActivity.MESSAGE = message;
            DummyActivity.SEND_USER_ID = sendUserName;
            intent = new Intent(context, DummyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
         }
    	else {
    		DummyActivity.ON_MESSAGE = true;
            DummyActivity.MESSAGE_ID = messageID;
            DummyActivity.MESSAGE = message;
            DummyActivity.SEND_USER_ID = sendUserName;
            Logger.getLogger().debug("IntroActivity:"+DummyActivity.ON_MESSAGE);
            // Before initialisation the tap starts from the intro screen, and CLEAR_TOP removes
            // any activities above an existing intro.
            intent = new Intent(context, IntroActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	}
    	
        if (notification == null) {
            notification = new Notification(notiIcon, "", System.currentTimeMillis());
        }

        // FLAG_ONE_SHOT lets the tap fire only once. The request code NOTI_ID differs for each
        // message, so earlier pending intents are not replaced.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,NOTI_ID, intent, PendingIntent.FLAG_ONE_SHOT);
        notification.tickerText = tickerText + "\n" + message;

        // Example: sender admin and message Hi give the text [admin] Hi. An empty or null sender
        // shows the message alone.
        if (sendUserName != null && !sendUserName.equals("")) {
            String text = "[" + sendUserName + "] " + message;
            notification.setLatestEventInfo(context, mNotiText, text, pendingIntent);
        }
        else {
            notification.setLatestEventInfo(context, mNotiText, message, pendingIntent);
        }

        notification.when = System.currentTimeMillis();
        notification.icon = notiIcon;
        // The notification object is reused, so every branch sets defaults, none when sound and
        // vibration are both off.
        if (userConfig.isUsePushSound() && userConfig.isUsePushVibration()){
            notification.defaults = Notification.DEFAULT_ALL;
        }
        else if (userConfig.isUsePushSound()) {
            notification.defaults = Notification.DEFAULT_SOUND;
        }
        else if (userConfig.isUsePushVibration()) {
            notification.defaults = Notification.DEFAULT_VIBRATE;
        }
        else {
            notification.defaults = 0;
        }
        // 클릭시 제거된다.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationMgr.notify(NOTI_ID, notification);
        NOTI_ID++;
    }    
}
