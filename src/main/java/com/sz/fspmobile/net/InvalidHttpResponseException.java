/*
 * Carries an HTTP response code and a detail message. The three-argument constructor also keeps
 * the sent data; after the two-argument constructor, getSendData returns null.
 */
package com.sz.fspmobile.net;

public class InvalidHttpResponseException extends Throwable {
	
		private int resCode;
		private String sendData;
	
		public InvalidHttpResponseException(int responseCode, String detailMessage) {
			super(detailMessage);
			resCode = responseCode;
		}
		
		public InvalidHttpResponseException(int responseCode, String detailMessage, String sendData) {
			super(detailMessage);
			resCode = responseCode;
			this.sendData = sendData;
		}
	
		public int getResponseCode() {
			return resCode;
		}
		
		public String getSendData() {
			return sendData;
		}
		
}
