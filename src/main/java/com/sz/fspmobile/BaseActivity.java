/*
 * Base Android activity that the app's screens extend. It registers each instance with the global
 * application object and tracks whether the screen is visible. It saves and restores the shared
 * menu and server configuration across recreation and logs every lifecycle step. It inflates
 * layouts by resource name and shows or hides the menu and title bars per activity class. It wires
 * the title bar's back, push and title views. Every touch refreshes the screen-lock timer.
 */
package com.sz.fspmobile;

import android.app.Activity;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.config.MenuConfig;
import com.sz.fspmobile.config.ServerConfig;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.db.PushMessageMgr;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.util.AppHelper;
import com.sz.fspmobile.util.ResourceHelper;
import com.sz.fspmobile.view.TitleBarView;

/**
 * Subclasses customize it through hooks: getLayoutID for the layout, pressBack for back handling,
 * and the listener getters for title-bar clicks.
 */
public class BaseActivity extends Activity {

	protected TextView titleBarText = null;
	protected ImageButton btnBack = null;
	protected ImageView titleBarIcon = null;
	protected TextView txtPushCount = null;
	protected ImageButton btnPush = null;

	protected View menubarView = null;
	protected TitleBarView titlebarView = null;
	
	/**
	 * Null until onCreate, INVISIBLE from onCreate and onStop, and VISIBLE only between onResume
	 * and the next onStop.
	 */
	protected ActivityStatus status;
	/**
	 * Exposed publicly so outside code holding this activity can check whether it is on screen.
	 */
	public ActivityStatus getStatus() {
		return status;
	}

	/**
	 * Hook returning a layout resource name; with the default null, onCreate sets no content and
	 * the subclass must call a setContentView variant itself.
	 */
	protected String getLayoutID() {
		return null;
	}
	
	protected void setVisibleMenubar() {
		// The lookup needs a layout already set by one of the setContentView variants; before that
		// the field is null and nothing happens.
		if(menubarView==null) return;
		
		final AppConfig config = AppConfig.getSharedInstance();
		// The setting is looked up by this runtime class's fully qualified name, so each subclass
		// can be configured separately.
		boolean ret = config.getMyAppConfig().isUseMenuBar(
				this.getClass().getName());

		if (ret) {
			menubarView.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so the hidden bar frees its layout space.
			menubarView.setVisibility(View.GONE);
		}
	}

