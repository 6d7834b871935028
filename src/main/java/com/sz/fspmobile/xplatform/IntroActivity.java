package com.sz.fspmobile.xplatform;

import android.content.Intent;

import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.interfaces.MyAppConfig;
import com.sz.fspmobile.util.AppHelper;

import org.json.JSONArray;

/**
 * 개발 도구를 지원하기 위한 인트로 액티비티
 *  - 기존 IntroActivity의 checkStartPage를 수정한다.
 *  - 다운로드한 메뉴가 없다면 xPlatfrom 도구의 설정정보에 따라 시작페이지를 설정한다.
 */
public class IntroActivity extends com.sz.fspmobile.activity.IntroActivity {

    @Override
	protected void checkStartPage() {
        // Goes straight to the download check, so the start page never opens while files are still
        // listed.
        checkStartPageAfterDownMenu();
    }    
    
    /**
     * 개발 도구 설정정보에 따라 시작페이지를 설정한다.
     */    
	protected void checkStartPageForXPlatform() {
		final String url = getGlobal().getServerConfig().getMenuAllUrl();
        String postParamStr = "";
        String option = "cache=y;viewport=n;zoom=n;";
        Intent intent;
        final AppConfig sharedAppConfig = AppConfig.getSharedInstance();
        final MyAppConfig myAppConfig = sharedAppConfig.getMyAppConfig();       
		// Turns on HTTP keep-alive for URL connections in this process before the main page
		// starts.
		System.setProperty("http.keepAlive", "true");
        intent = myAppConfig.getWebMainPageIntent(this, "MAIN", url, postParamStr, option);        
		startActivity(intent);
        // Finishing here removes the intro from the back stack.
        finish();		
	}

    /**
     * 다운로드할 파일 목록이 있으면 핸들러에 메시지(MSG_START_ALL_FILE)를 보내고,
     * 없다면 개발 도구 설정정보에 따라 시작페이지를 설정한다.
     */
	@Override
    protected void checkStartPageAfterDownMenu() {
		JSONArray fileLists = getGlobal().getServerConfig().getFileLists();
        // A null or empty file list skips the handler and opens the main page directly.
        if(fileLists != null && fileLists.length() > 0) {
            this.handler.sendEmptyMessage(AppHelper.MSG_START_ALL_FILE);
        }
        else {
        	checkStartPageForXPlatform();
        }
    }
    
    @Override
    public void callback(int type, String strVal) {    	
        // The end of the menu images runs the file check again and the end of the files opens the
        // main page; other types are ignored.
        switch (type) {
            case AppHelper.MSG_END_ALL_IMAGE:
                checkStartPageAfterDownMenu();
                break;
            case AppHelper.MSG_END_ALL_FILE:
            	checkStartPageForXPlatform();
            	break;

            default:
                break;
        }
    }

}
