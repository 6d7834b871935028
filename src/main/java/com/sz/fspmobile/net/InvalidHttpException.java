package com.sz.fspmobile.net;

/**
 * Extends Throwable rather than Exception, so catch (Exception) blocks do not intercept it.
 * Callers must catch it by name or as Throwable.
 */
public class InvalidHttpException extends Throwable {
	
		/**
		 * Constructs a new {@code InvalidHttpException} that includes
		 * the current stack trace.
		 */
		public InvalidHttpException() {
			super();
		}
		
		/**
		 * Constructs a new {@code InvalidHttpException} with the current stack trace
		 * and the specified detail message.
		 *
		 * @param detailMessage
		 *            the detail message for this exception.
		 */
		public InvalidHttpException(String detailMessage) {
			super(detailMessage);
		}
		
		/**
		 * Constructs a new {@code InvalidHttpException} use the specified Throwable
		 */
		public InvalidHttpException(Throwable throwable) {
			super(throwable);
		}
		
		/**
		 * Constructs a new {@code InvalidHttpException} use the specified detail message and Throwable
		 */
		public InvalidHttpException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
		
}
