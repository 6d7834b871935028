package com.sz.fspmobile.api.spec;

/**
 * Logger used by the APIs.
 */
public interface FSPApiLogger {

	/**
	 * Writes a message.
	 * @param tag log tag
	 * @param level android.util.Log level
	 * @param message text written as is
	 */
	public void write(String tag, int level, String message);

	/**
	 * Writes an exception.
	 * @param caller where it was caught
	 * @param t the exception
	 */
	public void writeException(String caller, Throwable t);
}
