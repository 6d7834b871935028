package com.sz.fspmobile.interfaces;

import android.content.Context;
import android.content.Intent;

/**
 * 程序应用设置类接口
 * 
 */
public interface MyAppConfig {
	/**
	 * These keys are shared by the intents built in MyAppConfig implementations and the activities
	 * that read their extras. Changing a value breaks every reader still using the old text.
	 * UpMenuID is set only together with MenuAttrs, when the parent menu id passes
	 * AppDataUtility.isNotNull.
	 */
	String INTENT_KEY_UP_MENU_ID = "UpMenuID";
	/**
	 * MenuID is written even when null for the XPlatform and web main page intents.
	 */
	String INTENT_KEY_MENU_ID = "MenuID";
	String INTENT_KEY_IS_MENUBAR = "isMenuBar";
	/**
	 * MenuUrl is optional for the XPlatform page, but always present, possibly as null, for the
	 * web main page.
	 */
	String INTENT_KEY_MENU_URL = "MenuUrl";
	/**
	 * MenuName is always put by both menu page intents and may be null.
	 */
	String INTENT_KEY_MENU_NAME = "MenuName";
	/**
	 * MenuAttrs travels with the second menu, XPlatform and web main page intents, and may be null
	 * in all three.
	 */
	String INTENT_KEY_ATTRS = "MenuAttrs";
	/**
	 * This is stored as the String "Y", never as a boolean, and is omitted rather than set to "N"
	 * when not main. Readers must test for "Y", since getBooleanExtra on this key returns its
	 * default value.
	 */
	String INTENT_KEY_MAIN = "isMain";

	/**
	 * 获取APP的开始页面类。 
	 * 如果未配置，将返回业务应用的首页面类
	 * 
	 * @return 页面类的完整名称
	 */
	public String getStartPage();

	/**
	 * 获取启动APP页面的Intent
	 * @param context 上下文
	 * @return 启动APP页面的Intent
	 */
	public Intent getStartPageIntent(Context context);

	/**
	 * 某菜单是否要使用 TitleBar
	 * @param menuId 菜单ID
	 * @return true 使用
	 */
	public boolean isUseTitleBar(String menuId);

	/**
	 * 某菜单是否要使用 MenuBar
	 * @param menuId 菜单ID
	 * @return true 使用
	 */
	public boolean isUseMenuBar(String menuId);

	/**
	 * 获取业务应用的首页面类
	 * @return 首页面类
	 */
	public String getFirstMenuPage();

	/**
	 * 获取业务应用首页面的Intent
	 * @param context 上下文
	 * @return 业务应用首页面的Intent
	 */
	public Intent getFirstMenuPageIntent(Context context);

	/**
	 * 获取子菜单列表页面类
	 * @param upMenuId 上级菜单ID
	 * @param menuAttrs 菜单属性
	 * @return 子菜单列表页面类
	 */
	public String getSecondMenuPage(String upMenuId, String menuAttrs);
	
	/**
	 * 获取子菜单列表页面的Intent
	 * @param context 上下文
	 * @return 子菜单列表画面的Intent
	 */
	public Intent getSecondMenuPageIntent(Context context, String upMenuId, String menuAttrs);
	
	/**
	 * 获取登录页面的Intent
	 * @param context 上下文
	 * @param isMain 是否业务应用的主菜单 
	 * @return 登录页面的Intent
	 */
	public Intent getLoginPageIntent(Context context, boolean isMain);

	/**
	 * 获取登录页面类
	 * @param isMain 是否业务应用的主菜单
	 * @return 登录页面类
	 */
	public String getLoginPage(boolean isMain);
	
	/**
	 * 获取发起菜单的实际URL
	 * @param menuId 菜单ID
	 * @param menuUrl 菜单在原生应用端的URL
	 * @param attrs 菜单属性
	 * @return 菜单的实际URL
	 */
	public String getMenuUrl(String menuId, String menuUrl, String attrs);
	
	/**
	 * 设备获取菜单画面的列数
	 * @param context 上下文
	 * @param landscape 是否为横屏
	 * @return 列数
	 */
	public int getMenuColSize(Context context, boolean landscape);
	
	/**
	 * 设备获取菜单画面的行数
	 * @param context 上下文
	 * @param landscape 是否为横屏
	 * @return 行数
	 */
	public int getMenuRowSize(Context context, boolean landscape);

	/**
	 * 获取菜单图标的尺寸
	 * @param context 上下文
	 * @return 菜单图标尺寸
	 */
	public int getMenuIconSize(Context context);
	
	/**
	 * 获取菜单栏图标的宽度
	 * @param context 上下文
	 * @return 菜单栏图标宽度
	 */
	public int getMenubarIconWidth(Context context);
	
