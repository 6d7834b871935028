/*
 * Tests the app's start: the version check against the server's SvrVer, the server list, the
 * offline start from a cached configuration, the device-admin request, and a start cut short. Each
 * test first sets values in the stub server's config or in the app's settings, then approves or
 * registers a device and launches through the driver. It then checks the next screen or started
 * intent, the dialog text, or the stub's request log. Tests that stop the server start it again in
 * a finally block so that later tests find it running.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.sz.fspmobile.activity.IntroActivity;
import com.sz.fspmobile.activity.LoginActivity;
import com.sz.fspmobile.activity.MenuIconActivity;
import com.sz.fspmobile.activity.ServerListActivity;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.receiver.DevicePolicyReceiver;
import com.sz.fspmobile.service.ScreenLockService;
import com.sz.fspmobile.stub.StubServer;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J1 start, version check, J2 server list, J23 offline start, J17 device-admin activation. */
public class StartUpTest extends AppTest {

	@Test
	public void approvedDeviceStartsAtLogin() {
		// registerDevice runs the registration and hands back the intro screen, which then moves
		// on to the login screen.
		Activity intro = registerDevice("user1", "pass1");
		assertEquals(IntroActivity.class, intro.getClass());
		Activity login = driver.next(WAIT);
		assertEquals(LoginActivity.class, login.getClass());
	}

	@Test
	public void withoutLoginTheWholeMenuOpensTheStartPage() throws Exception {
		// With UseNotLogin set to Y the start skips the login. The request log shows that the
		// whole menu is fetched and that no login call is made.
		server.config.put("UseNotLogin", "Y");
		approvedDevice();
		driver.launch();
		// The start screen is checked by the component of the intent the intro starts, not by
		// running it.
		Intent start = driver.nextIntent(WAIT);
		assertEquals(MenuIconActivity.class.getName(), start.getComponent().getClassName());
		assertTrue(server.requestLog.contains("POST /fsp/menuAll"));
		assertFalse(server.requestLog.contains("POST /fsp/login"));
	}

	@Test
	public void introClosedBeforeTheStartEndsStopsChecking() throws Exception {
		approvedDevice();
		// The shadow's bindService is given the service's own binder, so the bind the intro makes
		// at start succeeds.
		ComponentName lock = new ComponentName(driver.app(), ScreenLockService.class); // bound at start, as the driver does
		shadowOf(driver.app()).setComponentNameAndServiceForBindService(lock, driver.service(lock.getClassName()).get().onBind(new Intent()));
		// A one-element array lets the lambda record any exception thrown on another thread, such
		// as the start's background work.
		Throwable[] failure = {null};
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failure[0] = e);
		// Port 0 picks a free port; nothing reads from this socket, so the start's request hangs
		// instead of failing while the intro is torn down.
		try (ServerSocket silent = new ServerSocket(0)) { // a server that does not answer: the start goes on
			AppDriver.setting("fsp_startUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/fsp/start");
			Robolectric.buildActivity(IntroActivity.class).setup().pause().stop().destroy(); // e.g. back pressed
			// waitFor, as used here, waits until the supplier gives a non-null value. A null
			// result after one second means no thread threw once the intro was destroyed.
			assertNull(driver.waitFor(1000, () -> failure[0]));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		FSPGlobalApplication app = (FSPGlobalApplication) driver.app();
		// Closing the socket ends the hanging request. Waiting for the app's error message lets
		// the background start finish before the next test runs.
		driver.waitFor(WAIT, () -> app.getAppErrorMessage()); // the start ends, with the server gone, before the next test
	}

	@Test
	public void serverDownShowsTheStartError() {
		approvedDevice();
		// Stopped before the launch, so the start's first request fails and the start-error dialog
		// appears.
		server.stop();
		try {
			driver.launch();
			assertTrue(dialogMessage().startsWith("Could not connect to the server"));
			// The negative button of the start-error dialog closes the app.
			assertClosesApp(() -> press(DialogInterface.BUTTON_NEGATIVE));
		} finally {
			StubServer.start();
		}
	}

