package com.sz.fspmobile.activity;

import android.os.Bundle;
import android.webkit.WebSettings;

import com.sz.fspmobile.api.base.WebAttributes;
import com.sz.fspmobile.api.base.WebViewUtility;
import com.sz.fspmobile.util.AppDataUtility;

/**
 * x플랫폼을 로딩합니다. <br>
 * x플랫폼을 구동하기 위한 전용 Activity 입니다.
 */
public class XPlatformActivity extends WebMainFrameActivity {
	private String xpStartUrl = null; // x플랫폼을 로딩할 호출 url
	private boolean isInitXP = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The XPlatform start page is requested as soon as the activity is created. Until it
	    // finishes loading, isInitXP stays false and any sub-screen waits for finishPageLoad.
	    xplatformLoad();
	}

	/**
	 * x플랫폼 Sub 화면을 로딩합니다.
	 */
	private void goPage() {
		// UI 스레드를 실행합니다.
		runOnUiThread(new Runnable(){
		    public void run() {
                // WebView calls must run on the UI thread, so the form.go call is posted there.
                // menuUrl is inserted unchanged between single quotes.
                getCurrentWebView().getWebView().loadUrl("javascript:application.mainframe.childframe.form.go('"
                		+ menuUrl + "');");
            }
        });
    }

	/**
	 *	화면 구성을 담당합니다.<br>
	 *  메뉴 정보, 타이틀 정보에 따라 구성을 합니다.
	 */
	@Override
	void displayMenu() {
		// 메뉴바, 타이틀바, 뒤로가기 버튼을 표시합니다.
		setVisibleMenubar();
		setVisibleTitlebar();
		setVisibleBackButton(true);

		// 웹설정 정보를 구성합니다.
		WebSettings websettings = getCurrentWebView().getWebView().getSettings();
		
        // The back button stays visible unless attrs carry an explicit back value.
        boolean isBackButton = true;

        if (AppDataUtility.isNotNull(attrs)) {
        	getLogger().write("FMSVC00027", attrs);
        	WebAttributes webAttributes = WebViewUtility.parseAttributes(attrs);

        	if (AppDataUtility.isNotNull(webAttributes.getMenubar())) {
                setVisibleMenubar(webAttributes.isMenubar());
            }

            if (AppDataUtility.isNotNull(webAttributes.getTitlebar())) {
                setVisibleTitlebar(webAttributes.isTitlebar());
            }

            if (AppDataUtility.isNotNull(webAttributes.getBack())) {
            	isBackButton = webAttributes.isBack();
            }

            // 웹설정 정보를 구성합니다.
            WebViewUtility.setWebSettings(websettings, webAttributes);
        } else {
        	websettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }

		// 보여줘야 할 메뉴 명을 구성합니다.
        if (AppDataUtility.isNotNull(menuTitle)) {
            setTitleBar(menuTitle, isBackButton);
        } else {
            setTitleBar(getGlobal().getServerConfig().getProjectName(), isBackButton);
        }

     	// x플랫폼이 이미 로딩된 경우 "form.go" 함수를 호출하여 Sub 화면을 보여줍니다.
        if(isInitXP && AppDataUtility.isNotNull(menuUrl)) {
        	// Before the start page has finished loading, this is skipped and finishPageLoad opens
        	// menuUrl instead. That way form.go is never called before the XPlatform form exists.
        	goPage();
        }
	}

	/**
	 * x플랫폼을 구동합니다.
	 */
	void xplatformLoad() {
		// Kept in a field because finishPageLoad compares the finished page URL against this exact
		// string.
		xpStartUrl = getGlobal().getServerConfig().getUrl("local_xp://Run.html");
      	loadUrl(xpStartUrl);
	}

	/**
	 * 웹 화면 로딩이 끝났을 때 호출되는 메소드입니다.
	 * @param pageUrl 완료된 페이지의 주소
	 */
	@Override
	protected void finishPageLoad(String pageUrl) {
		// 호출화면 주소가 x플랫폼과 동일하면
		if(pageUrl.equals(xpStartUrl)) {
			// x플랫폼이 최초 화면으로 로딩하였음을 지정합니다.
			isInitXP = true;

			if(AppDataUtility.isNotNull(menuUrl)) {
				// Sub 화면 주소가 있으면 화면을 호출합니다.
				goPage();
	        }
		}
	}

}
