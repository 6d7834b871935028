/*
 * Static helpers shared by the app's activities: Handler messages whose Bundle carries an id and a
 * text, two-state drawables built from paired "_n" and "_o" image resources, and screen
 * navigation. Menu navigation runs through moveByMenuID, which first tries the reserved %...% ids
 * in moveByActivityName, then looks the id up in the global MenuConfig, checks login against the
 * item's auth level and dispatches on the item's URL. Target intents come from the shared
 * MyAppConfig, and most move methods skip the launch when the target class is already the current
 * activity.
 */
package com.sz.fspmobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.sz.fspmobile.BaseActivity;
import com.sz.fspmobile.api.base.ExtApiHelper;
import com.sz.fspmobile.api.log.DefaultFSPLogger;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.config.MenuConfig;
import com.sz.fspmobile.config.MenuItem;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.interfaces.MyAppConfig;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.service.ScreenLockService;

public class AppHelper {

	public static final String SERVER_MSG_CODE_INVALID_ACCESS = "9800";
	
	public static final int MSG_HTTP_START_REQUEST = 90;
	public static final int MSG_HTTP_END_REQUEST = 91;
	public static final int MSG_HTTP_ERROR_REQUEST = 92;

	
	public static final int MSG_END_IMAGE = 60;
	public static final int MSG_END_ALL_IMAGE = 61;
	public static final int MSG_START_FILE = 62;
	public static final int MSG_START_ALL_FILE = 63;
	public static final int MSG_END_ALL_FILE = 64;
	public static final int MSG_START_LOGIN = 71;	
	public static final int MSG_END_LOGIN = 72;
	public static final int MSG_ERROR_LOGIN = 73;
	
	public static final int MSG_START_MENU = 74;	
	public static final int MSG_END_MENU = 75;
	public static final int MSG_ERROR_MENU = 76;
			
	
	public static final int MSG_PROGRESS2 = 85;
	public static final int MSG_PROGRESS_START = 86;
	public static final int MSG_PROGRESS_ERROR = 87;
	public static final int MSG_PROGRESS_END = 88;
	public static final int MSG_PROGRESS = 89;
	
	/**
	 * Bundle keys written by makeHandlerMessage; a receiving Handler must read the id and text
	 * under these same keys.
	 */
	public static final String HANDLER_MSG_COL_NM = "MSG";
	public static final String HANDLER_MSG_COL_ID = "MSG_ID";

	/**
	 * Reserved ids wrapped in percent signs; moveByActivityName matches the bare forms ignoring
	 * case, and MENU_ID_MENU and MENU_ID_XPLATFORM also accept a "?suffix" form such as
	 * "%MENU%?A01", whose text after the first "?" is passed on.
	 */
	public static final String MENU_ID_MENU = "%MENU%";
	public static final String MENU_ID_HOME = "%HOME%";
	public static final String MENU_ID_LOGIN = "%LOGIN%";
	public static final String MENU_ID_CLOSE = "%CLOSE%";
	public static final String MENU_ID_SETTING = "%SETTING%";
	public static final String MENU_ID_PUSHMSG = "%PUSHMSG%";
	public static final String MENU_ID_XPLATFORM = "%XPLATFORM%";

	public static Message makeHandlerMessage(Handler handler, int msgId, String errId, String message) {
		// obtainMessage draws from the global pool and sets the handler as target, so the caller
		// only needs sendToTarget; nothing is sent here.
		Message msg = handler.obtainMessage();
		msg.what = msgId;
		Bundle data = new Bundle();
		data.putString(HANDLER_MSG_COL_ID, errId);
		data.putString(HANDLER_MSG_COL_NM, message);
		msg.setData(data);
		return msg;
	}

	public static Message makeHandlerMessage(Handler handler, int msgId, String message) {
		Message msg = handler.obtainMessage();
		msg.what = msgId;
		Bundle data = new Bundle();
		data.putString(HANDLER_MSG_COL_NM, message);
		msg.setData(data);
		return msg;
	}

	public static Intent getScreenLockServiceIntent(Context ctx) {
		return new Intent(ctx, ScreenLockService.class);		
	}
	
