package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sz.fspmobile.activity.HomeWebMainActivity;
import com.sz.fspmobile.activity.WebMainFrameActivity;
import com.sz.fspmobile.api.spec.FSPApiActivity;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.util.AppHelper;
import com.sz.fspmobile.view.FSPWebView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J11 web screen of a menu, J12 web start page, J14 run:// menus. */
public class WebScreenTest extends WebTest {

	@Test
	public void menuPageOpensInAWebScreen() throws Exception {
		WebMainFrameActivity web = open(started(), "notice").get();
		WebView page = page(web, 0);
		assertEquals(server.rootUrl() + "pages/notice.html", lastLoaded(page));
		assertEquals("Notice", text(web, "txtMainTitle"));
		assertEquals(View.VISIBLE, view(web, "menuBar").getVisibility()); // menubar=y
		assertTrue(page.getSettings().getJavaScriptEnabled());
		load(page);
		// after the page: the scripts of includeScriptFiles, then the function loadScriptName names
		String js = lastLoaded(page);
		assertTrue(js, js.contains(JSONObject.quote(server.rootUrl() + "pages/fspapi.js")) && js.contains("fsp_onLoad()"));
		assertTrue(fetch(server.rootUrl() + "pages/fspapi.js").contains("\"fspapi:\""));
	}

	@Test
	public void attributesOfTheMenuSetUpTheScreen() throws Exception {
		Activity intro = started();
		AppHelper.moveToWebMainPage(intro, "faq", "local://www/index.html", null, "menubar=n;titlebar=n;back=n;cache=n;viewport=y;zoom=y", false, false);
		WebMainFrameActivity web = start(driver.nextIntent(WAIT)).get();
		WebView page = page(web, 0);
		assertEquals("file://" + web.getFilesDir() + "/FSPmobile/FSPSVR/www/index.html", lastLoaded(page));
		assertTrue(load(page).contains("Local page"));
		assertEquals("FSP Demo", text(web, "txtMainTitle")); // no menu name: the project's
		assertEquals(View.GONE, view(web, "titleBar").getVisibility());
		assertEquals(View.GONE, view(web, "menuBar").getVisibility());
		assertEquals(View.INVISIBLE, view(web, "btnBack").getVisibility());
		WebSettings s = page.getSettings();
		assertEquals(WebSettings.LOAD_NO_CACHE, s.getCacheMode());
		assertTrue(s.getUseWideViewPort() && s.getBuiltInZoomControls());
		web.onBackPressed(); // nothing to go back to: the screen closes, clearing the cache (cache=n)
		assertTrue(web.isFinishing());
		assertTrue(shadowOf(page).wasClearCacheCalled() && shadowOf(page).wasClearFormDataCalled());
	}

	@Test
	public void windowsAPageOpensAreStackedAndClosed() throws Exception {
		ActivityController<WebMainFrameActivity> c = open(started(), "notice");
		WebMainFrameActivity web = c.get();
		WebView root = page(web, 0);
		load(root);
		WebView.WebViewTransport transport = root.new WebViewTransport();
		Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
		assertTrue(shadowOf(root).getWebChromeClient().onCreateWindow(root, false, true, msg));
		FSPWebView window = pageView(web, 1);
		assertSame(window.getWebView(), transport.getWebView());
		assertEquals(View.VISIBLE, view(window, "imgClose").getVisibility());
		WebView child = window.getWebView();
		child.loadUrl(server.rootUrl() + "pages/board.html"); // the engine loads the window's page
		load(child);
		assertEquals("Board", ((TextView) view(window, "txtWebTitle")).getText().toString());
		assertTrue(lastLoaded(child).contains("fsp_onLoad()"));
		c.pause(); // the screen's pause reaches the page and its window
		assertTrue(shadowOf(root).wasOnPauseCalled() && shadowOf(child).wasOnPauseCalled());
		view(window, "imgClose").performClick(); // asks the page to close its window
		assertTrue(lastLoaded(child), lastLoaded(child).contains("window.close();"));
		shadowOf(child).getWebChromeClient().onCloseWindow(child);
		assertEquals(1, ((android.view.ViewGroup) view(web, "webViewLayout")).getChildCount());
		assertTrue(shadowOf(child).wasDestroyCalled());
	}

