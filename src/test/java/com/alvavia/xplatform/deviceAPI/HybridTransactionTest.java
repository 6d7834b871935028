/*
 * Drives the JSConnect bridge the way the page would, against the stub server. openPage logs in,
 * opens the notice page and takes the bridge from its web view. exec sends one JSON request, and
 * transaction starts an async HTTP request. callback and next parse the javascript: URLs the
 * ScriptedWebView shadow records. The field seen counts the callbacks already consumed, so each
 * expected callback needs exactly one next() call, in the order the callbacks arrive.
 */
package com.alvavia.xplatform.deviceAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.webkit.WebView;

import com.alvavia.xplatform.deviceAPI.transaction.DatasetConversionTest;
import com.alvavia.xplatform.deviceAPI.transaction.LocalTransaction;
import com.alvavia.xplatform.deviceAPI.transaction.TransactionUtils;
import com.alvavia.xplatform.deviceAPI.transaction.XMLParser;
import com.alvavia.xplatform.deviceAPI.transaction.ZlibByteDecoder;
import com.sz.fspmobile.AppTest;
import com.sz.fspmobile.util.AppHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;

/** The page's part (the XPlatform runtime) is played by calling JSConnect.exec and reading the scripts the app loads. */
@Config(shadows = HybridTransactionTest.ScriptedWebView.class)
public class HybridTransactionTest extends AppTest {

	/** Keeps every javascript: URL loaded, in order. */
	@Implements(WebView.class)
	public static class ScriptedWebView extends ShadowWebView {
		/**
		 * Static, so the test can read what any shadow instance records. The copy-on-write list
		 * lets driver.waitFor poll it from the test while the app appends.
		 */
		static final List<String> scripts = new CopyOnWriteArrayList<String>();

		@Implementation
		protected void loadUrl(String url) {
			// Only javascript: URLs are kept, but every URL still goes to the base shadow, so
			// normal loading behaviour is kept.
			if (url.startsWith("javascript:")) scripts.add(url);
			super.loadUrl(url);
		}
	}

	private JSConnect js;
	private int seen;

	/** Logs in and opens the stub's notice page as the app does; takes the JSConnect on its web view. */
	private Activity openPage() {
		approvedDevice();
		driver.launch();
		Activity login = driver.next(WAIT);
		assertNotNull(login(login, "user1", "pass1"));
		AppHelper.moveByMenuID(login, "notice", false, false);
		Activity page = driver.next(WAIT);
		js = (JSConnect) shadowOf((WebView) view(page, "mainWebView")).getJavascriptInterface("JSConnect");
		// Cleared after the page has loaded, so index 0 is the first callback caused by the test
		// itself and lines up with seen starting at 0.
		ScriptedWebView.scripts.clear();
		return page;
	}

	private void exec(String id, String method, JSONObject params) throws Exception {
		// Every request carries the object id, the div HybridRequest and the method; params is
		// added only when given.
		JSONObject json = new JSONObject().put("id", id).put("div", "HybridRequest").put("method", method);
		js.exec((params == null ? json : json.put("params", params)).toString());
	}

	private void transaction(String id, String path, boolean binary, boolean compress) throws Exception {
		// binary and compress go as the text "true" or "false", with async on and an httptimeout
		// of 10.
		exec(id, "transaction", new JSONObject().put("url", server.rootUrl() + path).put("async", "true")
				.put("binary", "" + binary).put("compress", "" + compress).put("httptimeout", 10));
	}

	/** The n-th callback the page gets: {method, recvdata, bNext}. */
	private String[] callback(int n) throws Exception {
		// Blocks until at least n+1 scripts exist, then returns script n; null after WAIT fails
		// the assertion below.
		String script = driver.waitFor(WAIT, () -> ScriptedWebView.scripts.size() > n ? ScriptedWebView.scripts.get(n) : null);
		assertNotNull("no callback " + n, script);
		// 12 is the length of "runCallback(", so args is the text between that call's parenthesis
		// and ");} catch".
		String args = script.substring(script.indexOf("runCallback(") + 12, script.lastIndexOf(");} catch"));
		String method = args.contains("'ontransaction'") ? "ontransaction" : "setNextData";
		// Skips the method name and the three chars after it, leaving only the data argument.
		String data = args.substring(args.indexOf(method) + method.length() + 3);
		// ontransaction gets a '...' literal holding JSON (no escapes in these answers), setNextData a JSON string
		JSONObject json = new JSONObject(data.startsWith("'") ? data.substring(1, data.length() - 1) : new JSONArray("[" + data + "]").getString(0));
		// Returns method, recvdata and bNext, all as text, so bNext is compared with "true" or
		// "false".
		return new String[] {method, json.getString("recvdata"), json.getString("bNext")};
	}

	private String[] next() throws Exception {
		// Each call takes the next unread callback; calling it for a callback that never comes
		// fails after WAIT.
		return callback(seen++);
	}

	private static String ssv(String text) {
		return DatasetConversionTest.ssv(text);
	}