	protected void setVisibleTitlebar() {
		if(titlebarView==null) return;
		
		final AppConfig config = AppConfig.getSharedInstance();
		boolean ret = config.getMyAppConfig().isUseTitleBar(
				this.getClass().getName());

		if (ret) {
			titlebarView.setVisibility(View.VISIBLE);
		} else {
			titlebarView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		status = ActivityStatus.INVISIBLE;

		// --------------Logging----------------//
		Logger.getLogger().write("FMSVC00001",
				this.getClass().getName());
		// -------------------------------------//

		
		//application활용시에 필요한 설정사항을 global영역에 유지
		FSPGlobalApplication app = (FSPGlobalApplication)getApplication();
		// Registered before anything else so the application's activity list includes this screen
		// even if layout setup fails.
		app.addActivity(this);
		MenuConfig menuConfig = null;
		ServerConfig serverConfig = null;

		// A non-null bundle means the activity is being recreated; the configs saved under the
		// same keys in onSaveInstanceState are pushed back into the application object.
		if(savedInstanceState != null) {
			menuConfig = (MenuConfig)savedInstanceState.get("save_menu");
			serverConfig = (ServerConfig)savedInstanceState.get("save_server");
			if(menuConfig != null) {
				app.setMenuConfig(menuConfig);
			}
			if(serverConfig != null) {
				app.setServerConfig(serverConfig);
			}
		}
		
		// The layout is applied last, after the configs are restored, because
		// setContentViewWithTitle reads configuration for bar visibility and titles.
		String layoutid = getLayoutID();
		if(layoutid != null) {
			setContentViewWithTitle(layoutid);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		FSPGlobalApplication app = (FSPGlobalApplication)getApplication();
		// Both keys must match the ones read back in onCreate; the values are stored with
		// putSerializable.
		outState.putSerializable("save_menu", app.getMenuConfig());
		outState.putSerializable("save_server", app.getServerConfig());
	}

	protected void onDestroy() {
		super.onDestroy();
		// Also when the system destroys the activity without finish(), e.g. to recreate it.
		((FSPGlobalApplication) getApplication()).removeActivity(this);
		// --------------Logging----------------//
		Logger.getLogger().write("FMSVC00002",
				this.getClass().getName());
		// -------------------------------------//
		
		titleBarIcon = null;
		titleBarText = null;
		btnBack = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// --------------Logging----------------//
		Logger.getLogger().write("FMSVC00003",
				this.getClass().getName());
		// -------------------------------------//
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// --------------Logging----------------//
		Logger.getLogger().write("FMSVC00004",
				this.getClass().getName());
		// -------------------------------------//
	}

	@Override
	protected void onResume() {
		super.onResume();

		FSPGlobalApplication appGlobal = (FSPGlobalApplication) this
				.getApplication();
		// Informs the application which activity is now in front, each time this screen resumes.
		appGlobal.changeActivity(this);

		// --------------Logging----------------//
		Logger.getLogger().write("FMSVC00005",
				this.getClass().getName());
		// -------------------------------------//
		status = ActivityStatus.VISIBLE;

		// 새로은 Push Service 알림 표시
		updateNewPushData(PushMessageMgr.getNewPushCount());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// --------------Logging----------------//
		Logger.getLogger().write("FMSVC00006",
				this.getClass().getName());
		// -------------------------------------//
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Marked invisible on stop rather than pause, so a partly covered but paused screen still
		// reports VISIBLE.
		status = ActivityStatus.INVISIBLE;
		// --------------Logging----------------//
		Logger.getLogger().write("FMSVC00007",
				this.getClass().getName());
		// -------------------------------------//
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so the back key does nothing unless a subclass
		// overrides pressBack.
		pressBack();
	}

	@Override
	public void finish() {
		// The activity leaves the application list on finish(), and again on onDestroy.
		super.finish();
		// app에서 제거 한다.
		((FSPGlobalApplication) getApplication()).removeActivity(this);
		// --------------Logging----------------//
		Logger.getLogger().write("FMSVC00008",
				this.getClass().getName());
		// -------------------------------------//
	}

	/**
	 * Shared by the hardware back key and the title bar back button; empty by default.
	 */
	protected void pressBack() {
	}

	protected int getLayoutId(String layoutName) {
		// Resolves a layout name to an id through the app configuration; the callers treat a
		// negative result as not found.
		return AppConfig.getSharedInstance().getLayoutId(layoutName);
	}

	protected Logger getLogger() {
		return Logger.getLogger();
	}

	protected FSPGlobalApplication getGlobal() {
		return FSPGlobalApplication.getGlobalApplicationContext();
	}
	
	public void setContentView(String layoutName) { 
		int layoutID = getLayoutId(layoutName);
		
		// Unlike setContentViewWithTitle, this variant neither removes the window title nor wires
		// title-bar buttons.
		if(layoutID >= 0) {
			this.setContentView(layoutID);
			
			ResourceHelper rh = getGlobal().getResourceHelper();
			menubarView = findViewById(rh.getItemId("menuBar"));			
			titlebarView = (TitleBarView)findViewById(rh.getItemId("titleBar"));			
			setVisibleMenubar();
			setVisibleTitlebar();			
		}
	}
	
	public void setContentViewWithTitle(String layoutName) {
		int layoutId = getLayoutId(layoutName);
		setContentViewWithTitle(layoutId);
	}
	

	/**
	 * Android only accepts requestWindowFeature before any content is added, so the title removal
	 * comes first here.
	 */
	public void setContentViewWithTitle(int layoutId) {
		
		//titlebar설정
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 타이틀바 제거
		if(layoutId >= 0) {
			this.setContentView(layoutId);
			
			ResourceHelper rh = getGlobal().getResourceHelper();
			menubarView = findViewById(rh.getItemId("menuBar"));			
			titlebarView = (TitleBarView)findViewById(rh.getItemId("titleBar"));	
			setVisibleMenubar();
			setVisibleTitlebar();		
		}

		// Runs even when layoutId is negative; initTitleBar then depends on whatever titlebarView
		// was found earlier, or returns at once if it is still null.
		initTitleBar();
	}
	
	public void setContentViewWithoutTitle(String layoutName) {
		int layoutId = getLayoutId(layoutName);
		setContentViewWithTitle(layoutId);
	}

	protected void initTitleBar() {
		// Each child view is looked up by name and is optional; a layout without one of them
		// simply skips that part.
		if(titlebarView==null) return;
		
		// //////////////////////////////////////////////////////
		// 타이틀바 이름 설정
		ResourceHelper res = getGlobal().getResourceHelper();
		titleBarText = (TextView) findViewById(res
				.getItemId("txtMainTitle"));
		if (titleBarText != null) {
			titleBarText.setOnClickListener(getTitleBarClickListener());
			final AppConfig appConfig = AppConfig.getSharedInstance();
			// The app name is only the default title; setTitleBar can replace it later.
			titleBarText.setText(appConfig.getAppName());
		}

		// //////////////////////////////////////////////////////
		// 타이틀바 백버튼 설정
		btnBack = (ImageButton) findViewById(res
				.getItemId("btnBack"));
		if (btnBack != null) {
			// The back button's pressed and normal images come from drawables built under the name
			// "titlebar_back".
			StateListDrawable l = AppHelper.makeDrawList(getResources(),
					"titlebar_back");
			btnBack.setBackgroundDrawable(l);
			btnBack.setOnClickListener(getBackClickListener());
		}

		// //////////////////////////////////////////////////////
		// 타이틀바 푸시버튼 설정
		btnPush = (ImageButton) findViewById(res
				.getItemId("btnPush"));
		if (btnPush != null) {
			StateListDrawable l = AppHelper.makeDrawList(getResources(),
					"titlebar_push");
			btnPush.setBackgroundDrawable(l);
			btnPush.setOnClickListener(getPushMsgClickListener());
		}

		// Kept in a field so updateNewPushData can refresh the unread count from onResume.
		txtPushCount = (TextView) findViewById(res
				.getItemId("txtPushCount"));

		// //////////////////////////////////////////////////////
		// 타이틀바 아이콘설정
		String imgid = "titlebar_icon";
		int rid = res.getDrawableId(imgid);
		titleBarIcon = (ImageView) findViewById(res
				.getItemId("imgMainTitleIcon"));
		// A negative drawable id means the icon image is not available, so the layout's default
		// image is kept.
		if (rid >= 0 && titleBarIcon != null) {
			titleBarIcon.setImageResource(rid);
		}
	}

	// //////////////////////////////////////////////////////
	// 타이틀바 표시 내용 설정
	protected void setTitleBar(String title, boolean useBackButton) {

		// 타이틀바 타이틀
		if (titleBarText != null) {
			titleBarText.setText(title);
		}

		// 타이틀바 백버튼 사용여부
		if (btnBack != null) {
			// INVISIBLE keeps the button's space, so the title does not shift when the back button
			// is hidden.
			btnBack.setVisibility(useBackButton ? View.VISIBLE : View.INVISIBLE);
		}

		final AppConfig appConfig = AppConfig.getSharedInstance();
		// The push button and count are shown only when the app uses push; otherwise their
		// visibility stays as the layout defines it.
		if (appConfig.isAppUsePush()) {
			// 타이틀바 알림버튼 설정
			if (btnPush != null) {
				btnPush.setVisibility(View.VISIBLE);
				// This replaces the listener set in initTitleBar with one that opens the same push
				// message page.
				btnPush.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						AppHelper.moveToPushMessagePage(BaseActivity.this, false);
					}
				});
			}

			// 타이틀바 신규알림 표시
			if (txtPushCount != null) {
				txtPushCount.setVisibility(View.VISIBLE);
			}
		}
	}

	// //////////
	// Listener//
	// //////////
	protected View.OnClickListener getBackClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pressBack();
			}
		};
	}

	/**
	 * Returns a listener that does nothing, so subclasses can override this method to react to
	 * taps on the title.
	 */
	protected View.OnClickListener getTitleBarClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		};
	}

	protected View.OnClickListener getPushMsgClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppHelper.moveToPushMessagePage(BaseActivity.this, false);
			}
		};
	}
	

	// 모든 터치 이벤트를 여기서 체크한다.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Only down, move and up actions count as user activity; other actions pass through
		// untouched.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:

			// With screen lock enabled, each qualifying touch updates the last-used time and then
			// calls startScreenLock on the lock service, if the service exists.
			if (UserConfig.getSharedInstance().isUseScreenLock()) {
				if (FSPGlobalApplication.getGlobalApplicationContext().getScreenLockService() != null) {
					FSPGlobalApplication.getGlobalApplicationContext().getScreenLockService().updateLastUsedTime();
					FSPGlobalApplication.getGlobalApplicationContext().getScreenLockService().startScreenLock();
				}
			}
			break;
		default:
			break;
		}
		// The event always continues to normal dispatch, so the screen-lock bookkeeping never
		// consumes touches.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The count is shown as plain text, including zero; nothing happens if the layout has no count
	 * view.
	 */
	public void updateNewPushData(int count) {
		if (txtPushCount != null) {
			txtPushCount.setText(String.valueOf(count));
		}
	}
}
