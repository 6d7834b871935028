package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sz.fspmobile.activity.DeviceRequestActivity;
import com.sz.fspmobile.activity.IntroActivity;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.stub.StubServer;

import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

/** Base of the tests that run the app against the replacement server in stubs/. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

	protected static final long WAIT = 10000;

	protected AppDriver driver = new AppDriver();
	protected StubServer server;
	private Set<Thread> threadsBefore;

	@Before
	public void startServer() {
		threadsBefore = Thread.getAllStackTraces().keySet();
		server = StubServer.start();
		server.reset();
		if (System.getProperty("stub.port") != null) {
			// A server on another port than the one the app's strings name (parallel test runs).
			String root = server.rootUrl() + "fsp/";
			AppDriver.setting("fsp_startUrl", root + "start");
			AppDriver.setting("fsp_deviceReqUrl", root + "deviceRequest");
			AppDriver.setting("fsp_deviceReqStatusUrl", root + "deviceRequestStatus");
		}
	}

	/**
	 * Lets the app's threads and AsyncTasks of this test end and runs what they posted, so that
	 * none of them reaches the next test's application and singletons.
	 */
	@After
	public void endBackgroundWork() {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		driver.waitFor(WAIT, () -> tasks.getActiveCount() == 0 && !appThreadAlive() ? Boolean.TRUE : null);
		driver.idle();
	}

	/** A plain thread (new Thread) that the app started in this test and that still runs. */
	private boolean appThreadAlive() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Thread-") && !threadsBefore.contains(t)) return true;
		}
		return false;
	}

	protected View view(Activity activity, String name) {
		int id = FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper().getItemId(name);
		return activity.findViewById(id);
	}

	protected void type(Activity activity, String name, String text) {
		((EditText) view(activity, name)).setText(text);
	}

	protected void tap(Activity activity, String name) {
		view(activity, name).performClick();
	}

	protected String text(Activity activity, String name) {
		return ((TextView) view(activity, name)).getText().toString();
	}

	/** The message of the next dialog the app shows. */
	protected String dialogMessage() {
		Dialog d = driver.dialog(WAIT);
		assertNotNull("no dialog shown", d);
		TextView message = (TextView) d.findViewById(android.R.id.message);
		return message == null ? "" : message.getText().toString();
	}

	protected String message(String code) {
		return com.sz.fspmobile.log.Logger.getLogger().getMessage(code);
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the dialog shown last. */
	protected void press(int which) {
		((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(which).performClick();
		driver.idle();
	}

	/** Runs the action and checks that it closes the app (forceClose ends in System.exit). */
	@SuppressWarnings("removal")
	protected void assertClosesApp(Runnable action) {
		class Exit extends SecurityException {}
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {}

			@Override
			public void checkExit(int status) {
				throw new Exit();
			}
		});
		try {
			action.run();
			org.junit.Assert.fail("the app did not close");
		} catch (Exit expected) {
			// The process is gone; a new one starts, so that Robolectric can end this test's app.
			AppDriver.resetStatics();
			driver.app().onCreate();
		} finally {
			System.setSecurityManager(previous);
		}
	}

	/** A device approved at an earlier start, as the app stores it. */
	protected void approvedDevice() {
		UserConfig user = UserConfig.getSharedInstance();
		user.setDeviceRequestNo("REQ0001");
		user.setDeviceID("DEV0001");
		user.setDeviceStatus("A");
	}

	/** Logs in on the login screen and returns the intent of the screen that follows. */
	protected Intent login(Activity login, String userId, String password) {
		type(login, "edUserId", userId);
		type(login, "edPwd", password);
		tap(login, "btnLogin");
		return driver.nextIntent(WAIT);
	}

	/** Launches the app on a fresh install and registers the device as the user would. */
	protected Activity registerDevice(String userId, String password) {
		Activity intro = driver.launch();
		assertEquals(IntroActivity.class, intro.getClass());
		Activity request = driver.next(WAIT);
		assertEquals(DeviceRequestActivity.class, request.getClass());
		type(request, "edUserID", userId);
		type(request, "edPwd", password);
		tap(request, "btnReq");
		return driver.next(WAIT);
	}
}
