package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.sz.fspmobile.activity.IntroActivity;
import com.sz.fspmobile.activity.LoginActivity;

import org.junit.Test;

public class StartUpTest extends AppTest {

	@Test
	public void approvedDeviceStartsAtLogin() {
		Activity intro = registerDevice("user1", "pass1");
		assertEquals(IntroActivity.class, intro.getClass());
		Activity login = driver.next(WAIT);
		assertEquals(LoginActivity.class, login.getClass());
	}
}
