/*
 * Tests the menu screens after the intro, mostly without login: startPage turns on UseNotLogin at
 * the stub, registers the device and starts the screen that follows. Menu buttons are found by
 * their menu ID as a view tag inside a named container; opened() checks just the next intent,
 * while driver.next starts the screen when the test goes on inside it. Settings seeded through
 * AppDriver.setting pick the start screen or turn on the menu bar and must be set before
 * startPage. A local CalendarProvider feeds the schedule test.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.sz.fspmobile.activity.LoginActivity;
import com.sz.fspmobile.activity.MenuIconAbsoluteActivity;
import com.sz.fspmobile.activity.MenuIconActivity;
import com.sz.fspmobile.activity.MenuListActivity;
import com.sz.fspmobile.activity.MenuNoticePopupActivity;
import com.sz.fspmobile.activity.PushMessageTabActivity;
import com.sz.fspmobile.activity.ScheduleListActivity;
import com.sz.fspmobile.activity.SettingListActivity;
import com.sz.fspmobile.activity.WebMainFrameActivity;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.db.PushMessageMgr;
import com.sz.fspmobile.util.AppHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** Menus (J6 to J9) and a level-3 menu opened while logged out. */
public class MenuTest extends AppTest {

	/** The start page after the intro, without login (UseNotLogin Y). */
	private Activity startPage() throws Exception {
		// Set before registerDevice, so the screen after the intro is the start page with no login
		// step.
		server.config.put("UseNotLogin", "Y");
		registerDevice("user1", "pass1");
		return driver.next(WAIT);
	}

	/**
	 * Searches the named container's subtree for the view tagged with the menu ID; null when no
	 * button has that tag.
	 */
	private View button(Activity a, String bar, String menuId) {
		return view(a, bar).findViewWithTag(menuId);
	}

