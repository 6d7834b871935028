/*
 * Maps every screen the app can open to a fixed activity class name and builds the launch Intent
 * for it. Each Intent builder calls its matching name getter, loads that name with Class.forName,
 * and falls back to a fixed activity class if the class is not found. It then sets launch flags
 * and adds extras under the INTENT_KEY constants from MyAppConfig. Because builders go through the
 * getters, a subclass that overrides only a getter also changes the Intent. The start page and
 * push notification class come from the AppConfig shared instance, and menu grid sizes come from
 * the screen size reported by the global ResourceHelper.
 */
package com.sz.fspmobile.interfaces;

import android.content.Context;
import android.content.Intent;

import com.sz.fspmobile.activity.DeviceRequestActivity;
import com.sz.fspmobile.activity.DeviceRequestStatusActivity;
import com.sz.fspmobile.activity.HomeWebMainActivity;
import com.sz.fspmobile.activity.IntroActivity;
import com.sz.fspmobile.activity.LoginActivity;
import com.sz.fspmobile.activity.MenuIconActivity;
import com.sz.fspmobile.activity.MenuListActivity;
import com.sz.fspmobile.activity.MenuNoticePopupActivity;
import com.sz.fspmobile.activity.PushMessageTabActivity;
import com.sz.fspmobile.activity.ScreenLockPwdPopupActivity;
import com.sz.fspmobile.activity.SettingListActivity;
import com.sz.fspmobile.activity.WebMainFrameActivity;
import com.sz.fspmobile.activity.XPlatformActivity;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.service.PushMessageNotification;
import com.sz.fspmobile.util.AppDataUtility;
import com.sz.fspmobile.util.ResourceHelper;

/**
 * 向后兼容的 APPConfig 类
 *
 */
public class DefaultMyAppConfig implements MyAppConfig {

	@Override
	public String getStartPage() {
		// A null, empty or whitespace-only setting falls back to the first menu page, so this
		// method never returns null and Class.forName in getStartPageIntent is never given null.
		String strClassName = AppConfig.getSharedInstance().getStartPage();
		if (strClassName == null || strClassName.trim().equals("")) {
			//如果没有配置首页，使用原默认首页
			strClassName = getFirstMenuPage();
		} else {
			// A value that starts with a web, file or local scheme is a URL rather than a class
			// name, and such values all open the web home activity; any other value is returned as
			// a class name.
			String tempClassName = strClassName.toLowerCase();
			if (tempClassName.startsWith("http://")
					|| tempClassName.startsWith("https://")
					|| tempClassName.startsWith("file://")
					|| strClassName.startsWith("local://")
					|| strClassName.startsWith("local_xp://")) {
				// The returned value is the activity class name, not the configured URL.
				strClassName = HomeWebMainActivity.class.getName();
			}
		}

		return strClassName;
	}

	@Override
	public Intent getStartPageIntent(Context context) {
		// 起始页面
		String startPage = getStartPage();
		Intent intent = null;
		try {
			// A configured class name that does not exist throws ClassNotFoundException and falls
			// back to MenuIconActivity; only that exception is caught.
			intent = new Intent(context, Class.forName(startPage));
		} catch (ClassNotFoundException cnfe) {
			intent = new Intent(context, MenuIconActivity.class);
		}

		// 设置标志位
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// setFlags replaces all flags and addFlags ORs into them, so this order keeps both.
		// Swapping the two calls would drop CLEAR_TOP. Together they reuse an existing instance of
		// the activity and finish the activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		return intent;
	}

	@Override
	public boolean isUseTitleBar(String menuId) {
		// menuId is ignored, so every menu gets the same global default; a subclass can override
		// this to decide per menu.
		return AppConfig.getSharedInstance().isDefaultUseTitlebar();
	}

	@Override
	public boolean isUseMenuBar(String menuId) {
		// As with the title bar, menuId is ignored and the global default applies to all menus.
		return AppConfig.getSharedInstance().isDefaultUseMenubar();
	}

	@Override
	public String getFirstMenuPage() {
		return MenuIconActivity.class.getName();
	}

