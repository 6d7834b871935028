package com.sz.fspmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays Android's part for tests and the start command: launches the app from its launcher
 * entry, runs the main looper while the app's background threads work, and follows each activity
 * the app starts. Also describes a screen as text and saves it as a PNG.
 */
public class AppDriver {

	public Activity current;
	private Dialog lastDialog;

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the launcher activity as the home screen would. */
	public Activity launch() {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(intent);
	}

	public Activity start(Intent intent) {
		if (services.isEmpty()) registerBoundServices();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			current = Robolectric.buildActivity(cls, intent).setup().get();
			idle();
			return current;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Seeds AppConfig's value cache, which AppConfig reads before the resources. */
	@SuppressWarnings("unchecked")
	public static void setting(String key, String value) {
		((Map<String, Object>) readField("com.sz.fspmobile.config.AppConfig", "valueMap",
				com.sz.fspmobile.config.AppConfig.getSharedInstance())).put(key, value);
	}

	/** Forgets the app's process-wide singletons, as a new process would (see AppTestRunner). */
	public static void resetStatics() {
		String[][] fields = {
			{"com.sz.fspmobile.config.AppConfig", "sharedInstance"},
			{"com.sz.fspmobile.config.UserConfig", "sharedInstance"},
			{"com.sz.fspmobile.log.Logger", "logger"},
			{"com.sz.fspmobile.log.MessageHelper", "instance"},
			{"com.sz.fspmobile.util.MenuImageHelper", "sharedInstance"},
			{"com.sz.fspmobile.db.DatabaseAdapter", "instance"},
			{"com.sz.fspmobile.db.PushMessageMgr", "sharedInstance"},
			{"com.sz.fspmobile.api.base.ApiHelper", "instance"},
			{"com.sz.fspmobile.api.base.ExtApiHelper", "instance"},
		};
		for (String[] f : fields) setStatic(f[0], f[1], null);
	}

	private static Field field(String cls, String name) throws Exception {
		Field f = Class.forName(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object readField(String cls, String name, Object target) {
		try {
			return field(cls, name).get(target);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void setStatic(String cls, String name, Object value) {
		try {
			field(cls, name).set(null, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Hands a finished activity's result back to the activity that started it for a result, as
	 * Android does when the child finishes.
	 */
	public void returnResult(Activity parent, Activity child) {
		ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** The intent of the next activity the app starts, not started; null when none in time. */
	public Intent nextIntent(long timeoutMs) {
		return waitFor(timeoutMs, () -> shadowOf(app()).getNextStartedActivity());
	}

	/** Runs the main looper, and starts each service the app asked for, as Android would. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		while ((service = shadowOf(app()).getNextStartedService()) != null) {
			service(service.getComponent().getClassName()).withIntent(service).startCommand(0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A service that stopped itself and has no binding left ends, as on Android; the next
		// start or bind reaches a new one. (The app binds only the screen-lock service.)
		for (String name : new ArrayList<String>(services.keySet())) {
			if (shadowOf(services.get(name).get()).isStoppedBySelf() && shadowOf(app()).getBoundServiceConnections().isEmpty()) {
				services.remove(name).destroy();
				bindable(name);
			}
		}
	}

	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int startId = 0;

	/** The app's running service of that class, created on first use. */
	public ServiceController<? extends Service> service(String className) {
		ServiceController<? extends Service> controller = services.get(className);
		if (controller == null) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(className);
				controller = Robolectric.buildService(cls).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(className, controller);
		}
		return controller;
	}

	/** Lets bindService reach the app's bindable services, as Android would. */
	private void registerBoundServices() {
		try {
			PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_SERVICES);
			for (ServiceInfo si : info.services) bindable(si.name);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void bindable(String className) {
		ComponentName name = new ComponentName(app().getPackageName(), className);
		IBinder binder = service(className).get().onBind(new Intent().setComponent(name));
		if (binder != null) shadowOf(app()).setComponentNameAndServiceForBindService(name, binder);
	}

	/** The next activity the app starts, started for real; null when none is started in time. */
	public Activity next(long timeoutMs) {
		Intent intent = nextIntent(timeoutMs);
		return intent == null ? null : start(intent);
	}

	/** A dialog shown since the last call, or null when none is shown in time. */
	public Dialog dialog(long timeoutMs) {
		Dialog d = waitFor(timeoutMs, () -> {
			Dialog latest = ShadowDialog.getLatestDialog();
			return latest != null && latest != lastDialog && latest.isShowing() ? latest : null;
		});
		if (d != null) lastDialog = d;
		return d;
	}

	public interface Probe<T> { T get(); }

	/** Runs the main looper and gives background threads real time until the probe answers. */
	public <T> T waitFor(long timeoutMs, Probe<T> probe) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			T value = probe.get();
			if (value != null || System.currentTimeMillis() > end) return value;
			try { Thread.sleep(20); } catch (InterruptedException e) { return null; }
		}
	}

	/** The visible texts and controls of a view tree, one per line. */
	public static List<String> describe(View root) {
		List<String> out = new ArrayList<String>();
		describe(root, out);
		return out;
	}

	private static void describe(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		String id = v.getId() > 0 ? idName(v) : "";
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String text = t.getText().toString();
			if (v instanceof EditText && text.isEmpty() && t.getHint() != null) text = "hint: " + t.getHint();
			if (v instanceof CompoundButton) text += ((CompoundButton) v).isChecked() ? " [x]" : " [ ]";
			if (!text.isEmpty() || v.isClickable()) out.add(v.getClass().getSimpleName() + " " + id + ": " + text);
		} else if (v instanceof ImageView && (v.isClickable() || !id.isEmpty())) {
			out.add(v.getClass().getSimpleName() + " " + id);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) describe(g.getChildAt(i), out);
		}
	}

	private static String idName(View v) {
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return "#" + v.getId();
		}
	}

	/** Draws the view tree into a PNG file. */
	public static void savePng(View root, File file) throws Exception {
		int w = root.getWidth(), h = root.getHeight();
		if (w <= 0 || h <= 0) {
			w = 480; h = 800;
			root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, w, h);
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		} finally {
			os.close();
		}
	}
}
