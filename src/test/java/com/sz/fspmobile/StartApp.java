package com.sz.fspmobile;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.sz.fspmobile.stub.StubServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the replacement server and the app from its launcher under Robolectric, prints each
 * screen and dialog the app shows and saves it as a PNG under target/screens, until the app waits
 * for the user. Not part of the test run.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private int shot = 0;

	@Test
	public void start() throws Exception {
		StubServer.start();
		AppDriver driver = new AppDriver();
		Activity activity = driver.launch();
		while (activity != null) {
			show(activity.getClass().getName(), activity.getWindow().getDecorView());
			Dialog dialog;
			while ((dialog = driver.dialog(1000)) != null) {
				show("dialog on " + activity.getClass().getSimpleName(), dialog.getWindow().getDecorView());
			}
			activity = driver.next(Long.getLong("wait", 5000));
		}
		System.out.println("== the app waits for the user");
	}

	private void show(String title, View root) throws Exception {
		File png = new File("target/screens", String.format("%02d-%s.png", ++shot, title.replaceAll("[^A-Za-z0-9.]+", "_")));
		AppDriver.savePng(root, png);
		System.out.println("== screen " + shot + ": " + title + "  (" + png + ")");
		for (String line : AppDriver.describe(root)) System.out.println("   " + line);
	}
}
