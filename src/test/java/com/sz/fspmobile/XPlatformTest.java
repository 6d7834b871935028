/*
 * Tests how the app runs XPlatform screens under Robolectric. A menu whose URL holds %XPLATFORM%
 * loads a deployed Run.html runtime, then switches forms through javascript: URLs. The XPlatform
 * flavour starts straight into its main frame. The test plays the web engine's part by calling the
 * WebViewClient callbacks itself, and it plays the push service by sending a broadcast. The
 * inherited driver and server carry state through each test, so server data and the flavour's
 * config must be set before the app is started.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sz.fspmobile.activity.XPlatformActivity;
import com.sz.fspmobile.api.spec.FSPApiActivity;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.service.ScreenLockService;
import com.sz.fspmobile.util.AppHelper;
import com.sz.fspmobile.xplatform.DummyActivity;
import com.sz.fspmobile.xplatform.IntroActivity;
import com.sz.fspmobile.xplatform.WebMainFrameActivity;
import com.sz.fspmobile.xplatform.XPlatformAppConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J24 XPlatform screen of a menu, J25 the XPlatform flavour. */
public class XPlatformTest extends WebTest {

	/**
	 * The flag is static, so it outlives a test; clearing it first makes the later
	 * assertTrue(DummyActivity.ON_MESSAGE) show that this test's push set it.
	 */
	@Before
	public void newProcess() {
		DummyActivity.ON_MESSAGE = false; // a push kept by an earlier test's process
	}

	private String runHtml() {
		return "file://" + driver.app().getFilesDir() + "/XPLATFORM/FSPSVR/Run.html";
	}

	@Test
	public void xplatformMenuGoesToItsFormInTheRuntime() throws Exception {
		// Both menus point at the runtime, and the text after '?' is the form that the test later
		// expects in form.go('...').
		server.menu.getJSONArray("Menu").put(new JSONObject("{ID:'orders',NM:'Orders',URL:'%XPLATFORM%?frmOrder'}"))
				.put(new JSONObject("{ID:'stock',NM:'Stock',URL:'%XPLATFORM%?frmStock'}"));
		AppHelper.moveByMenuID(started(), "orders", false, false);
		// The menu move only queues an intent, so the test builds the activity from it; setup()
		// runs create, start and resume.
		ActivityController<XPlatformActivity> c = Robolectric.buildActivity(XPlatformActivity.class, driver.nextIntent(WAIT)).setup();
		WebView page = page(c.get(), 0);
		assertEquals(runHtml(), lastLoaded(page)); // deployed from the FileList (FileType X)
		// load() reads Run.html from disk and reports the page's start, title and finish; the
		// form.go call is checked only after that finish.
		assertTrue(load(page).contains("fn_fspmob_pushMsg"));
		assertEquals("javascript:application.mainframe.childframe.form.go('frmOrder');", lastLoaded(page));
		AppHelper.moveByMenuID(c.get(), "stock", false, false);
		// The second menu reaches the same activity through newIntent, so the same page view gets
		// the new form.
		c.newIntent(driver.nextIntent(WAIT));
		assertEquals("javascript:application.mainframe.childframe.form.go('frmStock');", lastLoaded(page));
		// The history's current entry is still Run.html, so only a javascript: URL was sent and
		// the runtime was not reloaded.
		assertEquals(runHtml(), page.copyBackForwardList().getCurrentItem().getUrl()); // still in the runtime
		assertEquals("Stock", text(c.get(), "txtMainTitle"));
	}

	/** The XPlatform flavour's settings fsp_myConfigName (read from the resources only) and fsp_startUrl (on this test's server), as its build sets them. */
	private void xplatformFlavour() throws Exception {
		// Swaps the private myAppConfig of the shared AppConfig for an XPlatformAppConfig by
		// reflection; it must come before approvedDevice and the intro start, which read the
		// config.
		Field f = AppConfig.class.getDeclaredField("myAppConfig");
		f.setAccessible(true);
		f.set(AppConfig.getSharedInstance(), new XPlatformAppConfig());
		String res = new String(Files.readAllBytes(Paths.get("src/xplatform/res/values/xplatform.xml")), "UTF-8");
		AppDriver.setting(AppConfig.KEY_START_URL, res.replaceAll("(?s).*\"fsp_startUrl\">http://[^/]*/([^<]*).*", server.rootUrl() + "$1"));
	}

	/** Starts the flavour from its launcher on an approved device; returns the main frame's controller. */
	private ActivityController<WebMainFrameActivity> flavourStarted() throws Exception {
		xplatformFlavour();
		approvedDevice();
		driver.start(new Intent(driver.app(), IntroActivity.class));
		Intent main = driver.nextIntent(WAIT); // no login, no menu
		assertEquals(WebMainFrameActivity.class.getName(), main.getComponent().getClassName());
		ActivityController<WebMainFrameActivity> c = Robolectric.buildActivity(WebMainFrameActivity.class, main).setup();
		driver.idle();
		return c;
	}

