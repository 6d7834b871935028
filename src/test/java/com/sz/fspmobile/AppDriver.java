package com.sz.fspmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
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
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the app starts, started for real; null when none is started in time. */
	public Activity next(long timeoutMs) {
		Intent intent = waitFor(timeoutMs, () -> shadowOf(app()).getNextStartedActivity());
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
