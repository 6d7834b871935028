/*
 * Robolectric tests that drive the app's push handling end to end: a fake server queues messages,
 * push() hands them to the app's intent service, and the tests check posted notifications, the
 * stored message database, badge broadcasts, the push list screen and device-policy effects.
 * Helpers poll through driver.waitFor instead of sleeping, because delivery and list loading
 * finish on background threads; each poll repeats until it returns non-null or WAIT runs out. The
 * screen tests start from pushScreen, which registers a device first, so the list starts with two
 * stored messages and tests add more on the server before calling it.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.widget.ListView;

import com.sz.fspmobile.activity.PushMessageCursorAdapter;
import com.sz.fspmobile.activity.PushMessageTabActivity;
import com.sz.fspmobile.activity.SettingPushNotifyActivity;
import com.sz.fspmobile.config.UserConfig;
import com.sz.fspmobile.db.PushMessageMgr;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.receiver.DevicePolicyReceiver;
import com.sz.fspmobile.service.FSPmobileGCMIntentService;
import com.sz.fspmobile.service.PushMessageNotification;
import com.sz.fspmobile.util.AppHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Push messages: receiving (J16), the push screen (J15), push settings (J20), remote commands (J17), token. */
public class PushTest extends AppTest {

	/** Delivers a push as the push library does: its intent service gets the URL-encoded extras. */
	private void push(String... extras) throws Exception {
		// setClass makes the intent explicit, so startService reaches the app's intent service
		// directly with the receive action the push library would use.
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(driver.app(), FSPmobileGCMIntentService.class);
		// Extras come as key/value pairs in order, and each value is URL-encoded as UTF-8, so the
		// service has to decode them; customPushManagerGetsTheDecodedPush checks this with Korean
		// text and '&'.
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], URLEncoder.encode(extras[k + 1], "UTF-8"));
		driver.app().startService(i);
		// Runs the queued main-looper work so the service's work has been dispatched before the
		// caller checks results.
		driver.idle();
	}

	private NotificationManager notifications() {
		return (NotificationManager) driver.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The notification showing msg, once posted. */
	private Notification notified(String msg) {
		// Matches on the ticker's suffix because the app puts a fixed first line before the
		// message, as in "A message has arrived.\nLunch at noon".
		return driver.waitFor(WAIT, () -> {
			for (Notification n : shadowOf(notifications()).getAllNotifications())
				if (n.tickerText.toString().endsWith("\n" + msg)) return n;
			// Returning null keeps waitFor polling until WAIT runs out.
			return null;
		});
	}

	/** Registers the device and opens the push screen from the login screen through the %PUSHMSG% menu. */
	private PushMessageTabActivity pushScreen(int rows) {
		registerDevice("user1", "pass1");
		// After registration the intro moves on to login, and the push menu is opened from that
		// login activity.
		Activity login = driver.next(WAIT);
		AppHelper.moveByActivityName(login, AppHelper.MENU_ID_PUSHMSG, false, false);
		PushMessageTabActivity screen = (PushMessageTabActivity) driver.next(WAIT);
		// Blocks until the adapter holds exactly rows items, so callers get the loaded list rather
		// than an empty one.
		rows(screen, rows);
		return screen;
	}

	private ListView rows(Activity screen, int count) {
		ListView list = (ListView) view(screen, "msgList");
		// The count must match exactly rather than be at least count, so rows(screen, 0) confirms
		// that a deletion has finished.
		assertNotNull("list of " + count, driver.waitFor(WAIT,
				() -> list.getAdapter() != null && list.getAdapter().getCount() == count ? list : null));
		return list;
	}

	/** Waits until the app has logged text (its last step in a background thread). */
	private void logged(String text) {
		assertNotNull(text, driver.waitFor(WAIT, () -> {
			// Each poll scans every captured log entry, so an earlier occurrence of text also ends
			// the wait.
			for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.msg.contains(text)) return true;
			return null;
		}));
	}

	private List<String> shown(Activity screen) {
		return AppDriver.describe(screen.getWindow().getDecorView());
	}

	private void tapRow(ListView list, int position) {
		// Passes the adapter's row id so the click handler gets the same id a real tap would give
		// it.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		driver.idle();
	}

	@Test
	public void pushNotifiesAndOpensTheMessage() throws Exception {
		registerDevice("user1", "pass1");
		String token = UserConfig.getSharedInstance().getC2dmID();
		// The token is known only after registration, and it must equal the one the fake server
		// got with the device request.
		assertTrue(token, token.startsWith("push-token-")); // G: through the intent service's onRegistered
		assertEquals(token, server.deviceRequests.values().iterator().next().token());
		driver.next(WAIT);

		// addPush stores the message on the fake server and returns its id, which the pushed
		// extras then refer to.
		String first = server.addPush(new JSONObject("{MSG:'first'}"));
		String id = server.addPush(new JSONObject("{MSG:{Title:'Lunch',Body:'Lunch at <i>noon</i>'},CREATE_NM:'Kim'}"));
		push("messageID", first, "msg", "first", "userNm", "Lee");
		notified("first");
		// This reuses the first messageID, so the title below says 2, not 3.
		push("messageID", first, "msg", "first again", "userNm", "Lee"); // a repeat is not counted
		push("messageID", id, "msg", "Lunch at noon", "userNm", "Kim");
		Notification n = notified("Lunch at noon");
		assertEquals("A message has arrived.\nLunch at noon", n.tickerText);
		// Two distinct ids give the count 2, and the bracketed sender comes from the last push's
		// userNm.
		assertEquals("New messages (2)[Kim] ", shadowOf(n).getContentTitle());
		assertEquals("Lunch at noon", shadowOf(n).getContentText());
		// There is one notification, updated in place, rather than one per message.
		assertEquals(1, shadowOf(notifications()).size());

		// Firing the notification's content intent opens the push screen on that message.
		n.contentIntent.send();
		Activity screen = driver.next(WAIT);
		assertNotNull(shown(screen).toString(), driver.waitFor(WAIT, () -> shown(screen).contains("TextView sendName: Kim : Lunch") ? true : null));
		assertTrue(shown(screen).contains("TextView msg: Lunch at noon"));
		assertEquals("3", text(screen, "txtNewCount")); // M0001, M0002, first
		// Opening the message clears the notification.
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void silentPushStoresAndBadgesWithoutNotification() throws Exception {
		// Silent with badge 5: the test expects the message to be stored and the badge broadcast
		// to carry 5, with no notification.
		push("messageID", "S1", "msg", "quiet", "silent", "1", "badge", "5");
		// Polls until getId for S1 is non-negative, meaning the row has been stored.
		assertNotNull(driver.waitFor(WAIT, () -> PushMessageMgr.getSharedInstance().getId("S1") >= 0 ? true : null));
		driver.idle();
		Intent badge = null;
		// If several badge broadcasts were sent, the last one is the one checked.
		for (Intent b : shadowOf(driver.app()).getBroadcastIntents())
			if (b.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE")) badge = b;
		assertEquals(5, badge.getIntExtra("badge_count", -1));
		// getNewPushCount reports the pushed badge value 5 even though only one message was stored
		// here.
		assertEquals(5, PushMessageMgr.getNewPushCount());
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void pushWhileTheScreenIsOnTopRefreshesItsList() throws Exception {
		PushMessageTabActivity screen = pushScreen(2);
		// Fakes the activity manager's task list with the push screen on top; in that state the
		// test expects the open list to grow to three rows and no notification.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = screen.getComponentName();
		shadowOf((ActivityManager) driver.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

		String id = server.addPush(new JSONObject("{MSG:'Fire drill at 3',MSG_TYPE:'U',CREATE_NM:'Safety'}"));
		push("messageID", id, "msg", "Fire drill at 3");
		rows(screen, 3);
		assertTrue(shown(screen).contains("TextView txtMsg: Fire drill at 3"));
		// The new-count label rises from 2 to 3.
		assertEquals("3", text(screen, "txtNewCount"));
		assertEquals(0, shadowOf(notifications()).size());
	}

	/**
	 * Push manager named by the fsp_pushManagerClassName setting; it only records each onMessage
	 * call, so the test can read what the app passed after decoding.
	 */
	public static class Recorder extends PushMessageNotification {
		/**
		 * Static so the test can read it without a reference to the instance; it outlives each
		 * test, so the test clears it first.
		 */
		static List<String> got = new ArrayList<String>();

		@Override
		public void onMessage(String messageID, String message, String sendUserId, Bundle data) {
			got.add(messageID + "|" + message + "|" + sendUserId);
		}
	}

	@Test
	public void customPushManagerGetsTheDecodedPush() throws Exception {
		AppDriver.setting("fsp_pushManagerClassName", Recorder.class.getName());
		Recorder.got.clear();
		push("messageID", "C1", "msg", "회의 3시 & more", "userNm", "김 팀장");
		assertEquals("C1|회의 3시 & more|김 팀장", driver.waitFor(WAIT, () -> Recorder.got.isEmpty() ? null : Recorder.got.get(0)));
		// With a custom manager set, no notification is posted.
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void pushScreenShowsReadsConfirmsAndSchedules() throws Exception {
		PushMessageTabActivity screen = pushScreen(2);
		assertEquals("2", text(screen, "txtNewCount"));
		ListView list = rows(screen, 2);
		// In the default order Team meeting is listed above Welcome.
		assertTrue(shown(screen).toString(), shown(screen).indexOf("TextView txtMsg: Team meeting") < shown(screen).indexOf("TextView txtMsg: Welcome"));

		tapRow(list, 0); // M0002: to-do, confirm Y
		List<String> detail = shown(screen);
		assertTrue(detail.toString(), detail.containsAll(List.of("TextView sendName: Administrator : Team meeting",
				"TextView txtStartDt: 2024/01/15 10:00", "TextView txtEndDt: 2024/01/15 11:00", "TextView txtLoc: Room 3",
				"TextView msg: Weekly team meeting.")));
		// Reading an unread message drops the new count from 2 to 1 and sends one confirmation
		// with its MessageID to the server.
		assertEquals("1", text(screen, "txtNewCount"));
		assertEquals("M0002", driver.waitFor(WAIT, () -> server.confirmations.isEmpty() ? null : server.confirmations.get(0).optString("MessageID")));

		tap(screen, "imgAddSchedule");
		assertEquals(message("FMACT00017"), dialogMessage());
		// The first insert recorded by the content resolver is the calendar event made by the
		// schedule button.
		ContentValues event = shadowOf(driver.app().getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("Team meeting", event.getAsString(CalendarContract.Events.TITLE));
		assertEquals("Room 3", event.getAsString(CalendarContract.Events.EVENT_LOCATION));

		screen.onBackPressed(); // closes the detail
		list = rows(screen, 2);
		// Back on the list, the order is reversed: Welcome now comes before Team meeting.
		assertTrue(shown(screen).indexOf("TextView txtMsg: Welcome") < shown(screen).indexOf("TextView txtMsg: Team meeting"));
		tapRow(list, 1); // read again: no second confirmation
		// A fixed half-second wait that never succeeds, giving a stray second confirmation time to
		// arrive before the count is checked.
		driver.waitFor(500, () -> null);
		assertEquals(1, server.confirmations.size());
	}

	@Test
	public void pushScreenSearchesAndDeletes() throws Exception {
		// A third server message, of type U and with markup in its title, gives the list three
		// rows.
		server.addPush(new JSONObject("{MSG:{Title:'Server <b>down</b>',Body:'x'},MSG_TYPE:'U'}"));
		PushMessageTabActivity screen = pushScreen(3);
		tap(screen, "imgTab2");
		// In the search tab the filter "e" together with the U box matches one row, Server down.
		type(screen, "edCond", "e");
		tap(screen, "txtU"); // the label toggles its box, which searches
		rows(screen, 1);
		assertTrue(shown(screen).contains("TextView txtMsg: Server down"));
		tap(screen, "chkT");
		// Checking chkT as well widens the result to two rows.
		assertEquals(2, rows(screen, 2).getCount());
		type(screen, "edCond", "meet");
		tap(screen, "imgSearch");
		rows(screen, 1);

		tap(screen, "imgTab1");
		tapRow(rows(screen, 3), 2); // Welcome, in the detail: delete
		// The delete button is looked up inside the detail view, because the screen also has a
		// list delete button with the same id.
		view(screen, "pushDetail").findViewById(view(screen, "imgDelete").getId()).performClick();
		assertEquals(message("FMACT00016"), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		tapRow(rows(screen, 2), 0); // Server down: read
		screen.onBackPressed();
		tap(screen, "imgTab4"); // read messages: Server down
		ListView list = rows(screen, 1);
		tapRow(list, 0);
		// After imgCancel, the delete that follows finds nothing checked.
		tap(screen, "imgCancel");
		tap(screen, "imgDelete"); // nothing checked: no dialog
		assertEquals(null, driver.dialog(300));
		tapRow(list, 0);
		tap(screen, "imgDelete");
		assertEquals("Do you want to delete 1 message(s)?", dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		rows(screen, 0);

		tap(screen, "imgTab1");
		tapRow(rows(screen, 1), 0);
		screen.onBackPressed();
		tap(screen, "imgTab4");
		rows(screen, 1);
		tap(screen, "imgDeleteAll");
		assertEquals("Do you want to delete 1 message(s)?", dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		rows(screen, 0);
	}

	@Test
	public void pushOpenedWhileADetailIsShownTakesItsPlace() throws Exception {
		PushMessageTabActivity screen = pushScreen(2);
		tapRow(rows(screen, 2), 0);
		String id = server.addPush(new JSONObject("{MSG:'Fire drill at 3'}"));
		new Instrumentation().callActivityOnNewIntent(screen, new Intent().putExtra("PUSH_MSG_ID", id));
		assertNotNull(driver.waitFor(WAIT, () -> shown(screen).contains("TextView msg: Fire drill at 3") ? true : null));
	}

	@Test
	public void checkingAllInTheDeleteTabTakesRowsOffScreenToo() throws Exception {
		// 28 more plus the two stored messages make 30 rows, more than the screen lays out at
		// once.
		for (int i = 0; i < 28; i++) server.addPush(new JSONObject("{MSG:'note " + i + "'}"));
		PushMessageTabActivity screen = pushScreen(30);
		ListView list = rows(screen, 30);
		// Marks each row read directly in the store so all 30 show up in the read-messages tab.
		for (int i = 0; i < 30; i++) PushMessageMgr.getSharedInstance().updateReadStatus(list.getAdapter().getItemId(i));
		tap(screen, "imgTab4");
		((PushMessageCursorAdapter) rows(screen, 30).getAdapter()).setAllCheck(true);
		tap(screen, "imgDelete");
		// The count covers all 30, including rows that were never laid out.
		assertEquals("Do you want to delete 30 message(s)?", dialogMessage());
	}

	@Test
	public void pushSettingsDecideSoundAndVibration() throws Exception {
		Activity settings = driver.start(new Intent(driver.app(), SettingPushNotifyActivity.class));
		// The defaults are sound off and vibrate on.
		assertTrue(shown(settings).containsAll(List.of("CheckBox chkPushSound: Sound [ ]", "CheckBox chkPushVibrate: Vibrate [x]")));
		tap(settings, "chkPushSound");
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		push("messageID", "A1", "msg", "loud");
		// With sound switched on as well, the notification uses DEFAULT_ALL.
		assertEquals(Notification.DEFAULT_ALL, notified("loud").defaults);

		settings = driver.start(new Intent(driver.app(), SettingPushNotifyActivity.class));
		tap(settings, "chkPushSound");
		tap(settings, "chkPushVibrate");
		settings.onBackPressed();
		push("messageID", "A2", "msg", "quiet");
		// With both switched off, defaults is 0.
		assertEquals(0, notified("quiet").defaults);
	}

	@Test
	public void remoteCommandsLockWipeAndEraseTheDevice() throws Exception {
		DevicePolicyManager dpm = (DevicePolicyManager) driver.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Making the receiver an active admin lets the device-policy commands act on the shadow
		// device policy manager.
		shadowOf(dpm).setActiveAdmin(new ComponentName(driver.app(), DevicePolicyReceiver.class));
		// After the lock, the test expects the text after the colon in a toast.
		push("messageID", "K1", "msg", "__FM0001:Call the help desk");
		KeyguardManager keyguard = (KeyguardManager) driver.app().getSystemService(Context.KEYGUARD_SERVICE);
		assertNotNull(driver.waitFor(WAIT, () -> keyguard.isKeyguardLocked() ? true : null));
		driver.idle();
		assertEquals("Call the help desk", ShadowToast.getTextOfLatestToast());

		push("messageID", "K3", "msg", "__FM0003");
		assertNotNull(driver.waitFor(WAIT, () -> shadowOf(dpm).getWipeCalledTimes() > 0 ? true : null));

		// An ordinary push before the erase leaves exactly one notification, which shows at the
		// end that the commands posted none.
		push("messageID", "K0", "msg", "keep me");
		notified("keep me");
		UserConfig.getSharedInstance().setUserId("user1");
		push("messageID", "K2", "msg", "__FM0002");
		logged("app data erased");
		assertEquals("", UserConfig.getSharedInstance().getUserId());
		// No databases remain after the erase.
		assertEquals(0, driver.app().databaseList().length);
		assertEquals(1, shadowOf(notifications()).size()); // commands post nothing
	}

	@Test
	public void remoteCommandsSetTheLogLevelAndReport() throws Exception {
		registerDevice("user1", "pass1");
		driver.next(WAIT);
		// Debug logging starts off, and the pushed key=value list is expected to turn it on.
		assertFalse(Logger.getLogger().isDebugEnabled());
		push("messageID", "L4", "msg", "__FM0004:DEBUG=Y;INFO=Y");
		assertNotNull(driver.waitFor(WAIT, () -> Logger.getLogger().isDebugEnabled() ? true : null));

		push("messageID", "L5", "msg", "__FM0005");
		// The report arrives at the server as a LOG request that carries the device id and the
		// current log levels.
		JSONObject log = driver.waitFor(WAIT, () -> server.logs.isEmpty() ? null : server.logs.get(0));
		assertEquals("LOG", log.getString("ProcType"));
		assertEquals("DevicePolicyAction", log.getString("fsp_action"));
		assertEquals(UserConfig.getSharedInstance().getDeviceID(), log.getString("DeviceID"));
		assertTrue(log.getString("LogLevel"), log.getString("LogLevel").contains("DEBUG=Y;INFO=Y;WARN=Y"));

		push("messageID", "L6", "msg", "__FM0006");
		JSONObject apps = driver.waitFor(WAIT, () -> server.logs.size() < 2 ? null : server.logs.get(1));
		assertEquals("APP", apps.getString("ProcType"));
		assertTrue(apps.getString("AppList"), apps.getString("AppList").contains("\"PackageName\":\"com.sz.fspmobile\""));
		// Waits for the line the app logs after sending the app list.
		logged("APP sent");
	}

	/**
	 * Sets fsp_pushVersion, registers, and checks that a token was obtained and sent with the
	 * device request; both push versions must give the same result.
	 */
	private void tokenSent(String pushVersion) {
		AppDriver.setting("fsp_pushVersion", pushVersion);
		registerDevice("user1", "pass1");
		String token = UserConfig.getSharedInstance().getC2dmID();
		assertTrue(token, token.startsWith("push-token-"));
		assertEquals(token, server.deviceRequests.values().iterator().next().token());
		driver.next(WAIT); // the intro goes on to the login screen
	}

	@Test
	public void playServicesTokenIsSentWithTheDeviceRequest() {
		tokenSent("P");
	}

	@Test
	public void firebaseTokenIsSentWithTheDeviceRequest() {
		tokenSent("F");
	}
}
