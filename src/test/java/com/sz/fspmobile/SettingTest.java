/*
 * Robolectric tests for the settings list and the screen lock. settings() launches the app at most
 * once per test in no-login mode, keeps the home activity in a field and reopens the list through
 * its menu; click() finds an item by id and returns the activity intent it started, if any. The
 * lock tests set a timeout and a password, then rely on ScreenLockService counting idle time from
 * the last touch and starting the password popup; touch() provides that touch. The @After method
 * destroys the service so its timer does not run on into the next test.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sz.fspmobile.activity.ScreenLockActivity;
import com.sz.fspmobile.activity.ScreenLockPwdPopupActivity;
import com.sz.fspmobile.activity.SettingListActivity;
import com.sz.fspmobile.activity.SettingListAdapter;
import com.sz.fspmobile.activity.SettingLockActivity;
import com.sz.fspmobile.activity.SettingPushNotifyActivity;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.service.ScreenLockService;
import com.sz.fspmobile.util.AppHelper;

import org.junit.After;
import org.junit.Test;

/** Settings list (J18) and screen lock (J19). */
public class SettingTest extends AppTest {

	@After
	public void stopLockTimer() {
		driver.service(ScreenLockService.class.getName()).destroy();
	}

	/**
	 * Null until the first settings() call in a test; later calls reuse it so the app is launched
	 * only once.
	 */
	private Activity home;

	/** Starts the app without login and opens the settings through the stub's "setting" menu. */
	private Activity settings() throws Exception {
		if (home == null) {
			// UseNotLogin=Y lets the app open its start page without a login.
			server.config.put("UseNotLogin", "Y");
			approvedDevice();
			home = driver.launch();
			assertNotNull(driver.nextIntent(WAIT)); // the start page, left unopened
		}
		AppHelper.moveByMenuID(home, "setting", false, false);
		Activity list = driver.next(WAIT);
		assertEquals(SettingListActivity.class, list.getClass());
		return list;
	}

	private static int position(SettingListAdapter adapter, String id) {
		for (int i = 0; i < adapter.getCount(); i++)
			if (((SettingListAdapter.SettingItem) adapter.getItem(i)).getId().equals(id)) return i;
		// -1 when the item is absent, which the tests use to check that push items are hidden.
		return -1;
	}

	private Intent click(Activity list, String id) {
		ListView lv = (ListView) view(list, "settingList");
		int p = position((SettingListAdapter) lv.getAdapter(), id);
		// Uses the position as the row id as well; the result is null when the item starts no
		// activity, as for "ver".
		lv.performItemClick(null, p, p);
		return shadowOf(driver.app()).getNextStartedActivity();
	}

	private int id(String name) {
		return FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper().getItemId(name);
	}

	private String text(View row, String name) {
		return ((TextView) row.findViewById(id(name))).getText().toString();
	}

	/** A finger on the screen, as BaseActivity sees it. */
	private void touch(Activity activity) {
		long t = SystemClock.uptimeMillis();
		// A down/up pair at (1,1) is the user activity from which the lock's idle time is counted.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void settingsListShowsItemsAndOpensThem() throws Exception {
		Activity list = settings();
		ListView lv = (ListView) view(list, "settingList");
		SettingListAdapter adapter = (SettingListAdapter) lv.getAdapter();
		// 11 rows including group headers; turning push off removes pushGroup, usePush and
		// pushNotify, leaving 8.
		assertEquals(11, adapter.getCount());
		View header = adapter.getView(0, null, lv);
		assertEquals("Login", text(header, "txtGrpNm"));
		View project = adapter.getView(position(adapter, "projectInfo"), null, lv);
		assertEquals("FSP Demo", text(project, "txtNm"));

		assertEquals(SettingLockActivity.class.getName(), click(list, "screenLock").getComponent().getClassName());
		assertEquals(SettingPushNotifyActivity.class.getName(), click(list, "pushNotify").getComponent().getClassName());
		Intent notice = click(list, "notice");
		assertEquals(Intent.ACTION_VIEW, notice.getAction());
		assertEquals(server.rootUrl() + "pages/notice.html", notice.getDataString());
		assertEquals(server.rootUrl() + "pages/about.html", click(list, "fspmobile").getDataString());
		assertEquals(server.rootUrl() + "pages/about.html", click(list, "projectInfo").getDataString());
		assertNull(click(list, "ver"));

		View autoLogin = adapter.getView(position(adapter, "autoLogin"), null, lv);
		CheckBox chk = (CheckBox) autoLogin.findViewById(id("chkYn"));
		assertFalse(chk.isChecked());
		chk.performClick();
		assertTrue(UserConfig.getSharedInstance().isUseAutoLogin());
		// The auto-login row has a checkbox and no arrow, unlike the rows that open another
		// screen.
		assertEquals(View.GONE, autoLogin.findViewById(id("imgArrow")).getVisibility());
		assertEquals("Settings", text(list, "txtMainTitle"));
		tap(list, "btnBack");
		assertTrue(list.isFinishing());

		// The setting takes effect on a freshly built list, so settings() opens the list again.
		AppDriver.setting("fsp_usePush", "false");
		adapter = (SettingListAdapter) ((ListView) view(settings(), "settingList")).getAdapter();
		assertEquals(8, adapter.getCount());
		assertEquals(-1, position(adapter, "pushGroup"));
		assertEquals(-1, position(adapter, "usePush"));
		assertEquals(-1, position(adapter, "pushNotify"));
	}