	@Test
	public void offlineStartUsesTheCachedConfiguration() throws Exception {
		AppDriver.setting("fsp_useOffline", "true");
		approvedDevice();
		driver.launch();
		// The first start must get past the intro while the server is up, so that a configuration
		// exists before the server stops.
		driver.nextIntent(WAIT);
		server.stop();
		try {
			// a new process: the application ends and starts again, from the cached configuration
			driver.app().onTerminate();
			AppDriver.resetStatics();
			driver.app().onCreate();
			AppDriver.setting("fsp_useOffline", "true");
			driver.launch();
			Intent start = driver.nextIntent(WAIT);
			// The server is down, so the second start can only reach the login screen from the
			// cached configuration.
			assertEquals(LoginActivity.class.getName(), start.getComponent().getClassName());
		} finally {
			StubServer.start();
		}
	}

	@Test
	public void higherMajorOrMinorForcesTheUpdate() throws Exception {
		// SvrVer 1.1.0 has a higher minor version than the installed app. Together with
		// AppDeployURL, this makes the start show the forced-update message.
		server.config.put("SvrVer", "1.1.0");
		server.config.put("AppDeployURL", "http://127.0.0.1/app.apk");
		approvedDevice();
		driver.launch();
		assertEquals(message("FMSVC00025"), dialogMessage());
		assertClosesApp(() -> press(DialogInterface.BUTTON_POSITIVE));
		// The positive button has already started the ACTION_VIEW for the deploy URL, so
		// nextIntent is called without waiting.
		Intent update = driver.nextIntent(0);
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		assertEquals("http://127.0.0.1/app.apk", update.getDataString());
	}

	@Test
	public void higherRevisionOffersTheUpdateAndCancelGoesOn() throws Exception {
		// SvrVer 1.0.3 differs only in its revision, so the update is offered. The negative button
		// skips it and the start goes on to the login screen.
		server.config.put("SvrVer", "1.0.3");
		approvedDevice();
		driver.launch();
		assertEquals(message("FMSVC00026"), dialogMessage());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(LoginActivity.class.getName(), driver.nextIntent(WAIT).getComponent().getClassName());
	}

	@Test
	public void lowerMajorWithHigherRevisionIsNoUpdate() throws Exception {
		// The major version 0 is lower, so the higher revision 5 does not count. There is no
		// update dialog, and dialog(0) checks at once without waiting.
		server.config.put("SvrVer", "0.9.5");
		approvedDevice();
		driver.launch();
		assertEquals(LoginActivity.class.getName(), driver.nextIntent(WAIT).getComponent().getClassName());
		assertNull(driver.dialog(0));
	}

	@Test
	public void pickingAServerFetchesItsConfiguration() throws Exception {
		// A second server entry with the same stub root URL. Together with the existing one it
		// gives the two rows in the list.
		server.servers.put(new JSONObject().put("AppName", "Second").put("RootUrl", server.rootUrl())
				.put("SvrID", "SVR2").put("ServerID", "SECOND"));
		approvedDevice();
		Activity intro = driver.launch();
		Activity list = driver.next(WAIT);
		assertEquals(ServerListActivity.class, list.getClass());
		ListView rows = (ListView) view(list, "serverList");
		assertEquals(2, rows.getAdapter().getCount());
		// Row 1 is the added server, SECOND.
		shadowOf(rows).performItemClick(1);
		// Hands the list screen's result back to the intro, which then fetches that server's
		// configuration and moves on to the login screen.
		driver.returnResult(intro, list);
		assertEquals(LoginActivity.class.getName(), driver.nextIntent(WAIT).getComponent().getClassName());
		assertEquals("SECOND", FSPGlobalApplication.getGlobalApplicationContext().getServerConfig().getServerID());
	}

	@Test
	public void deviceAdministrationIsAskedForAtTheStart() {
		// With fsp_deviceAdmin set, the start first asks for device administration through
		// ACTION_ADD_DEVICE_ADMIN.
		AppDriver.setting("fsp_deviceAdmin", "true");
		approvedDevice();
		Activity intro = driver.launch();
		Intent ask = driver.nextIntent(WAIT);
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());

		// Cancelling the admin request makes the intro show the FMACT00020 message instead of
		// going on.
		shadowOf(intro).receiveResult(ask, Activity.RESULT_CANCELED, null);
		driver.idle();
		assertEquals(message("FMACT00020"), dialogMessage());

		DevicePolicyManager dpm = (DevicePolicyManager) driver.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
		// The receiver is made an active admin before the positive button is pressed, so the retry
		// finds admin rights and the start reaches the login screen.
		shadowOf(dpm).setActiveAdmin(new ComponentName(driver.app(), DevicePolicyReceiver.class));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(LoginActivity.class.getName(), driver.nextIntent(WAIT).getComponent().getClassName());
	}
}