	/**
	 * Resolves imgId+"_n" and imgId+"_o" through the global ResourceHelper; e.g. imgId "tab_home"
	 * shows tab_home_n while unchecked and tab_home_o while checked.
	 */
	public static StateListDrawable makeDrawListForCheck(Resources res, String imgId) {
		String n_state = imgId + "_n";
		String o_state = imgId + "_o";

		ResourceHelper rh = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();
		
		Drawable n_img = res.getDrawable(rh.getDrawableId(n_state));
		Drawable o_img = res.getDrawable(rh.getDrawableId(o_state));

		StateListDrawable bgList = new StateListDrawable();
		bgList.addState(new int[] { -android.R.attr.state_checked }, n_img);
		bgList.addState(new int[] { android.R.attr.state_checked }, o_img);
		return bgList;		
	}
	
	public static StateListDrawable makeDrawListForSelect(Resources res, String imgId) {
		String n_state = imgId + "_n";
		String o_state = imgId + "_o";

		ResourceHelper rh = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();
		
		Drawable n_img = res.getDrawable(rh.getDrawableId(n_state));
		Drawable o_img = res.getDrawable(rh.getDrawableId(o_state));

		StateListDrawable bgList = new StateListDrawable();
		bgList.addState(new int[] { -android.R.attr.state_selected }, n_img);
		bgList.addState(new int[] { android.R.attr.state_selected }, o_img);
		return bgList;		
	}

	public static StateListDrawable makeDrawList(Resources res, String imgId) {
		return AppHelper.makeDrawList(res, imgId, null);
	}
	
	/**
	 * The selector shows the "_n" image while not pressed and the "_o" image while pressed, like
	 * the check and select builders above.
	 */
	public static StateListDrawable makeDrawList(Resources res, String imgId, String postfix) {
		String n_state = imgId + "_n";
		String o_state = imgId + "_o";
		
		ResourceHelper rh = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper();

		Drawable n_img = res.getDrawable(rh.getDrawableId(n_state));
		Drawable o_img = res.getDrawable(rh.getDrawableId(o_state));
		StateListDrawable bgList = new StateListDrawable();
		
		if (false) {
			bgList.addState(new int[] { -android.R.attr.state_pressed }, o_img);
			bgList.addState(new int[] { android.R.attr.state_pressed }, n_img);
		} else {
			bgList.addState(new int[] { -android.R.attr.state_pressed }, n_img);
			bgList.addState(new int[] { android.R.attr.state_pressed }, o_img);
		}

		return bgList;
	}

	/**
	 * The finish flag only matters when a launch happens, so calling this from the start page
	 * itself leaves it running.
	 */
	public static void moveToStartPage(Activity activity, boolean finish) {
        Intent newIntent = AppConfig.getSharedInstance().getMyAppConfig().getStartPageIntent(activity);
        if(!ActivityUtil.sameActivity(activity, newIntent.getComponent().getClassName())){
            activity.startActivity(newIntent);
            if(finish)
                activity.finish();
        }
	}

	/**
	 * Finishes the caller whenever the first menu page is launched; nothing changes if it is
	 * already current.
	 */
	public static void moveToFirstMenuPage(Activity activity) {
        Intent newIntent = AppConfig.getSharedInstance().getMyAppConfig().getFirstMenuPageIntent(activity);
        if(!ActivityUtil.sameActivity(activity, newIntent.getComponent().getClassName())){
            activity.startActivity(newIntent);
            activity.finish();
        }
	}