	@Test
	public void screenLocksWhenIdleAndOpensWithSavedPassword() throws Exception {
		Activity list = settings();
		Activity lock = driver.start(click(list, "screenLock"));
		// Two up steps take the seconds from 00 to 02, so the lock fires soon after the idle count
		// starts.
		tap(lock, "btnSecUp");
		tap(lock, "btnSecUp");
		assertEquals("02", text(lock, "txtSec"));
		type(lock, "edPwd", "4321");
		type(lock, "edPwdConfirm", "4321");
		// This touch starts the idle count before the lock screen is left.
		touch(lock);
		lock.onBackPressed();
		assertTrue(lock.isFinishing());

		Activity popup = driver.next(WAIT);
		assertEquals(ScreenLockPwdPopupActivity.class, popup.getClass());
		// A wrong password shows FMACT00002 and clears the field.
		type(popup, "txtPwd", "000000");
		tap(popup, "btnOk");
		assertEquals(message("FMACT00002"), dialogMessage());
		assertEquals("", text(popup, "txtPwd"));
		type(popup, "txtPwd", "4321");
		tap(popup, "btnOk");
		assertTrue(popup.isFinishing());
		// the service counts again: idle once more, locked once more
		assertEquals(ScreenLockPwdPopupActivity.class.getName(), driver.nextIntent(WAIT).getComponent().getClassName());
		// stopped and started again while bound, it counts once more
		ScreenLockService service = FSPGlobalApplication.getGlobalApplicationContext().getScreenLockService();
		service.stopScreenLock();
		service.closePasswordScreen();
		service.startScreenLock();
		assertEquals(ScreenLockPwdPopupActivity.class.getName(), driver.nextIntent(WAIT).getComponent().getClassName());
	}

	@Test
	public void screenLockSwitchedOffLocksNoMoreUntilSwitchedOnAgain() throws Exception {
		Activity list = settings();
		touch(list); // the lock is on by default: its service counts idle time from here
		Activity lock = driver.start(click(list, "screenLock"));
		tap(lock, "btnSecUp");
		type(lock, "edPwd", "4321");
		type(lock, "edPwdConfirm", "4321");
		// chkLock switches the lock off while the new time and password stay saved.
		tap(lock, "chkLock");
		lock.onBackPressed();
		assertTrue(lock.isFinishing());
		touch(list);
		assertNull(driver.nextIntent(7000)); // past the service's 5 s check: no lock

		lock = driver.start(click(list, "screenLock"));
		tap(lock, "chkLock");
		lock.onBackPressed();
		driver.idle();
		touch(list);
		// Once switched back on, the idle lock starts the popup again.
		assertEquals(ScreenLockPwdPopupActivity.class.getName(), driver.nextIntent(WAIT).getComponent().getClassName());
	}

	@Test
	public void lockScreenClosesOnRightPasswordAndBadInputIsRefused() throws Exception {
		approvedDevice();
		Activity intro = driver.launch();
		assertNotNull(driver.nextIntent(WAIT)); // the login page, left unopened
		Activity lock = driver.start(new Intent(intro, SettingLockActivity.class));
		lock.onBackPressed();
		// Leaving with nothing changed shows FMACT00011; one step down in minutes shows 59.
		assertEquals(message("FMACT00011"), dialogMessage());
		tap(lock, "btnMinDown");
		assertEquals("59", text(lock, "txtMin"));
		type(lock, "edPwd", "");
		lock.onBackPressed();
		assertEquals(message("FMACT00001"), dialogMessage());
		type(lock, "edPwd", "1234");
		type(lock, "edPwdConfirm", "9999");
		lock.onBackPressed();
		assertEquals(message("FMACT00002"), dialogMessage());
		assertFalse(lock.isFinishing());
		// Saves that fail leave the stored lock seconds at 0.
		assertEquals(0, UserConfig.getSharedInstance().getScreenLockSeconds());

		Activity screen = driver.start(new Intent(intro, ScreenLockActivity.class));
		tap(screen, "img_screenLockBg");
		Intent request = driver.nextIntent(WAIT);
		Activity popup = driver.start(request);
		assertEquals(ScreenLockPwdPopupActivity.class, popup.getClass());
		tap(popup, "btnOk");
		assertEquals(message("FMACT00001"), dialogMessage());
		// In this test 000000 opens the lock.
		type(popup, "txtPwd", "000000");
		tap(popup, "btnOk");
		assertTrue(popup.isFinishing());
		// Passing the popup's result back to ScreenLockActivity finishes it.
		driver.returnResult(screen, popup);
		assertTrue(screen.isFinishing());
	}
}
