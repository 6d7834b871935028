package com.sz.fspmobile.activity;

/**
 * 푸시 메세지 처리를 위한 인터페이스
 */
public interface PushMessageActivity {
	/**
	 * 푸시 메시지를 받았을 때 처리
	 * @param jsonData 푸시 메시지
	 */
	void receivedPushMessage(String jsonData);

	/** Requests the push list from the server; false when a request is already pending. */
	boolean getServerPushList();
}
