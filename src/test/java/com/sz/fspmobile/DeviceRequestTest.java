/*
 * Drives device registration end to end against the stub server: each test launches the app with
 * AppDriver, fills the request form by resource name and follows the screens the app starts.
 * Outcomes are checked on screen (dialog messages, the status text, the confirm button) and in two
 * stores: what the app keeps in UserConfig and what the server recorded.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sz.fspmobile.activity.DeviceRequestActivity;
import com.sz.fspmobile.activity.DeviceRequestStatusActivity;
import com.sz.fspmobile.activity.IntroActivity;
import com.sz.fspmobile.activity.IntroSimpleActivity;
import com.sz.fspmobile.activity.LoginActivity;
import com.sz.fspmobile.config.UserConfig;

import java.io.File;

import org.junit.Test;

/** J3 device request, J4 device request status. */
public class DeviceRequestTest extends AppTest {

	@Test
	public void approvedRequestStoresTheDeviceAndReturnsToTheIntro() {
		Activity next = registerDevice("user1", "pass1");
		assertEquals(IntroActivity.class, next.getClass());
		UserConfig user = UserConfig.getSharedInstance();
		// The stored request number must be the last one the server issued for user1, and the
		// stored device ID the one the server kept for that request, so device and server agree.
		assertEquals(server.lastReqNo("user1"), user.getDeviceRequestNo());
		assertEquals(server.deviceRequests.get(user.getDeviceRequestNo()).deviceId, user.getDeviceID());
		assertEquals("user1", user.getUserId());
		// the push token came first and went with the request
		assertTrue(user.getC2dmID().length() > 0);
		assertEquals(user.getC2dmID(), server.deviceRequests.get(user.getDeviceRequestNo()).token());
		// the bundled files of xml localfile are unpacked
		assertTrue(new File(driver.app().getFilesDir(), "FSPmobile/FSPSVR/www/local.html").exists());
	}

	@Test
	public void emptyIdOrPasswordIsRefused() {
		driver.launch();
		Activity request = driver.next(WAIT);
		// With both fields empty the tap gives FMACT00003; with only the ID typed the next tap
		// gives FMACT00001, and the last assertion shows neither refusal reached the server.
		tap(request, "btnReq");
		assertEquals(message("FMACT00003"), dialogMessage());
		type(request, "edUserID", "user1");
		tap(request, "btnReq");
		assertEquals(message("FMACT00001"), dialogMessage());
		assertTrue(server.deviceRequests.isEmpty());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		driver.launch();
		Activity request = driver.next(WAIT);
		type(request, "edUserID", "user1");
		type(request, "edPwd", "wrong");
		tap(request, "btnReq");
		// Only the presence of some message is checked here, not a message code, and the device ID
		// stays the empty string.
		assertFalse(dialogMessage().isEmpty());
		assertEquals("", UserConfig.getSharedInstance().getDeviceID());
	}

	@Test
	public void pendingRequestWaitsForTheApproval() {
		Activity status = registerDevice("user2", "pass2");
		assertEquals(DeviceRequestStatusActivity.class, status.getClass());
		tap(status, "btnReqConfirm");
		// The probe answers null while txtResult is empty, so waitFor keeps running the looper
		// until the answer arrives or WAIT (10 s) passes.
		driver.waitFor(WAIT, () -> text(status, "txtResult").isEmpty() ? null : true);
		assertEquals(message("FMSVC00023"), text(status, "txtResult"));

		// After the approval the same button leads to the intro and then to the login screen, the
		// next two activities started.
		server.approve(server.lastReqNo("user2"));
		tap(status, "btnReqConfirm");
		assertEquals(IntroActivity.class, driver.next(WAIT).getClass());
		assertEquals(LoginActivity.class, driver.next(WAIT).getClass());
	}

	@Test
	public void rejectedRequestDisablesTheButtonAndTheNextStartIsRefused() {
		Activity status = registerDevice("user2", "pass2");
		server.reject(server.lastReqNo("user2"), "not allowed");
		tap(status, "btnReqConfirm");
		driver.waitFor(WAIT, () -> text(status, "txtResult").isEmpty() ? null : true);
		assertEquals(message("FMSVC00021"), text(status, "txtResult"));
		assertFalse(view(status, "btnReqConfirm").isEnabled());
		assertEquals("", UserConfig.getSharedInstance().getDeviceID());

		// A fresh launch after the rejection shows the same refusal as a dialog, so it holds
		// across starts.
		driver.launch();
		assertEquals(message("FMSVC00021"), dialogMessage());
	}

	@Test
	public void simpleIntroRegistersWithoutCredentials() {
		// Seeded into AppConfig's value cache before the start, so IntroSimpleActivity reads it;
		// the login screen is checked only by its intent, not started.
		AppDriver.setting("fsp_deviceAuthType", "A");
		driver.start(new android.content.Intent(driver.app(), IntroSimpleActivity.class));
		assertEquals(LoginActivity.class.getName(), driver.nextIntent(WAIT).getComponent().getClassName());
		assertEquals("A", UserConfig.getSharedInstance().getDeviceStatus());
	}
}
