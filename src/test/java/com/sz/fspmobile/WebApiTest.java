/*
 * Tests the JavaScript API that web screens call. Each test opens the notice menu's web screen
 * through openNotice and drives its first web view. Calls go through helpers such as call and
 * prompt, which send an action with its inputs as an fspapi prompt, and callback, which reads the
 * JSON that the app passes to the page's callback function. Transactions go to the stub server's
 * echo service and answer later, so the tests snapshot the last loaded URL and wait for it to
 * change. The tests cover app info and values, transactions with encryption and compression,
 * encrypt and decrypt, local files, menu moves, keyboard and screen lock, screen controls, result
 * forwarding, and native alert and confirm dialogs.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.sz.fspmobile.activity.WebMainFrameActivity;
import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.spec.FSPApiActivity;
import com.sz.fspmobile.api.spec.FSPResult;
import com.sz.fspmobile.receiver.DevicePolicyReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J13: the JavaScript API of the web screens. */
public class WebApiTest extends WebTest {

	/**
	 * Set by openNotice, which each test calls before using them.
	 */
	private WebMainFrameActivity web;
	private WebView page;

	private void openNotice() throws Exception {
		// Opens the notice menu from a started app and takes its first web view, the root page.
		web = open(started(), "notice").get();
		page = page(web, 0);
	}

	@Test
	public void pageCallsReachTheAppApi() throws Exception {
		openNotice();
		// call returns the API's answer as JSON with a status, OK or ERROR, and a message.
		JSONObject info = call(page, "getAppInfo");
		assertEquals("OK", info.getString("status"));
		assertEquals("FSP Demo", info.getJSONObject("message").getString("projectName"));
		assertEquals(server.rootUrl(), info.getJSONObject("message").getString("serverUrl"));
		// getURL resolves a relative path against the server root: "svc/echo" becomes rootUrl() +
		// "svc/echo".
		assertEquals(server.rootUrl() + "svc/echo", call(page, "getURL", "svc/echo").getJSONObject("message").getString("URL"));
		assertEquals("OK", call(page, "setValues", new JSONObject("{color:'blue'}")).getString("status"));
		// getValues looks up each key in the comma-separated list. The key size was never set, so
		// it comes back as an empty string.
		assertEquals("{\"color\":\"blue\",\"size\":\"\"}", call(page, "getValues", "color,size").getJSONObject("message").getString("result"));
		JSONObject unknown = call(page, "fly");
		assertEquals("ERROR", unknown.getString("status"));
		assertEquals("unknown action", unknown.getString("message"));
		// getURL without its path input fails instead of resolving nothing.
		assertEquals("ERROR", call(page, "getURL").getString("status")); // input missing
	}

	@Test
	public void transactionSendsThePageRequestAndCallsBackLater() throws Exception {
		// CryptoAESYN=Y in the server config enables AES, which the transaction's encryptType
		// below asks for.
		server.config.put("CryptoAESYN", "Y");
		openNotice();
		JSONObject options = new JSONObject("{auth:true, encryptType:'AES', compress:true, waiting:true, waitingMsg:'Sending'}");
		// The echo service adds a and b, so 1 and '2' give a sum of 3. It also reports the crypto
		// and compression it received.
		JSONObject data = transaction(new JSONObject("{a:1, b:'2'}"), options);
		assertTrue(data.getBoolean("success"));
		assertEquals(3, data.getJSONObject("data").getInt("sum"));
		assertEquals("AES", data.getJSONObject("data").getString("crypto"));
		assertTrue(data.getJSONObject("data").getBoolean("compressed"));
		assertEquals("RSA", transaction(new JSONObject("{a:1}"), new JSONObject("{auth:true, encryptType:'RSA'}")).getJSONObject("data").getString("crypto"));
		// raiseError makes the echo service answer with failure code 1099 and the given text. A
		// null options argument is sent as JSONObject.NULL.
		JSONObject failed = transaction(new JSONObject("{raiseError:'out of stock'}"), null);
		assertFalse(failed.getBoolean("success"));
		assertEquals("1099", failed.getString("messageCode"));
		assertEquals("out of stock", failed.getString("message"));

		// another call while the request is on its way: each answer goes to its own callback
		prompt(page, "transaction", "svc/echo", new JSONObject("{a:2, b:'2'}"), JSONObject.NULL);
		// The default value "fspapi:" marks the prompt as an API call; its message names the
		// action and the callback.
		shadowOf(page).getWebChromeClient().onJsPrompt(page, lastLoaded(page), "{action:'getAppInfo', callback:'info'}", "fspapi:", new JsPromptResult(r -> { }));
		assertTrue(lastLoaded(page).startsWith("javascript:info("));
		// Waits until the last loaded URL is no longer the info callback, that is, until the
		// pending transaction's callback is loaded. That callback holds 2 + '2' = 4.
		driver.waitFor(WAIT, () -> lastLoaded(page).startsWith("javascript:info(") ? null : "");
		assertEquals(4, callback(page).getJSONObject("message").getJSONObject("data").getInt("sum"));
	}

