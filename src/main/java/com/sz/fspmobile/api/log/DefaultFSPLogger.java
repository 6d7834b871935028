/*
 * Adapts FSPApiLogger to the application Logger, looking up Logger.getLogger() on each call and
 * forwarding tag, level, message or exception unchanged.
 */
package com.sz.fspmobile.api.log;

import com.sz.fspmobile.api.spec.FSPApiLogger;
import com.sz.fspmobile.log.Logger;

/**
 * FSPApiLogger writing through the application Logger.
 */
public class DefaultFSPLogger implements FSPApiLogger {

	public void write(String tag, int level, String message) {
		Logger.getLogger().write(tag, level, message);
	}

	public void writeException(String caller, Throwable t) {
		Logger.getLogger().writeException(caller, t);
	}
}