	@Test
	public void binaryAnswersComeBackAsSsvPlainAndZipped() throws Exception {
		openPage();
		// column infos of more than 1024 bytes
		String wide = ssv("Dataset:ds3~_RowType_|" + "c".repeat(1100) + ":STRING(4)~N|x~");
		// The same exchange runs twice, once plain and once zlib-compressed, reusing the id "b".
		for (boolean compress : new boolean[] {false, true}) {
			exec("b", "constructor", null);
			exec("b", "setData", new JSONObject().put("sendData", DatasetConversionTest.SSV + wide));
			transaction("b", "xplatform/dataset", true, compress);
			String[] head = next();
			// The first callback carries only the SSV header, with bNext true, so the rest must be
			// pulled with getNextData.
			assertEquals("[ontransaction, " + ssv("SSV:utf-8~") + ", true]", Arrays.toString(head));
			// The lambda yields null while the wake lock is held, so this waits until the lock is
			// released after the first answer.
			assertNotNull("wake lock kept", driver.waitFor(WAIT, () -> ShadowPowerManager.getLatestWakeLock().isHeld() ? null : "released"));
			StringBuilder rest = new StringBuilder();
			// The update step appends the data of the callback just read, so the head's header is
			// left out and the last chunk (bNext false) is still appended before the loop stops.
			for (String[] more = head; more[2].equals("true"); rest.append(more[1])) {
				exec("b", "getNextData", null);
				more = next();
				assertEquals("setNextData", more[0]);
			}
			// The reply is the ErrorCode parameter followed by the datasets sent. DECIMAL comes
			// back FLOAT because the reply passed through the binary form.
			assertEquals(ssv("ErrorCode:STRING(1)=0~") + DatasetConversionTest.SSV_DATASETS.replace("DECIMAL", "FLOAT") + wide, rest.toString());
			// Destroyed before the next round constructs "b" again.
			exec("b", "destroy", null);
		}
	}

	@Test
	public void xmlTransactionAnswersTheDatasets() throws Exception {
		Activity page = openPage();
		exec("h1", "constructor", null);
		// the runtime puts the XML into the JSON as it is, double quotes and all
		js.exec("{\"id\":\"h1\",\"div\":\"HybridRequest\",\"method\":\"setData\",\"params\":{\"sendData\":\"" + DatasetConversionTest.XML + "\"}}");
		transaction("h1", "xplatform/dataset", false, false);
		String[] answer = next();
		assertEquals("ontransaction", answer[0]);
		assertEquals("false", answer[2]);
		// The answer has its quotes as &apos; and &quot; entities, which are turned back before
		// the XML is parsed.
		String xml = XMLParser.getInstance().parse(answer[1].replace("&apos;", "'").replace("&quot;", "\"")).toXML();
		assertEquals(DatasetConversionTest.xml("<Parameters><Parameter id='ErrorCode'>0</Parameter></Parameters>"), xml);
		exec("h1", "destroy", null);

		// The device getters answer directly, without a callback; the orientation comes back as
		// the configuration's number in text form.
		assertEquals("Android " + Build.VERSION.RELEASE, js.getPhoneVersion());
		assertEquals(Build.MODEL, js.getPhoneName());
		assertEquals("" + page.getResources().getConfiguration().orientation, js.getOrienation());
	}

	@Test
	public void httpFailureGivesOneErrorCallback() throws Exception {
		openPage();
		exec("e", "constructor", null);
		// The stub has no such path, so the HTTP request fails.
		transaction("e", "xplatform/none", false, false);
		String[] error = next();
		assertEquals("ontransaction", error[0]);
		assertEquals("false", error[2]);
		// The failure comes as a single XML answer with ErrorCode -1, its quotes entity-escaped.
		assertTrue(error[1], error[1].contains("id=&quot;ErrorCode&quot;>-1</Parameter>"));
		// answered once the transaction has ended
		exec("e", "getNextData", null);
		// Once the transaction has ended, getNextData answers with empty data and bNext false.
		assertEquals("[setNextData, , false]", Arrays.toString(next()));
		// a text answer that ends before its header's colon
		exec("s", "constructor", null);
		exec("s", "setData", new JSONObject().put("sendData", ssv("S~")));
		transaction("s", "xplatform/dataset", false, false);
		error = next();
		assertTrue(error[1], error[1].contains("id=&quot;ErrorCode&quot;>-1</Parameter>"));
	}

	@Test
	public void downBufferGivesTextUpToItsLastSeparator() {
		TransactionUtils tr = new TransactionUtils();
		tr.resultSB.append("a,b");
		// Worked trace: "a,b" gives "a," and keeps "b".
		assertEquals("a,", tr.processDownBuf());
		tr.resultSB.append("c");
		// "bc" has no comma, so nothing is given and "bc" is kept.
		assertEquals("", tr.processDownBuf());
		tr.resultSB.append(",d");
		// "bc,d" gives "bc," and keeps "d".
		assertEquals("bc,", tr.processDownBuf());
	}

	@Test
	public void localTransactionPostsTheDatasetAsZlibBinary() throws Exception {
		// Runs outside any web view. The server's lastRequest is then zlib-decoded and read as
		// binary to check what was posted.
		new LocalTransaction(driver.app()).transaction(server.rootUrl() + "xplatform/dataset", DatasetConversionTest.SSV, true, true, null, 10, "utf-8");
		ZlibByteDecoder sent = new ZlibByteDecoder(new ByteArrayInputStream(server.xplatform.lastRequest));
		assertEquals(DatasetConversionTest.XML_FROM_BINARY, DatasetConversionTest.readBinary(sent.readAllBytes()).toXML());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// A failing URL throws IOException; the next line checks that the wake lock is released on
		// this path too.
		assertThrows(IOException.class, () -> new LocalTransaction(driver.app()).transaction(server.rootUrl() + "xplatform/none", "", false, false, null, 10, "utf-8"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