	/** A page's transaction to the echo service; returns what its callback later gets. */
	private JSONObject transaction(JSONObject params, JSONObject options) throws Exception {
		// Transactions answer asynchronously, so right after the prompt the last loaded URL must
		// still be this one.
		String before = lastLoaded(page);
		prompt(page, "transaction", "svc/echo", params, options == null ? JSONObject.NULL : options);
		// With waiting set, a ProgressDialog shows the waitingMsg text while the request runs.
		if (options != null && options.optBoolean("waiting")) {
			ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
			assertTrue(waiting.isShowing());
			assertEquals(options.getString("waitingMsg"), ((android.widget.TextView) waiting.findViewById(android.R.id.message)).getText().toString());
		}
		assertEquals(before, lastLoaded(page)); // nothing yet
		// Waits until the page loads something new, which is the transaction's callback.
		driver.waitFor(WAIT, () -> before.equals(lastLoaded(page)) ? null : "");
		JSONObject result = callback(page);
		assertEquals("OK", result.getString("status"));
		// The API status is OK even when the service failed; success and messageCode inside the
		// message tell the two apart.
		return result.getJSONObject("message");
	}

	@Test
	public void encryptAndDecrypt() throws Exception {
		server.config.put("CryptoAESYN", "Y");
		openNotice();
		String aes = call(page, "encrypt", "AES", "secret 1").getString("message");
		assertNotEquals("secret 1", aes);
		// AES round-trips in the app, including JSON text that contains a newline.
		assertEquals("secret 1", call(page, "decrypt", "AES", aes).getString("message"));
		String json = "{\"id\":\"kim\",\"memo\":\"a\nb\"}";
		assertEquals(json, call(page, "decrypt", "AES", call(page, "encrypt", "AES", json).getString("message")).getString("message"));
		String rsa = call(page, "encrypt", "RSA", "secret").getString("message");
		// RSA encrypts for the server, which can decrypt it; the app's own decrypt of RSA fails.
		assertEquals("secret", server.decryptRsa(rsa));
		assertEquals("ERROR", call(page, "decrypt", "RSA", rsa).getString("status"));
		// An unsupported type such as DES gives ERROR.
		assertEquals("ERROR", call(page, "encrypt", "DES", "secret").getString("status"));
	}

	@Test
	public void localFilesOfTheAppOnly() throws Exception {
		openNotice();
		// Local paths of kind F resolve under the app's files directory at FSPmobile/FSPSVR.
		String root = "file://" + web.getFilesDir() + "/FSPmobile/FSPSVR/";
		// A leading slash in the path still gives a single slash after the root.
		assertEquals(root + "www/index.html", call(page, "getLocalURL", "F", "/www/index.html").getString("message"));
		String html = call(page, "getLocalFileContents", "F", "www/index.html").getString("message");
		// The returned contents are the file's text with its newlines removed.
		assertEquals(fetch(root + "www/index.html").replace("\n", ""), html);
		// A path that climbs out of the root with ../ is rejected as not found, so the app's
		// preferences file stays unreadable.
		JSONObject outside = call(page, "getLocalFileContents", "F", "../../shared_prefs/FSPmobile_Pref.xml");
		assertEquals("ERROR", outside.getString("status"));
		assertEquals("file not found.[../../shared_prefs/FSPmobile_Pref.xml]", outside.getString("message"));
	}