	@Test
	public void backGoesThroughHistoryThenWindowsThenThePageFunction() throws Exception {
		WebMainFrameActivity web = open(started(), "notice").get();
		WebView root = page(web, 0);
		load(root);
		Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, root.new WebViewTransport());
		shadowOf(root).getWebChromeClient().onCreateWindow(root, false, true, msg);
		WebView child = page(web, 1);
		shadowOf(child).pushEntryToHistory(server.rootUrl() + "pages/board.html");
		shadowOf(child).pushEntryToHistory(server.rootUrl() + "pages/about.html");
		web.onBackPressed();
		assertEquals(1, shadowOf(child).getGoBackInvocations());
		web.onBackPressed();
		assertEquals(1, ((android.view.ViewGroup) view(web, "webViewLayout")).getChildCount());
		((FSPApiActivity) web).overrideBack("fnBack"); // as an API of the page does
		web.onBackPressed();
		assertEquals("javascript:fnBack();", lastLoaded(root));
		assertFalse(web.isFinishing());
		((FSPApiActivity) web).overrideBack("");
		web.onBackPressed();
		assertTrue(web.isFinishing());
	}

	@Test
	public void pageEventsReachTheUserAndOtherApps() throws Exception {
		WebMainFrameActivity web = open(started(), "notice").get();
		WebView page = page(web, 0);
		// an XPlatform page with a command gets fn_movePage
		String xp = "file://" + web.getFilesDir() + "/XPLATFORM/FSPSVR/Run.html?form'01";
		shadowOf(page).getWebViewClient().onPageFinished(page, xp);
		assertTrue(lastLoaded(page), lastLoaded(page).contains("fn_movePage('form\\u002701');"));
		// an SSL error asks the user
		final boolean[] proceeded = {false};
		SslErrorHandler handler = new SslErrorHandler() {
			@Override
			public void proceed() {
				proceeded[0] = true;
			}
		};
		shadowOf(page).getWebViewClient().onReceivedSslError(page, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://127.0.0.1/"));
		assertEquals(web.getString(R.string.sslErrorAlertMessage), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(proceeded[0]);
		// a download is handed to another app
		String file = server.rootUrl() + "files/manual.pdf";
		shadowOf(page).getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 10);
		Intent view = driver.nextIntent(WAIT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(file, view.getDataString());
		shadowOf(driver.app()).checkActivities(true); // no app takes it: the screen stays
		shadowOf(page).getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 10);
		assertFalse(web.isFinishing());
	}

	@Test
	public void newIntentShowsTheNewMenu() throws Exception {
		ActivityController<WebMainFrameActivity> c = open(started(), "notice");
		AppHelper.moveByMenuID(c.get(), "board", false, false);
		c.newIntent(driver.nextIntent(WAIT));
		assertEquals("Board", text(c.get(), "txtMainTitle"));
		WebView page = page(c.get(), 0);
		assertEquals(server.rootUrl() + "pages/board.html", lastLoaded(page));
		// the history drops the notice page once the board page is in it
		assertFalse(shadowOf(page).wasClearHistoryCalled());
		load(page);
		assertTrue(shadowOf(page).wasClearHistoryCalled());
	}

	@Test
	public void webStartPageLoadsAndBackAsksToCloseTheApp() throws Exception {
		AppDriver.setting("fsp_startMenuUrl", "local://www/index.html");
		server.config.put("UseNotLogin", "Y");
		registerDevice("user1", "pass1");
		HomeWebMainActivity home = (HomeWebMainActivity) driver.next(WAIT);
		WebView page = (WebView) view(home, "mainWebView");
		assertEquals("file://" + home.getFilesDir() + "/FSPmobile/FSPSVR/www/index.html", lastLoaded(page));
		ProgressBar bar = (ProgressBar) view(home, "progressBar");
		shadowOf(page).getWebViewClient().onPageStarted(page, lastLoaded(page), null);
		assertEquals(View.VISIBLE, bar.getVisibility());
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
		assertEquals(40, bar.getProgress());
		assertTrue(load(page).contains("Local page"));
		assertEquals(View.GONE, bar.getVisibility());
		shadowOf(page).pushEntryToHistory(server.rootUrl() + "pages/about.html");
		home.onBackPressed();
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		home.onBackPressed();
		assertEquals(message("FMSVC00013"), dialogMessage());
		assertClosesApp(() -> press(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void webStartPageWithoutServerConfigOpensAndRotates() throws Exception {
		ActivityController<HomeWebMainActivity> c = Robolectric.buildActivity(HomeWebMainActivity.class).setup(); // before the app's start
		assertNull(lastLoaded((WebView) view(c.get(), "mainWebView")));
		HomeWebMainActivity before = c.get();
		c.recreate(); // as on a rotation
		List<?> screens = (List<?>) AppDriver.readField(FSPGlobalApplication.class.getName(), "currentActivityLists", driver.app());
		assertFalse(screens.contains(before));
		assertTrue(screens.contains(c.get()));
	}

	@Test
	public void runMenuRunsItsCommand() throws Exception {
		server.menu.getJSONArray("Menu").put(new JSONObject("{ID:'site',NM:'Site',URL:'run://browser?https://www.example.com/a?b=1'}"))
				.put(new JSONObject("{ID:'odd',NM:'Odd',URL:'run://phone?123'}"));
		Activity intro = started();
		AppHelper.moveByMenuID(intro, "site", false, false);
		Intent browser = driver.nextIntent(WAIT);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.example.com/a?b=1", browser.getDataString());
		AppHelper.moveByMenuID(intro, "odd", false, false); // unknown command: nothing starts
		assertNull(driver.nextIntent(500));
	}
}