	/***
	 * 
	 * @param finish : 단일 메뉴 시 현재 화면종료 여부
	 */
	public static void moveByMenuID(Activity activity, String sMenuID, boolean isSecond, boolean finish) {
		if (sMenuID == null || sMenuID.equals("")) {
			return;
		}
		
		// Reserved %...% ids are handled here and never looked up in MenuConfig.
		if(moveByActivityName(activity, sMenuID, finish, isSecond)){
			return;
		}
		
		FSPGlobalApplication gc = FSPGlobalApplication.getGlobalApplicationContext();    	
		MenuConfig menuConfig = gc.getMenuConfig();
		Logger logger = Logger.getLogger();

		if (menuConfig == null) {
			logger.write("FMCMO00005", sMenuID); //메뉴 환경설정 정보가 설정되지 않았습니다.
			return;
		}

		MenuItem f_menuItem = null;
		// isSecond picks the menu-bar table instead of the main menu table; both lookups share the
		// missing-item log code below.
		if(isSecond)
			f_menuItem = menuConfig.getMenuBarItem(sMenuID);
		else
			f_menuItem = menuConfig.getMenuItem(sMenuID);
		if (f_menuItem == null) {
			logger.write("FMCMO00005", sMenuID);
			return;
		}

		// When no user is logged in, only level "3" diverts to login, passing the menu id and
		// isSecond along; every other level, "9" included, opens the menu as normal. authLevel
		// must be non-null on that path because equals is called on it directly.
		String authLevel = f_menuItem.getMenuAuthLevel();

		// 1. 인증정보 확인.
		if (!UserConfig.getSharedInstance().hasLogin()) {
			// 인증메뉴 ID로 부르려 했을때
			if (authLevel.equals("3")) {
				// Both finish flags are false, so the current screen stays beneath the login page.
				moveToLoginPage(activity, false, sMenuID, false, isSecond);
				return;
			}
			// 미인증 메뉴.
			else if(authLevel.equals("9")){

			}
		}

		String sMenuUrl = f_menuItem.getMenuUrl();
		String sMenuName = f_menuItem.getMenuName();

		// An item without URL is a container whose own id opens the sub-menu page. In the branches
		// here isSecond becomes the finish argument of the sub-menu, XPlatform and web moves,
		// while finish becomes the web page's backFinish.
		if (sMenuUrl == null || sMenuUrl.equals("")) {
			// 하위 메뉴 요청
			moveToSecondMenuPage(activity, sMenuID, f_menuItem.getAttrs(), isSecond);

		} else {
			// A URL starting and ending with "%" goes to moveByActivityName, and an unrecognized
			// one opens nothing because the boolean result is ignored; "%MENU%?A01" does not end
			// with "%", so it reaches the next branch instead.
			if(sMenuUrl.startsWith("%") && sMenuUrl.endsWith("%")) {
				//공통페이지 일 경우
				moveByActivityName(activity, sMenuUrl, finish, isSecond);
			}
			else if(sMenuUrl.startsWith(MENU_ID_MENU) && sMenuUrl.contains("?")){
				// Example: "%MENU%?A01" yields "A01", opened with this item's attrs.
				String menuID = sMenuUrl.substring(sMenuUrl.indexOf("?") + 1);
				moveToSecondMenuPage(activity, menuID, f_menuItem.getAttrs(), isSecond);
			}
			else if(sMenuUrl.startsWith(MENU_ID_XPLATFORM) && sMenuUrl.contains("?")){
				// The text after the first "?" becomes the XPlatform page url, keeping this item's
				// id, name and attrs.
				String menuUrl = sMenuUrl.substring(sMenuUrl.indexOf("?") + 1);
				moveToXPlatformPage(activity, sMenuID, menuUrl, sMenuName, f_menuItem.getAttrs(), isSecond);
			}
			else if(sMenuUrl.startsWith("run://")) {
				moveToExtraPage(activity, sMenuUrl.substring(6));
			}
			else {
				// 웹페이지 출력.
				moveToWebMainPage(activity, sMenuID, sMenuUrl, sMenuName, f_menuItem.getAttrs(), isSecond, finish);
			}

		}
	}

	public static void moveToExtraPage(Context context, String url) {
		ExtApiHelper.getSharedInstance(context, new DefaultFSPLogger()).runExtApi(context, url, null);
	}

