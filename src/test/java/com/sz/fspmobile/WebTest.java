package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sz.fspmobile.activity.WebMainFrameActivity;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.util.AppHelper;
import com.sz.fspmobile.view.FSPWebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Web screens under test: reaching them, and playing the web engine's part. */
public abstract class WebTest extends AppTest {

	/** Starts the app with menus for everyone (no login); returns the intro screen once it has asked for the start page. */
	protected Activity started() throws Exception {
		server.config.put("UseNotLogin", "Y");
		Activity intro = registerDevice("user1", "pass1");
		assertNotNull("no start page", driver.nextIntent(WAIT));
		return intro;
	}

	/** Opens a menu as the menu screens do and starts the web screen it asks for. */
	protected ActivityController<WebMainFrameActivity> open(Activity from, String menuId) {
		AppHelper.moveByMenuID(from, menuId, false, false);
		return start(driver.nextIntent(WAIT));
	}

	protected ActivityController<WebMainFrameActivity> start(Intent intent) {
		assertEquals(WebMainFrameActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<WebMainFrameActivity> c = Robolectric.buildActivity(WebMainFrameActivity.class, intent).setup();
		driver.idle();
		return c;
	}

	/** The page view n (0 = the menu's, then the windows pages opened). */
	protected FSPWebView pageView(Activity web, int n) {
		return (FSPWebView) ((FrameLayout) view(web, "webViewLayout")).getChildAt(n);
	}

	protected static View view(View parent, String name) {
		return parent.findViewById(FSPGlobalApplication.getGlobalApplicationContext().getResourceHelper().getItemId(name));
	}

	protected WebView page(Activity web, int n) {
		return pageView(web, n).getWebView();
	}

	protected static String lastLoaded(WebView page) {
		return shadowOf(page).getLastLoadedUrl();
	}

	/** The engine loads what the view was asked to: fetches it, records it in the history and reports start, title and end. */
	protected String load(WebView page) throws Exception {
		String url = lastLoaded(page);
		String html = fetch(url);
		shadowOf(page).pushEntryToHistory(url);
		WebViewClient client = shadowOf(page).getWebViewClient();
		client.onPageStarted(page, url, null);
		Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(html);
		if (m.find()) shadowOf(page).getWebChromeClient().onReceivedTitle(page, m.group(1));
		client.onPageFinished(page, url);
		driver.idle();
		return html;
	}

	protected static String fetch(String url) throws Exception {
		if (url.startsWith("file://")) {
			return new String(Files.readAllBytes(new File(url.substring(7)).toPath()), StandardCharsets.UTF_8);
		}
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A page's API call, prompt(JSON.stringify({action, inputs, callback: "cb"}), "fspapi:"); returns what cb gets now. */
	protected JSONObject call(WebView page, String action, Object... inputs) throws Exception {
		prompt(page, action, inputs);
		return callback(page);
	}

	protected void prompt(WebView page, String action, Object... inputs) throws Exception {
		JSONObject c = new JSONObject().put("action", action).put("inputs", new JSONArray(inputs)).put("callback", "cb");
		JsPromptResult result = new JsPromptResult(r -> { });
		assertTrue(shadowOf(page).getWebChromeClient().onJsPrompt(page, lastLoaded(page), c.toString(), "fspapi:", result));
		assertEquals("", result.getStringResult());
	}

	/** The result the page function cb was last called with. */
	protected static JSONObject callback(WebView page) throws Exception {
		String js = lastLoaded(page);
		assertTrue(js, js.startsWith("javascript:cb(") && js.endsWith(");"));
		return new JSONObject(js.substring(14, js.length() - 2));
	}
}
