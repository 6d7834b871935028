package com.sz.fspmobile.xplatform;

import com.sz.fspmobile.interfaces.DefaultMyAppConfig;

/**
 * Points the framework to this package's intro page, main page and push notification classes.
 */
public class XPlatformAppConfig extends DefaultMyAppConfig {
	
	@Override
	public String getPushMessageNotificationClassName() {
		return XPlatformPushMessageNotification.class.getName();
	}
	
	@Override
	public String getIntroPage() {
		return IntroActivity.class.getName();
	}
	
	/*
	 * 이 패키지의 WebMainFrameActivity 사용
	 * - 백버튼 처리 로직(종료 안내)
	 * - 앱 종료 시에 Cache 삭제 작업 수행
	 */
	@Override
	public String getWebMainPage() {
		return WebMainFrameActivity.class.getName();
	}	

}