	/**
	 * Returns true when activityName matched a reserved id, even if the target was already current
	 * and nothing started, and false otherwise so moveByMenuID can fall back to the menu table.
	 * Bare ids ignore case, but the "?" forms test their prefix case-sensitively. Every branch
	 * except MENU_ID_CLOSE casts the Context to Activity.
	 */
	public static boolean moveByActivityName(Context activity, String activityName, boolean finish, boolean isSecond) {
		
		if(activityName.equalsIgnoreCase(MENU_ID_MENU)){
			moveToFirstMenuPage((Activity)activity);
		}else if(activityName.startsWith(MENU_ID_MENU) && activityName.contains("?")){
			String menuID = activityName.substring(activityName.indexOf("?") + 1);
			moveByMenuID((Activity)activity, menuID, isSecond, finish);
		}
		else if(activityName.equalsIgnoreCase(MENU_ID_HOME)){
			// Home and login finish the caller regardless of the finish argument.
			AppHelper.moveToStartPage((Activity)activity, true);
		}else if(activityName.equalsIgnoreCase(MENU_ID_LOGIN)){
			// The login page gets "%LOGIN%" itself as MenuID, with backFinish and finish both
			// true.
			AppHelper.moveToLoginPage((Activity)activity, true, activityName, true);
		}else if(activityName.equalsIgnoreCase(MENU_ID_PUSHMSG)){
			AppHelper.moveToPushMessagePage((Activity)activity, false);
		}else if(activityName.equalsIgnoreCase(MENU_ID_SETTING)){
			AppHelper.moveToSettingPage((Activity)activity, false);			
		}else if(activityName.equalsIgnoreCase(MENU_ID_CLOSE)){
			Logger logger = Logger.getLogger();
			String msg = logger.getMessage("FMSVC00013");
			DialogHelper.confirmAndClose(activity, msg);
		}
		else if(activityName.equalsIgnoreCase(MENU_ID_XPLATFORM)){
			// The bare id opens the XPlatform page with no menu id, url, title or attrs; the "?"
			// form below supplies only the url.
			AppHelper.moveToXPlatformPage((Activity)activity, null, null, null, null, isSecond);
		}else if(activityName.startsWith(MENU_ID_XPLATFORM) && activityName.contains("?")){
			String xname = activityName.substring(activityName.indexOf("?") + 1);
			AppHelper.moveToXPlatformPage((Activity)activity, null, xname, null, null, isSecond);
		}
		else
			return false;
		
		return true;
	}
	
	/**
	 * Launches first, then, only when finish is set, finishes the caller unless it is the first
	 * menu page, the second menu page, the start page or the target's own class, so those pages
	 * stay on the back stack.
	 */
	public static void moveToXPlatformPage(Activity activity, String menuID, String url, String title, String attrs, boolean finish) {

		MyAppConfig appConfig = AppConfig.getSharedInstance().getMyAppConfig();

		Intent newIntent = appConfig.getXPlatformPageIntent(activity, menuID, url, title, attrs);
		activity.startActivity(newIntent);

		if(finish){
	        String currentPage = activity.getComponentName().getClassName();
	
	        if (!appConfig.getFirstMenuPage().equals(currentPage) &&
	        		!currentPage.equals(appConfig.getSecondMenuPage(null, null)) &&
	        		!currentPage.equals(appConfig.getStartPage()) && 
	        		!ActivityUtil.sameActivity(activity, newIntent.getComponent().getClassName()))	{
	         	activity.finish();
	        }
		}
	}

	/**
	 * This and the next two moves finish the caller whenever they launch, and do nothing if the
	 * target is already current.
	 */
	public static void moveToDeviceRequestPage(Activity activity) {
		Intent newIntent = AppConfig.getSharedInstance().getMyAppConfig().getDeviceRequestPageIntent(activity);
		if(!ActivityUtil.sameActivity(activity, newIntent.getComponent().getClassName())){
			activity.startActivity(newIntent);
			activity.finish();
		}
	}

	public static void moveToDeviceRequestStatusPage(Activity activity) {
		Intent newIntent = AppConfig.getSharedInstance().getMyAppConfig().getDeviceRequestStatusPageIntent(activity);
		if(!ActivityUtil.sameActivity(activity, newIntent.getComponent().getClassName())){
			activity.startActivity(newIntent);
			activity.finish();
		}
	}
	
	public static void moveToIntroPage(Activity activity) {
		Intent newIntent = AppConfig.getSharedInstance().getMyAppConfig().getIntroPageIntent(activity);
		if(!ActivityUtil.sameActivity(activity, newIntent.getComponent().getClassName())){
			activity.startActivity(newIntent);
			activity.finish();
		}
	}

	public static void moveToLoginPage(Activity activity, boolean backFinish, String menuId, boolean finish) {
		moveToLoginPage(activity, backFinish, menuId, finish, false);
	}

