/*
 * Tests login against the stub server, starting most cases from loginScreen, which stores an
 * approved device so that the launch passes the intro and lands on the login screen. login()
 * returns only the next intent, so the start page is checked by class name without being started.
 * Later logins in the same test start a new LoginActivity directly, and count() reads the server's
 * request log to tell how often a file was fetched.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.sz.fspmobile.activity.LoginActivity;
import com.sz.fspmobile.activity.MenuIconActivity;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.UserConfig;

import java.io.File;

import org.junit.Test;

/** J5 login and the user's menu, J22 menu icons and deployable files. */
public class LoginTest extends AppTest {

	private Activity loginScreen() {
		// Must run before launch, so that the launch already finds an approved device.
		approvedDevice();
		driver.launch();
		Activity login = driver.next(WAIT);
		assertEquals(LoginActivity.class, login.getClass());
		return login;
	}

	private void assertStartPage(Intent next) {
		assertEquals(MenuIconActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void loginLoadsTheMenuIconsAndFilesThenTheStartPage() {
		assertStartPage(login(loginScreen(), "user2", "pass2"));
		assertTrue(UserConfig.getSharedInstance().hasLogin());
		// Request log entries are method and path, for example POST /fsp/menuAuth.
		assertTrue(server.requestLog.contains("POST /fsp/menuAuth"));
		// the user's menu only
		assertEquals(null, FSPGlobalApplication.getGlobalApplicationContext().getMenuConfig().getMenuItem("mypage"));
		File root = driver.app().getFilesDir();
		assertTrue(new File(root, "menu/icons/notice_n").exists());
		assertTrue(new File(root, "FSPmobile/FSPSVR/www/index.html").exists());
		// a folder with a dot in its name, the zip holding no folder entries
		assertTrue(new File(root, "FSPmobile/FSPSVR/www/js.v1/app.js").exists());
	}

	@Test
	public void deployedFilesAreFetchedOnlyWhenNewer() {
		login(loginScreen(), "user1", "pass1");
		int fetched = count("GET /files/www.zip");
		assertEquals(1, fetched);

		Activity again = driver.start(new Intent(driver.app(), LoginActivity.class));
		login(again, "user1", "pass1");
		assertEquals(1, count("GET /files/www.zip"));
	}

	@Test
	public void aDownloadThatBreaksOffKeepsTheInstalledFiles() throws Exception {
		// With HttpReadTimeout at 2 and stallFiles set, the second download starts but does not
		// complete; resetting the stored modified time to 0 forces that fetch, the count of 2
		// shows it ran, and index.html must still exist afterwards.
		server.config.put("HttpReadTimeout", "2");
		login(loginScreen(), "user1", "pass1");
		File page = new File(driver.app().getFilesDir(), "FSPmobile/FSPSVR/www/index.html");
		assertTrue(page.exists());

		server.stallFiles = true;
		String svrId = FSPGlobalApplication.getGlobalApplicationContext().getServerConfig().getServerID();
		UserConfig.getSharedInstance().setModifiedTime(svrId, "files/www.zip", 0);
		login(driver.start(new Intent(driver.app(), LoginActivity.class)), "user1", "pass1");
		assertEquals(2, count("GET /files/www.zip"));
		assertTrue(page.exists());
	}

	private int count(String request) {
		int n = 0;
		// Counts exact matches only; 0 when the request was never made.
		for (String r : server.requestLog) if (r.equals(request)) n++;
		return n;
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		Activity login = loginScreen();
		type(login, "edUserId", "user1");
		type(login, "edPwd", "nope");
		tap(login, "btnLogin");
		assertFalse(dialogMessage().isEmpty());
		assertFalse(UserConfig.getSharedInstance().hasLogin());
	}

	@Test
	public void lockedAccountShowsItsOwnMessage() {
		Activity login = loginScreen();
		type(login, "edUserId", "locked1");
		type(login, "edPwd", "pass4");
		tap(login, "btnLogin");
		// locked1 gets the fixed FMACT00006 text, whereas a wrong password is only checked for
		// some text.
		assertEquals(message("FMACT00006"), dialogMessage());
	}

	@Test
	public void savedIdAndPasswordPrefillTheNextLogin() {
		// Checked before logging in, so the ID and password are saved and a new login screen
		// starts with both filled.
		Activity login = loginScreen();
		((CheckBox) view(login, "chkSavePwd")).setChecked(true);
		login(login, "user1", "pass1");
		Activity next = driver.start(new Intent(driver.app(), LoginActivity.class));
		assertEquals("user1", text(next, "edUserId"));
		assertEquals("pass1", text(next, "edPwd"));
	}

	@Test
	public void autoLoginUsesTheSavedIdAndPassword() {
		// Stored before loginScreen launches the app: the login screen still starts, then logs in
		// on its own with nothing typed.
		UserConfig user = UserConfig.getSharedInstance();
		user.setUseAutoLogin(true);
		user.setUserId("user1");
		user.setPassword("pass1");
		loginScreen();
		assertStartPage(driver.nextIntent(WAIT));
		assertTrue(user.hasLogin());
	}

	@Test
	public void passwordGoesRsaEncrypted() throws Exception {
		// Only the outcome is checked: the login still reaches the start page when the server
		// config asks for an encrypted password.
		server.config.put("CryptoLoginYN", "Y").put("CryptoLoginType", "RSA");
		assertStartPage(login(loginScreen(), "user1", "pass1"));
	}

	@Test
	public void passwordGoesAesEncryptedAfterTheKeyExchange() throws Exception {
		server.config.put("CryptoLoginYN", "Y").put("CryptoLoginType", "AES").put("CryptoAESYN", "Y");
		assertStartPage(login(loginScreen(), "user1", "pass1"));
		assertTrue(server.requestLog.contains("POST /fsp/aesKey"));
	}

	@Test
	public void pinLoginUsesTheStoredIdAndPassword() {
		Activity login = loginScreen();
		// Stores PIN 1234 for user2; the start page then lacks mypage, as user2's menu does in the
		// first test, even though user1 stays typed in.
		UserConfig.getSharedInstance().makePinString("1234", "user2", "pass2");
		type(login, "edUserId", "user1"); // an ID left in its field: the PIN's user gets the menu
		type(login, "edPin", "1234");
		tap(login, "btnLogin");
		assertStartPage(driver.nextIntent(WAIT));
		assertEquals(null, FSPGlobalApplication.getGlobalApplicationContext().getMenuConfig().getMenuItem("mypage"));

		Activity again = driver.start(new Intent(driver.app(), LoginActivity.class));
		// A PIN other than the stored one is refused with FMACT00005.
		type(again, "edPin", "9999");
		tap(again, "btnLogin");
		assertEquals(message("FMACT00005"), dialogMessage());
	}
}
