package com.sz.fspmobile.interfaces;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

/**
 * 调用第三方消息推送接口
 */
public interface MyPushNotificationManager {

	/**
	 * 注册第三方消息推送
	 * @param context 上下文
	 * @param regId 第三方注册ID
	 */
	public void onRegistered(Context context, String regId);
	
	/**
	 * 取消注册
	 * @param context 上下文
	 * @param regId 第三方注册ID
	 */
	public void onUnregistered(Context context, String regId);
	
	/**
	 * 接收消息
	 * @param messageID 消息ID
	 * @param message 消息内容
	 * @param sendUserId 发送者
	 * @param data 消息记录
	 */
	@SuppressWarnings("rawtypes")
	public void onMessage(String messageID, String message, String sendUserId, Map data);
	
	/**
	 * 接收消息
	 * @param messageID 消息ID
	 * @param message 消息内容
	 * @param sendUserId 发送者
	 * @param data 消息记录
	 */
	public void onMessage(String messageID, String message, String sendUserId, Bundle data);
	
	/**
	 * 注册第三方消息推送时出错处理
	 * @param context 上下文
	 * @param errorId 错误码
	 */
	public void onError(Context context, String errorId);
	
	/**
	 * 取消在通知服务器注册的消息
	 * @param context 上下文
	 * @return 是否成功取消
	 */
	public int cancelNotification(Context context);
}