	@Test
	public void moveMenuKeyboardAndLockScreen() throws Exception {
		openNotice();
		// moveMenu answers "true" and then starts a web screen for the board menu with its page
		// URL in MenuUrl.
		assertEquals("true", call(page, "moveMenu", "board").getString("message"));
		driver.idle();
		Intent board = driver.nextIntent(WAIT);
		assertEquals(WebMainFrameActivity.class.getName(), board.getComponent().getClassName());
		assertEquals("pages/board.html", board.getStringExtra("MenuUrl"));
		assertEquals("OK", call(page, "keyboardHide").getString("status"));
		assertFalse(page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0))); // touches wait a moment
		assertEquals("OK", call(page, "keyboardShow").getString("status"));
		assertTrue(shadowOf((InputMethodManager) web.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
		DevicePolicyManager dpm = (DevicePolicyManager) web.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// lockScreen needs the app's receiver to be an active device admin; with it, the screen
		// locks and the given text is shown as a toast.
		shadowOf(dpm).setActiveAdmin(new ComponentName(web, DevicePolicyReceiver.class));
		assertEquals("true", call(page, "lockScreen", "Locked by the page").getString("message"));
		driver.idle();
		assertTrue(((KeyguardManager) web.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
		assertEquals("Locked by the page", ShadowToast.getTextOfLatestToast());
	}

	/** An API that asks for another screen's result, as BaseFSPApi offers. */
	static class PickApi extends BaseFSPApi {
		Intent result;

		public FSPResult execute(String action, JSONArray inputs, String callbackName) {
			startActivityForResult(new Intent(Intent.ACTION_PICK), 7);
			return null;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			result = data;
		}
	}

	@Test
	public void pageControlsActOnTheScreen() throws Exception {
		openNotice();
		FSPApiActivity screen = web;
		screen.setVisibleTitlebar(false);
		assertEquals(View.GONE, view(web, "titleBar").getVisibility());
		screen.setVisibleMenubar(false);
		assertFalse(screen.isShowMenubar());
		screen.setVisibleBackButton(false);
		assertEquals(View.INVISIBLE, view(web, "btnBack").getVisibility());
		screen.setVisibleTitleIcon(false);
		assertEquals(View.GONE, view(web, "imgMainTitleIcon").getVisibility());
		screen.setTitleText("Orders");
		assertEquals("Orders", text(web, "txtMainTitle"));
		// Orientation value 2 maps to landscape.
		screen.setScreenOrientation(2);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, web.getRequestedOrientation());
		PickApi api = new PickApi();
		// Binds the API to the web screen and its root page, so its startActivityForResult goes
		// through that screen.
		api.init(web, web, page, null);
		api.execute("pick", new JSONArray(), null);
		Intent picked = new Intent().putExtra("id", "A1");
		// Delivering the pick result to the screen must reach the API that asked for it;
		// assertSame shows the intent arrives as it was sent.
		shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
		assertSame(picked, api.result);
		// remove finishes the screen.
		screen.remove();
		assertTrue(web.isFinishing());
	}

	@Test
	public void alertAndConfirmAreNativeDialogs() throws Exception {
		openNotice();
		// The JsResult's receiver does nothing; the test reads getResult after pressing the
		// dialog's button.
		JsResult alert = new JsResult(r -> { });
		assertTrue(shadowOf(page).getWebChromeClient().onJsAlert(page, lastLoaded(page), "Saved", alert));
		assertEquals("Saved", dialogMessage());
		assertEquals("Alert", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		press(DialogInterface.BUTTON_POSITIVE);
		// The positive button confirms the alert.
		assertTrue(alert.getResult());
		JsResult confirm = new JsResult(r -> { });
		assertTrue(shadowOf(page).getWebChromeClient().onJsConfirm(page, lastLoaded(page), "Delete?", confirm));
		assertEquals("Delete?", dialogMessage());
		assertEquals("Confirm", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		press(DialogInterface.BUTTON_NEGATIVE);
		// The negative button on a confirm reports false to the page.
		assertFalse(confirm.getResult());
	}
}
