package com.sz.fspmobile.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sz.fspmobile.util.ActivityUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 푸시 메시지 처리 클래스
 *
 */
public class PushUtility {
	
	public static final String COL_MESSAGE_ID	= "messageID";
	public static final String COL_SEND_USER_NM = "userNm";
	public static final String COL_MESSAGE_TYPE = "msgType";
	public static final String COL_MESSAGE		= "msg";
	public static final String COL_SILENT		= "silent";
	public static final String COL_BADGE		= "badge";
	
	
	/**
	 * 배경(사일런트) Push 인지를 <code>bundle</code>에 담겨있는 silent값으로 판단하여 결과를 Return한다.
	 *  
	 * @param bundle The bundle
	 * @return <code>true</code> if the silent value is "1" else <code>false</code>
	 */
	public static boolean isSilentPush(Bundle bundle)
	{
		return bundle.get(PushUtility.COL_SILENT) != null && bundle.getString(PushUtility.COL_SILENT).equals("1");
	}
	
	/**
	 * <code>bundle</code>에 badge값이 있으면 int형이 되게 parsing하여 return한다. 없으면 음의 값을 return한다.
	 * 
	 * @param bundle The bundle
	 * @return The negative integer when there isn't a parsable "badge" value in bundle else return the parsed integer.
	 */
	public static int getBadgeCount(Bundle bundle)
	{
		int badgeCount = -1;
		if (bundle.get(PushUtility.COL_BADGE) == null) {
			return badgeCount;
		} else {
			try {
				badgeCount = Integer.parseInt(bundle.getString(PushUtility.COL_BADGE));
			} catch (NumberFormatException e) {
				badgeCount = -1;
			}
		}
		return badgeCount;
	}
	
	/**
	 * <code>bundle</code>에 메시지타입("msgType")값이 담겨 있으면 해당 String값을 return 한다.
	 * 없으면 null을 return 한다.
	 * 
	 * @param bundle The bundle
	 * @return The null when there isn't "msgType" value in bundle else return the String value.
	 */
	public static String getMessageType(Bundle bundle)
	{
		return getString(bundle, COL_MESSAGE_TYPE);
	}
	
	/**
	 * <code>bundle</code>에 메시지 아이디("messageID") 값이 담겨 있으면 해당 String값을 return 한다.
	 * 없으면 null을 return 한다.  
	 * 
	 * @param bundle The bundle
	 * @return The null when there isn't "messageID" value in bundle else return the String value.
	 */
	public static String getMessageID(Bundle bundle)
	{
		return getString(bundle, COL_MESSAGE_ID);
	}
	
	/**
	 * <code>bundle</code>에 메시지("msg")의 값이 담겨 있으면 해당 String값을 return 한다.
	 * 없으면 null을 return 한다.  
	 * 
	 * 
	 * @param bundle The bundle
	 * @return The null when there isn't "msg" value in bundle else return the String value.
	 */
	public static String getMessage(Bundle bundle)
	{
		return getString(bundle, COL_MESSAGE);
	}
	
	/**
	 * <code>bundle</code>에 유저이름("userNm")의 값이 담겨 있으면 해당 String값을 return 한다.
	 * 없으면 null을 return 한다.
	 * 
	 * @param bundle The bundle
	 * @return The null when there isn't "userNm" value in bundle else return the String value.
	 */
	public static String getSendUserName(Bundle bundle)
	{
		return getString(bundle, COL_SEND_USER_NM);
	}

	public static String getString( Bundle bundle, String key )
	{
		String str = bundle.getString(key);
		if( str != null ){
			try {
				str = URLDecoder.decode(str, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// ignore
			}
		}
		return str;
	}
	
	/**
	 * 애플리케이션 아이콘의 뱃지 카운트를 보여준다.
	 *  
	 * @param context the context
	 * @param badge_count badge count
	 */
	public static void showBadgeCountInAppIcon(Context context, int badge_count)
	{
		String LauncherActivityClassName = ActivityUtil.getLauncherClassName(context);
		if (LauncherActivityClassName == null) {
			return;
		}
		Intent intent = new Intent(
				"android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", badge_count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", LauncherActivityClassName);
		context.sendBroadcast(intent);
	}

}