	/**
	 * The drawable resource the background was inflated from, compared with IDs that drawableId
	 * looks up by name.
	 */
	private int drawableRes(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private int drawableId(String name) {
		return FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper().getDrawableId(name);
	}

	/**
	 * A down at fromX and an up at toX 50 ms later, both at y 10; 250 to 50 moves one page forward
	 * and 50 to 250 back, as the grid test asserts.
	 */
	private void swipe(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 10, 0));
	}

	/**
	 * Consumes the next started intent, so successive calls check successive screens.
	 */
	private Intent opened(Class<?> cls) {
		Intent i = driver.nextIntent(WAIT);
		assertNotNull("nothing opened", i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void menuGridPagesSwipesAndOpensAMenu() throws Exception {
		Activity menu = startPage();
		assertEquals(MenuIconActivity.class, menu.getClass());
		assertEquals("FSP Demo", text(menu, "txtMainTitle"));
		assertEquals(new SimpleDateFormat("MM.dd").format(new Date()), text(menu, "topMonthDate"));
		// The day name is formatted in US English whatever the default locale; the month and day
		// use the default one.
		assertEquals(new SimpleDateFormat("EEE", Locale.US).format(new Date()), text(menu, "topDay"));
		// 5 menus on a 1 x 3 grid (320 x 470 screen): 2 pages, the first marked.
		ViewFlipper flipper = (ViewFlipper) view(menu, "menuFlipper");
		assertEquals(2, flipper.getChildCount());
		ViewGroup dots = (ViewGroup) view(menu, "pagingLayout");
		// pageOn is VISIBLE only in the dot of the page on screen; after the forward swipe the two
		// marks trade places.
		assertEquals(View.VISIBLE, pageOn(dots, 0));
		assertEquals(View.INVISIBLE, pageOn(dots, 1));
		assertTrue(button(menu, "menuFlipper", "notice").getBackground() instanceof StateListDrawable);

		swipe(flipper, 250, 50);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(View.INVISIBLE, pageOn(dots, 0));
		assertEquals(View.VISIBLE, pageOn(dots, 1));
		swipe(flipper, 50, 250);
		assertEquals(0, flipper.getDisplayedChild());

		button(menu, "menuFlipper", "notice").performClick();
		Intent web = opened(WebMainFrameActivity.class);
		assertEquals("notice", web.getStringExtra("MenuID"));
		assertEquals("pages/notice.html", web.getStringExtra("MenuUrl"));

		// Back on the start page does not leave at once: it shows the FMSVC00013 dialog.
		menu.onBackPressed();
		assertEquals(message("FMSVC00013"), dialogMessage());
	}

	@Test
	public void menuIdsAndUrlsGoWhereAppHelperSays() throws Exception {
		Activity menu = startPage();
		// Each opened() takes one intent, so the moves must be checked in the order they are made.
		button(menu, "menuFlipper", "work").performClick();
		assertEquals("work", opened(MenuListActivity.class).getStringExtra("UpMenuID"));
		button(menu, "menuFlipper", "setting").performClick();
		opened(SettingListActivity.class);
		// level 3 while logged out: the login screen, which then opens that menu (see below)
		button(menu, "menuFlipper", "mypage").performClick();
		Intent login = opened(LoginActivity.class);
		assertEquals("mypage", login.getStringExtra("MenuID"));
		assertFalse(login.getBooleanExtra("isMenuBar", true));
		// %MENU%?docs opens the docs list, %CLOSE% shows the FMSVC00013 dialog, and %LOGIN% opens
		// the login screen with isMain Y and finishes the menu.
		AppHelper.moveByMenuID(menu, "%MENU%?docs", false, false);
		assertEquals("docs", opened(MenuListActivity.class).getStringExtra("UpMenuID"));
		AppHelper.moveByMenuID(menu, "%CLOSE%", false, false);
		assertEquals(message("FMSVC00013"), dialogMessage());
		AppHelper.moveByMenuID(menu, "%LOGIN%", false, false);
		assertEquals("Y", opened(LoginActivity.class).getStringExtra("isMain"));
		assertTrue(menu.isFinishing());
	}

	@Test
	public void menuListShowsGroupsAppliesAttrsAndOpensRows() throws Exception {
		Activity menu = startPage();
		button(menu, "menuFlipper", "work").performClick();
		Activity work = driver.next(WAIT);
		assertEquals("Work", text(work, "txtMainTitle"));
		assertEquals(View.VISIBLE, view(work, "btnBack").getVisibility());
		assertEquals(View.GONE, view(work, "menuBar").getVisibility());
		ListView list = (ListView) view(work, "menuList");
		// getCount gives the adapter's 4 rows while describe walks the row views and finds 7
		// texts, since a group row holds its children; the replaceAll calls strip each "TextView
		// id: " prefix and each "ImageView id, " entry with its separator, leaving only the texts.
		assertEquals(4, list.getCount());
		assertEquals("[Board, Bulletin board, Local page, Page from the deployed files, Documents, Manual, User manual]",
				AppDriver.describe(list).toString().replaceAll("TextView \\w+: ", "").replaceAll("ImageView \\w+, ", ""));
		// a group with children is a header; a row without an icon file shows menu_def_icon_sub
		assertEquals(drawableId("menu_def_icon_sub"), drawableRes(list.getChildAt(3).findViewWithTag("manual")));
		// Row 2 is Documents, whose list then shows its own menu bar.
		shadowOf(list).performItemClick(2);
		Activity docs = driver.next(WAIT);
		assertEquals("Documents", text(docs, "txtMainTitle"));
		assertEquals(View.VISIBLE, view(docs, "menuBar").getVisibility()); // ATTRS menubar=y
		shadowOf((ListView) view(docs, "menuList")).performItemClick(0);
		assertEquals("manual", opened(WebMainFrameActivity.class).getStringExtra("MenuID"));
		tap(docs, "btnBack");
		assertTrue(docs.isFinishing());
	}

	@Test
	public void titleBarAndMenuBar() throws Exception {
		server.config.put("UseNotLogin", "Y");
		AppDriver.setting("fsp_useMenubar", "true");
		for (String id : new String[] {"about", "board"}) { // 6 items: wider than the screen
			server.menu.getJSONArray("MenuBar").put(new JSONObject("{ID:'" + id + "',NM:'" + id + "',LVL:'1',URL:'pages/" + id + ".html'}"));
		}
		registerDevice("user1", "pass1");
		// Inserted after registration but before the start page is created, so its push count
		// reads 1.
		PushMessageMgr.getSharedInstance().insertByNotification("M100");
		Activity menu = driver.next(WAIT);
		assertEquals("1", text(menu, "txtPushCount"));
		tap(menu, "btnPush");
		opened(PushMessageTabActivity.class);
		assertEquals(View.VISIBLE, view(menu, "menuBar").getVisibility());
		assertEquals(drawableId("menu_def_icon"), drawableRes(button(menu, "menuBar", "myinfo")));
		// the arrow at the right edge is drawn last, over the buttons
		View bar = view(menu, "menuBar");
		// The shadow bitmap describes what was drawn into it; the text after its last newline is
		// the final drawing and must name menubar_next.
		Bitmap shot = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(shot));
		String drawn = shadowOf(shot).getDescription();
		assertTrue(drawn, drawn.substring(drawn.lastIndexOf('\n')).contains("drawable/menubar_next"));
		button(menu, "menuBar", "push").performClick();
		opened(PushMessageTabActivity.class);
		// a menu-bar item without URL lists its own children, which open as menu-bar items
		button(menu, "menuBar", "more").performClick();
		Activity more = driver.next(WAIT);
		assertEquals("More", text(more, "txtMainTitle"));
		ListView list = (ListView) view(more, "menuList");
		// More lists two children; row 0 opens pages/about.html as a web page.
		assertEquals(2, list.getCount());
		shadowOf(list).performItemClick(0);
		assertEquals("pages/about.html", opened(WebMainFrameActivity.class).getStringExtra("MenuUrl"));
	}

	@Test
	public void levelThreeMenuBarItemOpensAfterLogin() throws Exception {
		AppDriver.setting("fsp_useMenubar", "true");
		Activity menu = startPage();
		button(menu, "menuBar", "myinfo").performClick();
		Activity login = driver.next(WAIT);
		assertEquals(LoginActivity.class, login.getClass());
		type(login, "edUserId", "user1");
		type(login, "edPwd", "pass1");
		tap(login, "btnLogin");
		Intent web = opened(WebMainFrameActivity.class);
		assertEquals("myinfo", web.getStringExtra("MenuID"));
		assertEquals("pages/mypage.html", web.getStringExtra("MenuUrl"));
	}

	@Test
	public void absoluteMenuPlacesButtonsAtTheDefaultPoints() throws Exception {
		// Seeded before startPage so the screen after the intro is the absolute menu.
		AppDriver.setting("fsp_startMenuUrl", MenuIconAbsoluteActivity.class.getName());
		Activity menu = startPage();
		assertEquals(MenuIconAbsoluteActivity.class, menu.getClass());
		ViewGroup layout = (ViewGroup) view(menu, "menuAbsoluteLayout");
		// One child per menu; setting sits at the default point 110,280.
		assertEquals(5, layout.getChildCount());
		assertPoint(layout.findViewWithTag("setting"), 110, 280);
		layout.findViewWithTag("notice").performClick();
		opened(WebMainFrameActivity.class);
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void absoluteMenuTakesThePointsOfItsScreenSize() throws Exception {
		AppDriver.setting("fsp_startMenuUrl", MenuIconAbsoluteActivity.class.getName());
		Activity menu = startPage();
		View setting = view(menu, "menuAbsoluteLayout").findViewWithTag("setting");
		// With the 480 x 800 dp qualifier the same button moves to 180,440 and has a minimum width
		// of 120.
		assertPoint(setting, 180, 440);
		assertEquals(120, setting.getMinimumWidth());
	}

	private void assertPoint(View v, int x, int y) {
		// Compares x and y as one string, so a failure shows both coordinates.
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) v.getLayoutParams();
		assertEquals(x + "," + y, p.x + "," + p.y);
	}

	@Test
	public void noticePopupShowsTheBannerAndSlidesAway() throws Exception {
		// A BannerURL makes the notice popup follow the start page; its web view loads that path
		// under the server's root URL.
		server.config.put("BannerURL", "pages/notice.html");
		startPage();
		Activity popup = driver.next(WAIT);
		assertEquals(MenuNoticePopupActivity.class, popup.getClass());
		WebView web = (WebView) view(popup, "noticeWebView");
		assertEquals(server.rootUrl() + "pages/notice.html", shadowOf(web).getLastLoadedUrl());
		// Closing starts the slide first and the popup finishes later, so waitFor polls until
		// isFinishing; on timeout it gives null and the assertion fails.
		tap(popup, "noticeClose");
		// slides down (menu_anim_down) first, then finishes
		assertNotNull(view(popup, "noticeWin").getAnimation());
		assertFalse(popup.isFinishing());
		assertEquals(Boolean.TRUE, driver.waitFor(WAIT, () -> popup.isFinishing() ? true : null));
	}

	/** Stands in for the platform's calendar provider: its events with the calendar's visible flag. */
	public static class CalendarProvider extends ContentProvider {
		/**
		 * An in-memory database, made by create(null) in onCreate, that lives only as long as this
		 * provider.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("create table events (_id integer primary key, calendar_id integer, dtstart integer, title text, visible integer)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// Ignores the URI and hands the caller's selection and arguments straight to SQLite,
			// so whatever filter the app passes runs on this one table.
			return db.query("events", columns, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Returns the URI with the new row ID appended, as a provider insert does.
			return ContentUris.withAppendedId(uri, db.insert("events", null, values));
		}

		@Override
		public String getType(Uri uri) { return null; }

		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Adds an event days from now at hour:30, keeping the current seconds; visible 1 goes to
	 * calendar 1, anything else to calendar 2. For example days 3 and hour 9 give three days ahead
	 * at 09:30, and the start time is returned to build the expected text.
	 */
	private long event(CalendarProvider calendar, int days, int hour, String title, int visible) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 30);
		ContentValues v = new ContentValues();
		v.put("calendar_id", visible == 1 ? 1 : 2);
		v.put("dtstart", c.getTimeInMillis());
		v.put("title", title);
		v.put("visible", visible);
		calendar.insert(CalendarContract.Events.CONTENT_URI, v);
		return c.getTimeInMillis();
	}

	@Test
	public void scheduleListShowsTheNextSevenDaysAndOpensTheCalendar() throws Exception {
		// Registered under the calendar authority, so the app's queries on CalendarContract URIs
		// reach this provider.
		CalendarProvider calendar = Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		event(calendar, 0, 10, "Team meeting", 1);
		long review = event(calendar, 3, 9, "Review", 1);
		event(calendar, 2, 9, "Hidden calendar", 0);
		event(calendar, 8, 9, "Next week", 1);
		AppDriver.setting("fsp_startMenuUrl", ScheduleListActivity.class.getName());
		Activity schedule = startPage();
		assertEquals(ScheduleListActivity.class, schedule.getClass());
		ListView list = (ListView) view(schedule, "topList");
		// Of the four events only two show: today's, as its time alone (10:30), and the one three
		// days ahead, as full date and time; the hidden one and the one eight days ahead are left
		// out.
		assertEquals("[TextView txtSchTime: 10:30, TextView txtSchText: Team meeting, TextView txtSchTime: "
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(review)) + ", TextView txtSchText: Review]",
				AppDriver.describe(list).toString());
		// Tapping row 1 opens the calendar's time view through an ACTION_VIEW intent, checked
		// without starting it.
		shadowOf(list).performItemClick(1);
		Intent open = driver.nextIntent(WAIT);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("content://com.android.calendar/time/", open.getDataString());
	}

	private int pageOn(ViewGroup dots, int page) {
		// Each dot holds a pageOn view; its visibility marks the page on screen.
		int id = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper().getItemId("pageOn");
		return dots.getChildAt(page).findViewById(id).getVisibility();
	}
}