	/**
	 * 获取菜单栏图标的高度
	 * @param context 上下文
	 * @return 菜单栏图标高度
	 */
	public int getMenubarIconHeight(Context context);
	
	/**
	 * 获取IntroActivity画面的全类名
	 * @return IntroActivity画面的全类名
	 */
	public String getIntroPage();
	
	/**
	 * 获取IntroActivity画面的Intent
	 * @param context 上下文
	 * @return IntroActivity画面的Intent
	 */
	public Intent getIntroPageIntent(Context context);
	
	/**
	 * 获取DeviceRequestActivity画面的全类名
	 * @return DeviceRequestActivity画面的全类名
	 */
	public String getDeviceRequestPage();
	
	/**
	 * 获取DeviceRequestActivity画面的Intent
	 * @param context 上下文
	 * @return DeviceRequestActivity画面的Intent
	 */
	public Intent getDeviceRequestPageIntent(Context context);
	
	/**
	 * 获取DeviceRequestStatusActivity画面的全类名
	 * @return DeviceRequestStatusActivity画面的全类名
	 */
	public String getDeviceRequestStatusPage();
	
	/**
	 * 获取DeviceRequestStatusActivity画面的Intent
	 * @param context 上下文
	 * @return DeviceRequestStatusActivity画面的Intent
	 */
	public Intent getDeviceRequestStatusPageIntent(Context context);
	
	/**
	 * 获取SettingListActivity画面的全类名
	 * @return SettingListActivity画面的全类名
	 */
	public String getSettingPage();
	
	/**
	 * 获取SettingListActivity画面的Intent
	 * @param context 上下文
	 * @return SettingListActivity画面的Intent
	 */
	public Intent getSettingPageIntent(Context context);
	
	/**
	 * 获取XPlatformActivity画面的全类名
	 * @return XPlatformActivity画面的全类名
	 */
	public String getXPlatformPage();
	
	/**
	 * 获取XPlatformActivity画面的Intent
	 * @param context 上下文
	 * @param menuId 菜单ID
	 * @param menuUrl 菜单URL
	 * @param menuName 菜单名称
	 * @param menuAttrs 菜单附加属性
	 * @return XPlatformActivity画面的Intent
	 */
	public Intent getXPlatformPageIntent(Context context, String menuId, String menuUrl, String menuName, String menuAttrs);

	/**
	 * 获取MenuNoticePopupActivity画面的全类名
	 * @return MenuNoticePopupActivity画面的全类名
	 */
	public String getNoticePopupPage();
	
	/**
	 * 获取MenuNoticePopupActivity画面的Intent
	 * @param context 上下文 
	 * @return MenuNoticePopupActivity画面的Intent
	 */
	public Intent getNoticePopupPageIntent(Context context);
	
	/**
	 * 获取ScreenLockPwdPopupActivity画面的全类名
	 * @return ScreenLockPwdPopupActivity画面的全类名
	 */
	public String getScreenLockPage();
	
	/**
	 * 获取ScreenLockPwdPopupActivity画面的Intent
	 * @param context 上下文 
	 * @return ScreenLockPwdPopupActivity画面的Intent
	 */
	public Intent getScreenLockPageIntent(Context context);
	
	/**
	 * 获取PushMessageTabActivity画面的全类名
	 * @return PushMessageTabActivity画面的全类名
	 */
	public String getPushMessagePage();
	
	/**
	 * 获取PushMessageTabActivity画面的Intent
	 * @param context 上下文 
	 * @return PushMessageTabActivity画面的Intent
	 */
	public Intent getPushMessagePageIntent(Context context);
	
	/**
	 * 获取WebMainFrameActivity画面的全类名
	 * @return WebMainFrameActivity画面的全类名
	 */
	public String getWebMainPage();
	
	/**
	 * 获取WebMainFrameActivity的Intent
	 * @param context 上下文
	 * @param menuId 菜单ID
	 * @param menuUrl 菜单URL
	 * @param menuName 菜单名称
	 * @param menuAttrs 菜单附加属性
	 * @return WebMainFrameActivity的Intent
	 */
	public Intent getWebMainPageIntent(Context context, String menuId, String menuUrl, String menuName, String menuAttrs);

	/**
	 * 获取消息推送通知类对象的全类名
	 * @return 消息推送通知类对象的全类名
	 */
	public String getPushMessageNotificationClassName();

	/** 获取消息文言对象
	 * @return 消息文言
	 */
	public String getShowErrorMessage(String messageId, String errorDetail, Throwable e);

	/**
	 * 转为真正的业务应用服务器返回错误文言
	 * @param bizErrorCode 业务错误码
	 * @param errMsg 错误文言
	 * @return 错误文言
	 */
	public String getBusinessErrorMessage(String bizErrorCode, String errMsg);
}
