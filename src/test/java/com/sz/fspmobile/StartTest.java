/*
 * Checks a fresh install under the app's test runner. The driver launches the app, which must run
 * as FSPGlobalApplication and open IntroActivity, and within five seconds the next screen must be
 * DeviceRequestActivity.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sz.fspmobile.activity.DeviceRequestActivity;
import com.sz.fspmobile.activity.IntroActivity;
import com.sz.fspmobile.app.FSPGlobalApplication;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class StartTest {

	@Test
	public void freshInstallGoesFromIntroToDeviceRequest() {
		AppDriver driver = new AppDriver();
		Activity intro = driver.launch();
		assertTrue(driver.app() instanceof FSPGlobalApplication);
		assertEquals(IntroActivity.class, intro.getClass());

		Activity next = driver.next(5000);
		assertEquals(DeviceRequestActivity.class, next.getClass());
	}
}
