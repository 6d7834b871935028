package com.sz.fspmobile.util;

import android.content.Context;

import com.sz.fspmobile.log.Logger;

/**
 * Default uncaught-exception handler: logs the throwable, then hands it on to the previous
 * default handler. The constructor installs it.
 */
public class ThreadCrashHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler previousHandler;

	public ThreadCrashHandler(Context context) {
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// a handler installed by an earlier instance of the application is replaced, not chained
		if (previousHandler instanceof ThreadCrashHandler) {
			previousHandler = ((ThreadCrashHandler) previousHandler).previousHandler;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			Logger.getLogger().writeException("ThreadCrashHandler#uncaughtException(" + thread.getName() + ")", ex);
		} catch (Throwable e) {
			// logging must not hide the original crash
		}
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}
}