	@Override
	public Intent getFirstMenuPageIntent(Context context) {
        String strClassName = getFirstMenuPage();
        Intent intent = null;
        try {
            // Same lookup-and-fallback pattern as the start page, so an overridden
            // getFirstMenuPage with an unknown class still opens MenuIconActivity.
            intent = new Intent(context, Class.forName(strClassName));
        } catch (ClassNotFoundException cnfe) {
            intent = new Intent(context, MenuIconActivity.class);
        }
        // 设置标志位
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
	}

	@Override
	public String getSecondMenuPage(String upMenuId, String menuAttrs) {
		return MenuListActivity.class.getName();
	}

	@Override
	public Intent getSecondMenuPageIntent(Context context, String upMenuId, String menuAttrs) {
		// The upMenuId and menuAttrs arguments are passed through so an override can choose a list
		// page per parent menu; the default ignores them.
		String strClassName = getSecondMenuPage(upMenuId, menuAttrs);
        Intent intent = null;
        try {
            intent = new Intent(context, Class.forName(strClassName));
        } catch (ClassNotFoundException cnfe) {
            // The fallback here is MenuIconActivity, not MenuListActivity.
            intent = new Intent(context, MenuIconActivity.class);
        }
        // menuAttrs is added only together with upMenuId; if upMenuId fails the check, neither
        // extra is present.
        if (AppDataUtility.isNotNull(upMenuId)) {
            intent.putExtra(INTENT_KEY_UP_MENU_ID, upMenuId);
            intent.putExtra(INTENT_KEY_ATTRS, menuAttrs);
        }

        // 设置标志位
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Only SINGLE_TOP is set, without CLEAR_TOP, so the list page opens on top of the current
        // stack instead of clearing it.
        return intent;
	}

	@Override
	public Intent getLoginPageIntent(Context context, boolean isMain) {
		String loginPage = getLoginPage(isMain);
		Intent intent = null;
		try {
			intent = new Intent(context, Class.forName(loginPage));
		} catch (ClassNotFoundException cnfe) {
			intent = new Intent(context, LoginActivity.class);
		}
		
        // 设置标志位
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (isMain) {
        	// The extra is present only when isMain is true, as "Y"; otherwise the key is absent,
        	// so the receiving activity must treat a missing key as not main.
        	intent.putExtra(INTENT_KEY_MAIN, "Y");
        }

        return intent;
	}

	@Override
	public String getLoginPage(boolean isMain) {
		// isMain is ignored; both cases open LoginActivity.
		return LoginActivity.class.getName();
	}

	@Override
	public String getMenuUrl(String menuId, String menuUrl, String attrs) {
		// Returns menuUrl unchanged; menuId and attrs are available to overrides that rewrite the
		// URL.
		return menuUrl;
	}

	@Override
	public int getMenuColSize(Context context, boolean landscape) {
		
		ResourceHelper resourceHelper = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();
		// In portrait the column count comes from the screen height and in landscape from the
		// width. Example: a 720x1280 screen in portrait gives 1280, which is above 1080, so 6
		// columns.
		int iLength = resourceHelper.getScreenHeight();
		if (landscape) {
			iLength = resourceHelper.getScreenWidth();
		}
		// Thresholds are inclusive, so exactly 800 gives 4 and exactly 1080 gives 5.
		if (iLength <= 480) {
			// 320*480的屏幕竖向显示3列
			return 3;
		} else if (iLength <= 800) {
			// 480*800横向显示4列
			return 4;
		} else if (iLength <= 1080) {
			 // 720*1080横向显示5列
			return 5;
		} else {
			return 6;
		}
	}