	@Test
	public void flavourOpensTheRuntimeWithItsLoadingBars() throws Exception {
		WebMainFrameActivity web = flavourStarted().get();
		// The flavour starts without asking for the full menu.
		assertFalse(server.requestLog.contains("POST /fsp/menuAll"));
		assertTrue(new File(web.getFilesDir(), "XPLATFORM/FSPSVR/Run.html").isFile()); // the files were deployed
		WebView page = page(web, 0);
		String url = runHtml() + "?frmMain";
		assertEquals(url, lastLoaded(page));
		WebViewClient client = shadowOf(page).getWebViewClient();
		// Only onPageStarted is fired here, so the loading screen can be checked while the load is
		// still going on.
		client.onPageStarted(page, url, null);
		View intro = view(web, "introBack");
		assertEquals(View.VISIBLE, intro.getVisibility());
		// waitFor polls until the lambda returns something other than null; the pressed state of
		// imgOk1 marks the first bar as full, and its progress is then expected to be 5.
		assertTrue(driver.waitFor(WAIT, () -> view(web, "imgOk1").isPressed() ? true : null)); // 1st bar full
		assertEquals(5, ((ProgressBar) view(web, "progressBar1")).getProgress());
		client.onPageFinished(page, url);
		assertEquals(View.GONE, intro.getVisibility());
		assertTrue(lastLoaded(page), lastLoaded(page).contains("fn_movePage('frmMain');"));
		// back: through the history, then the question whether to close
		shadowOf(page).pushEntryToHistory(url);
		// A second, different entry gives the page a step back, so the first back press goes
		// through the history.
		shadowOf(page).pushEntryToHistory(url + "x");
		web.onBackPressed();
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		web.onBackPressed();
		assertEquals(message("FMSVC00013"), dialogMessage());
		// remove (FSPApiActivity): clears the web cache and closes the app
		File cached = new File(web.getCacheDir(), "web/page.js");
		// A file in the web cache folder whose deletion, checked at the end, proves that remove()
		// emptied it.
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		assertClosesApp(() -> ((FSPApiActivity) web).remove());
		assertTrue(shadowOf(page).wasClearCacheCalled() && shadowOf(page).wasClearFormDataCalled());
		assertFalse(cached.exists());
	}

	/** A push as Google's service delivers it. */
	private void push(String id, String msg, String user) {
		// The receive action, with the app's package as category, carries the extras messageID,
		// msg and userNm; idle() lets the app's receiver run before the test goes on.
		driver.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(driver.app().getPackageName())
				.putExtra("messageID", id).putExtra("msg", msg).putExtra("userNm", user));
		driver.idle();
	}

	/** What Android reports as the top of the app's task. */
	private void top(ComponentName activity) {
		// The shadow ActivityManager reports this one task, so the app sees this component as the
		// one in front.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity;
		ActivityManager am = (ActivityManager) driver.app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	private Notification notification() {
		NotificationManager nm = (NotificationManager) driver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Gives the first notification posted, and waits up to WAIT for one to appear.
		return driver.waitFor(WAIT, () -> {
			List<Notification> all = shadowOf(nm).getAllNotifications();
			return all.isEmpty() ? null : all.get(0);
		});
	}

	@Test
	public void pushGoesToThePageOnTopElseWaitsBehindANotification() throws Exception {
		ActivityController<WebMainFrameActivity> c = flavourStarted();
		WebView page = page(c.get(), 0);
		// Reports the runtime as loaded without fetching it; the push is then expected as a
		// javascript call into this page.
		shadowOf(page).getWebViewClient().onPageFinished(page, runHtml());
		top(c.get().getComponentName());
		push("7", "it's ready", "Kim");
		String js = driver.waitFor(WAIT, () -> lastLoaded(page).contains("fn_fspmob_pushMsg") ? lastLoaded(page) : null);
		// The apostrophe of "it's ready" reaches the page escaped as \' (written \\' in Java).
		assertTrue(js, js.contains("fn_fspmob_pushMsg('0', {messageID:'7', message:'it\\'s ready', sendUseName:'Kim'});"));
		// the user is elsewhere: kept and notified
		c.pause().stop();
		// After pause and stop, a launcher on top makes the app see itself in the background, so
		// the message is kept and a notification is posted.
		top(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
		push("8", "second", "Lee");
		Notification n = notification();
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DummyActivity.class.getName(), tap.getComponent().getClassName());
		assertFalse(lastLoaded(page).contains("messageID:'8'"));
		// The tapped DummyActivity is already finishing once started.
		assertTrue(driver.start(tap).isFinishing()); // the notification only brings the app to the front
		c.restart().start().resume();
		// On resume the kept message 8 is handed to the page, and the notification is cleared.
		assertTrue(lastLoaded(page), lastLoaded(page).contains("{messageID:'8', message:'second', sendUseName:'Lee'}"));
		NotificationManager nm = (NotificationManager) driver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void pushWhileTheAppRunsWithNoScreenIsNotified() throws Exception {
		xplatformFlavour();
		approvedDevice();
		ComponentName lock = new ComponentName(driver.app(), ScreenLockService.class); // bound at start, as the driver does
		// Puts ScreenLockService's binder in place for bindService, so the intro's binding finds
		// it.
		shadowOf(driver.app()).setComponentNameAndServiceForBindService(lock, driver.service(lock.getClassName()).get().onBind(new Intent()));
		// the intro, not yet shown, has started the app and handed over to the main frame, not yet created
		Robolectric.buildActivity(IntroActivity.class).create();
		assertEquals(WebMainFrameActivity.class.getName(), driver.nextIntent(WAIT).getComponent().getClassName());
		push("9", "hello", "Kim");
		Notification n = notification();
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DummyActivity.class.getName(), tap.getComponent().getClassName());
		assertTrue(DummyActivity.ON_MESSAGE);
		assertEquals("hello", DummyActivity.MESSAGE);
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
		UserConfig.getSharedInstance().setUsePushVibration(false); // sound is off already
		push("10", "quiet", "Kim");
		// Polls the Notification from the first push. The test expects the app to update that same
		// object, so a ticker ending in "quiet" marks the new push, and its defaults must then be
		// 0 (no vibration, no sound).
		assertEquals(0, (int) driver.waitFor(WAIT, () -> n.tickerText.toString().endsWith("quiet") ? n.defaults : null));
	}
}