	public static void moveToLoginPage(Activity activity, boolean backFinish, String menuId, boolean finish, boolean isMenuBar) {

		Intent newIntent = AppConfig.getSharedInstance().getMyAppConfig().getLoginPageIntent(activity, backFinish);
		if(!ActivityUtil.sameActivity(activity, newIntent.getComponent().getClassName())){
			// Extras are attached only for a non-empty menuId, so a plain login start carries
			// neither MenuID nor isMenuBar.
			if (menuId != null && !menuId.equals("")) {
				newIntent.putExtra("MenuID", menuId);
				newIntent.putExtra("isMenuBar", isMenuBar);
			}

			activity.startActivity(newIntent);
			if(finish)
				activity.finish();
		}
	}


	/**
	 * Here and in moveToSettingPage, finish decides whether the caller stays beneath the new page.
	 */
	public static void moveToPushMessagePage(Activity activity, boolean finish) {
		Intent newIntent = AppConfig.getSharedInstance().getMyAppConfig().getPushMessagePageIntent(activity);
		if(!ActivityUtil.sameActivity(activity, newIntent.getComponent().getClassName())){
			activity.startActivity(newIntent);
			if(finish)
				activity.finish();
		}
	}

	public static void moveToSettingPage(Activity activity, boolean finish) {
		Intent newIntent = AppConfig.getSharedInstance().getMyAppConfig().getSettingPageIntent(activity);
		if(!ActivityUtil.sameActivity(activity, newIntent.getComponent().getClassName())){
			activity.startActivity(newIntent);
			if(finish)
				activity.finish();
		}
	}

		
	public static void moveToSecondMenuPage(Activity activity, String subMenuID, String attrs, boolean finish) {

		MyAppConfig appConfig = AppConfig.getSharedInstance().getMyAppConfig();

		Intent newIntent = appConfig.getSecondMenuPageIntent(activity, subMenuID, attrs);
		// No sameActivity check here, so a sub-menu page can open another sub-menu page; with
		// finish set, the caller is finished unless it is the first menu page or the target's own
		// class.
		activity.startActivity(newIntent);
		if(finish){
            if (!appConfig.getFirstMenuPage().equals(activity.getComponentName().getClassName())
            		&& !ActivityUtil.sameActivity(activity, newIntent.getComponent().getClassName())){
            	activity.finish();
            }
        }
	}

	public static void moveToWebMainPage(Activity activity, String menuID, String url, String title, String attrs, boolean finish, boolean backFinish) {

		MyAppConfig appConfig = AppConfig.getSharedInstance().getMyAppConfig();

		Intent newIntent = appConfig.getWebMainPageIntent(activity, menuID, url, title, attrs);
		activity.startActivity(newIntent);

		// With finish, the caller is finished unless it is the first menu, second menu or start
		// page or the target's own class; without finish, backFinish alone finishes it
		// unconditionally.
		if(finish){
	        String currentPage = activity.getComponentName().getClassName();

	        if (!appConfig.getFirstMenuPage().equals(currentPage) &&
	        		!currentPage.equals(appConfig.getSecondMenuPage(null, null)) &&
	        		!currentPage.equals(appConfig.getStartPage()) &&
	        		!ActivityUtil.sameActivity(activity, newIntent.getComponent().getClassName()))
	         	activity.finish();
		}
		else{
			if(backFinish)
				activity.finish();
		}
	}

	public static void setPushCount(final int newCount) {
		// Posts the count on the UI thread of the activity the global application tracks as
		// current, so callers may be on any thread; nothing happens when there is none or it is
		// not a BaseActivity.
		final Activity activity = FSPGlobalApplication.getGlobalApplicationContext().getCurrentActivity();
		if(activity == null)
			return;
		if (activity instanceof BaseActivity)
			activity.runOnUiThread(new Runnable() {
				public void run() {
					((BaseActivity) activity).updateNewPushData(newCount);
				}

			});
	}

	public static String getPathFromURI(Uri contentUri, Activity activity){
		String [] proj={MediaStore.Images.Media.DATA};
		Cursor cursor = activity. managedQuery(contentUri, proj, null, null,null);
		if (cursor == null)
			return null;
		int column_index=cursor.
				getColumnIndex(MediaStore.Images.Media.DATA);
		// Returns null when the DATA column is absent or there are no rows; otherwise the first
		// row's path.
		if (column_index < 0 || !cursor. moveToFirst())
			return null;
		return cursor.getString(column_index);
	}
}