	@Override
	public int getMenuRowSize(Context context, boolean landscape) {
		ResourceHelper resourceHelper = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();
		// This is the opposite edge from getMenuColSize: the width in portrait and the height in
		// landscape. Example: a 720x1280 screen in portrait gives 720, which is at most 800, so 3
		// rows.
		int iLength = resourceHelper.getScreenWidth();
		if (landscape) {
			iLength = resourceHelper.getScreenHeight();
		}
		if (iLength <= 480) {
			return 1;
		} else if (iLength <= 600) {
			return 2;
		} else if (iLength <= 800) {
			return 3;
		} else if (iLength <= 1080) {
			return 4;
		} else {
			// Both of the last branches return 4, so the row count never goes above 4.
			return 4;
		}
	}

	@Override
	public int getMenuIconSize(Context context) {
        // Converts 70 dp to pixels, and the +0.5 rounds to the nearest pixel before truncation.
        // Example: density 1.5 gives 105.5, which becomes 105; density 2.0 gives 140.5, which
        // becomes 140.
        return (int) (70 * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The menu bar icon is 65 dp square, converted the same way; for example, density 3.0 gives
	 * 195.5, which becomes 195 pixels.
	 */
	@Override
	public int getMenubarIconWidth(Context context) {
		// 底边栏宽度
        return (int) (65 * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	public int getMenubarIconHeight(Context context) {
		// 底边栏高度
        return (int) (65 * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	public String getSettingPage() {
		return SettingListActivity.class.getName();
	}

	@Override
	public Intent getSettingPageIntent(Context context) {
		String strClassName = getSettingPage();
        Intent intent = null;
        try {
            intent = new Intent(context, Class.forName(strClassName));
        } catch (ClassNotFoundException cnfe) {
            intent = new Intent(context, SettingListActivity.class);
        }
        // 设置标志位
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Only SINGLE_TOP is set, so settings open above the current stack without clearing it.
        return intent;
	}

	@Override
	public String getIntroPage() {
		return IntroActivity.class.getName();
	}

	@Override
	public Intent getIntroPageIntent(Context context) {
        String strClassName = getIntroPage();
        Intent intent = null;
        try {
            intent = new Intent(context, Class.forName(strClassName));
        } catch (ClassNotFoundException cnfe) {
            intent = new Intent(context, IntroActivity.class);
        }
        // 设置标志位
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The intro, device request, device request status and push message pages all use
        // SINGLE_TOP plus CLEAR_TOP, so opening one finishes any activities above an existing
        // instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
	}

	@Override
	public String getDeviceRequestPage() {
		return DeviceRequestActivity.class.getName();
	}

	@Override
	public Intent getDeviceRequestPageIntent(Context context) {
        String strClassName = getDeviceRequestPage();
        Intent intent = null;
        try {
            intent = new Intent(context, Class.forName(strClassName));
        } catch (ClassNotFoundException cnfe) {
            intent = new Intent(context, DeviceRequestActivity.class);
        }
        // 设置标志位
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
	}

	@Override
	public String getDeviceRequestStatusPage() {
		return DeviceRequestStatusActivity.class.getName();
	}

	@Override
	public Intent getDeviceRequestStatusPageIntent(Context context) {
        String strClassName = getDeviceRequestStatusPage();
        Intent intent = null;
        try {
            intent = new Intent(context, Class.forName(strClassName));
        } catch (ClassNotFoundException cnfe) {
            intent = new Intent(context, DeviceRequestStatusActivity.class);
        }
        // 设置标志位
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
	}

	@Override
	public String getXPlatformPage() {
		return XPlatformActivity.class.getName();
	}

	@Override
	public Intent getXPlatformPageIntent(Context context, String menuId,
			String menuUrl, String menuName, String menuAttrs) {
        String strClassName = getXPlatformPage();
        Intent intent = null;
        try {
            intent = new Intent(context, Class.forName(strClassName));
        } catch (ClassNotFoundException cnfe) {
            intent = new Intent(context, XPlatformActivity.class);
        }
        // The menu URL extra is added only when the check passes, while the menu ID, name and
        // attributes are always added, even when null.
        if (AppDataUtility.isNotNull(menuUrl)) {
            intent.putExtra(INTENT_KEY_MENU_URL, menuUrl);
        }

        intent.putExtra(INTENT_KEY_MENU_ID, menuId);
        intent.putExtra(INTENT_KEY_MENU_NAME, menuName);
        intent.putExtra(INTENT_KEY_ATTRS, menuAttrs);

        // 设置标志位
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
	}

	@Override
	public String getNoticePopupPage() {
		return MenuNoticePopupActivity.class.getName();
	}

	@Override
	public Intent getNoticePopupPageIntent(Context context) {
        String strClassName = getNoticePopupPage();
        Intent intent = null;
        try {
            intent = new Intent(context, Class.forName(strClassName));
        } catch (ClassNotFoundException cnfe) {
            intent = new Intent(context, MenuNoticePopupActivity.class);
        }

        // No flags are set, so the default launch mode of the popup activity decides how it is
        // stacked.
        return intent;
	}

	@Override
	public String getScreenLockPage() {
		return ScreenLockPwdPopupActivity.class.getName();
	}

	@Override
	public Intent getScreenLockPageIntent(Context context) {
        String strClassName = getScreenLockPage();
        Intent intent = null;
        try {
            intent = new Intent(context, Class.forName(strClassName));
        } catch (ClassNotFoundException cnfe) {
            intent = new Intent(context, ScreenLockPwdPopupActivity.class);
        }
        // 设置标志位
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Of all the builders here, only this one adds NEW_TASK, which Android requires when an
        // activity is started from a non-Activity context such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
	}

	@Override
	public String getPushMessagePage() {
		return PushMessageTabActivity.class.getName();
	}

	@Override
	public Intent getPushMessagePageIntent(Context context) {
        String strClassName = getPushMessagePage();
        Intent intent = null;
        try {
            intent = new Intent(context, Class.forName(strClassName));
        } catch (ClassNotFoundException cnfe) {
            intent = new Intent(context, PushMessageTabActivity.class);
        }
        // 设置标志位
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
	}

	@Override
	public String getWebMainPage() {
		return WebMainFrameActivity.class.getName();
	}

	@Override
	public Intent getWebMainPageIntent(Context context, String menuId,
			String menuUrl, String menuName, String menuAttrs) {
        String strClassName = getWebMainPage();
        Intent intent = null;
        try {
            intent = new Intent(context, Class.forName(strClassName));
        } catch (ClassNotFoundException cnfe) {
            intent = new Intent(context, WebMainFrameActivity.class);
        }
        // All four menu values are added unconditionally, including a null menuUrl, unlike the
        // XPlatform intent, which skips a missing URL.
        intent.putExtra(INTENT_KEY_MENU_ID, menuId);
        intent.putExtra(INTENT_KEY_MENU_URL, menuUrl);
        intent.putExtra(INTENT_KEY_MENU_NAME, menuName);
        intent.putExtra(INTENT_KEY_ATTRS, menuAttrs);

        // 设置标志位
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	@Override
	public String getPushMessageNotificationClassName() {
		// Only null or an exactly empty string falls back to PushMessageNotification; unlike
		// getStartPage, this value is not trimmed.
		String strClass = AppConfig.getSharedInstance().getPushMessageClassName();
		if (strClass == null || strClass.equals("")) {
			strClass = PushMessageNotification.class.getName();
		}
		return strClass;
	}

	@Override
	public String getShowErrorMessage(String messageId, String errorDetail,
			Throwable e) {
		String strMessage = "";
		Logger logger = Logger.getLogger();
		// Priority runs from errorDetail, to the exception message, to no argument. For example,
		// with errorDetail "timeout" and a non-null e, the result uses "timeout" and e is not
		// read. A null e.getMessage() is passed on as is.
		if (errorDetail != null) {
			strMessage = logger.getMessage(messageId, errorDetail);
		} else if (e != null) {
			strMessage = logger.getMessage(messageId, e.getMessage());
		} else {
			strMessage = logger.getMessage(messageId);
		}
		
		return strMessage;
	}

	@Override
	public String getBusinessErrorMessage(String bizErrorCode, String errMsg) {
		// bizErrorCode is ignored and the server message is returned unchanged; overrides can map
		// codes to their own text.
		return errMsg;
	}
}
