/*
 * Hosts the main web page in a WebView and exposes the surrounding screen to web-side APIs through
 * the FSPApiActivity callbacks. onCreate sets the title from ServerConfig, configures the WebView
 * with an ApiManager and custom clients, and loads the configured start page. APIs can show or
 * hide the menu bar, title bar, back button and icon, and fix the orientation. They can also
 * replace the back action with a JavaScript function, or launch activities whose results are
 * routed back through currentApi and currentApiRequestCode. onDestroy stops and destroys the
 * WebView and clears the ApiManager.
 */
package com.sz.fspmobile.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sz.fspmobile.BaseActivity;
import com.sz.fspmobile.api.base.ApiManager;
import com.sz.fspmobile.api.base.FSPApiWebChromeClient;
import com.sz.fspmobile.api.spec.FSPApi;
import com.sz.fspmobile.api.spec.FSPApiActivity;
import com.sz.fspmobile.api.spec.FSPApiLogger;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.config.ServerConfig;
import com.sz.fspmobile.util.DialogHelper;
import com.sz.fspmobile.util.ResourceHelper;
import com.sz.fspmobile.view.MenuBarView;

public class HomeWebMainActivity extends BaseActivity
implements FSPApiActivity {

	//业务画面名
	private static final String LAYOUT_ID = "home_web_main";
	
	protected WebView web;
	private ProgressBar progressBar;
	
	//startActivityForResultの制御用のrequestCode
	private int currentApiRequestCode = -1;
	//現在呼び出し中のFSPApi
	private FSPApi currentApi = null;
	//画面Rotateの記憶用
	private Configuration config = null;
	//API制御
	private ApiManager apiManager = null;
	/**
	 * Name of a JavaScript function that takes over back handling when non-empty; set by
	 * overrideBack.
	 */
	private String backFunctionName = "";
	
	private FSPApiLogger fspLogger = null;
	
	@Override
	protected String getLayoutID(){
		return LAYOUT_ID;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ResourceHelper resMgr = getGlobal().getResourceHelper();
		ServerConfig serverCfg = getGlobal().getServerConfig();
		String title = null;
		if (serverCfg != null) {
			title = serverCfg.getProjectName();
		}
		setTitleBar(title, false);
		
		progressBar = (ProgressBar) findViewById(
				resMgr.getItemId("progressBar"));
		
		menubarView = (MenuBarView) findViewById(resMgr.getItemId("menuBar"));
		web = (WebView) findViewById(resMgr.getItemId("mainWebView"));
		
		fspLogger = getLogger();
		
		initMainWebView(web);

		//デフォルト画面
		config = getResources().getConfiguration();
		// With no ServerConfig nothing is loaded, and the title set above stays null.
		if (serverCfg != null) {
			String startURLStr = serverCfg.getUrl(AppConfig.getSharedInstance().getStartPage());
			loadUrl(startURLStr);
		}
	}
	

	private void loadUrl(String urlString){
		web.loadUrl(urlString);
		web.invalidate();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initMainWebView(WebView webview){
		// The ApiManager must exist before MyWebChromeClient is constructed below, since that
		// client takes it as an argument.
		apiManager = new ApiManager(webview, this, this, fspLogger);
		WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // The WebView does not offer to store passwords typed into pages.
        settings.setSavePassword(false);
        settings.setSupportZoom(true);
        settings.setCacheMode(WebSettings.LOAD_NORMAL);
        settings.setBuiltInZoomControls(true);

        webview.setWebViewClient(new FSPWebViewClient());
        webview.setWebChromeClient(new MyWebChromeClient(
				apiManager, fspLogger, this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing config makes getScreenOrientation report ORIENTATION_UNDEFINED after
		// destruction.
		config = null;

		web.stopLoading();
		web.clearView(); 
		try {
			// onPause is called by reflection; if that fails, the stack trace is printed and
			// teardown continues.
			web.getClass().getMethod("onPause").invoke(web, (Object[])null);
		} catch( Exception e ) {
			e.printStackTrace();
		}
		web.freeMemory();
		// destroy is the last WebView call here; web must not be used after this point.
		web.destroy();
		if( apiManager != null){
			apiManager.clear();
			apiManager = null;
		}
		fspLogger = null;
	}
	
	@Override
	protected void pressBack(){
		//指定ファンクションがある場合
		if(backFunctionName != null && !backFunctionName.equals("")){
			web.loadUrl("javascript:" + backFunctionName + "();");
		}
		else if (web != null && web.canGoBack()) {
			web.goBack();
		}
		else {
			DialogHelper.confirmAndClose(
					this, getLogger().getMessage("FMSVC00013"));
		}
	}
	
	//for FSPapi
	@Override
	public void setVisibleMenubar(boolean bVisible) {
		if( menubarView != null) {
			if( bVisible == true) {
				menubarView.setVisibility(View.VISIBLE);
			} else {
				// Hiding plays menu_anim_down, looked up through getLayoutId, before setting GONE;
				// showing the bar has no animation.
				Animation menuAni = AnimationUtils.loadAnimation(
						this,
						getGlobal().getResourceHelper().getLayoutId("menu_anim_down"));
				menubarView.setAnimation(menuAni);
				menuAni.start();
				menubarView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean isShowMenubar(){
		boolean isShow = false;
		if( menubarView != null && menubarView.getVisibility() == View.VISIBLE){
			isShow = true;
		}
		return isShow;
	}
	
	@Override
	public void setVisibleTitlebar(boolean bVisible) {
		if( titlebarView != null) {
			if( bVisible == true) {
				titlebarView.setVisibility(View.VISIBLE);
			} else {
				titlebarView.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public boolean isShowTitlebar(){
		boolean isShow = false;
		if( titlebarView != null && titlebarView.getVisibility() == View.VISIBLE){
			isShow = true;
		}
		return isShow;
	}
	
	@Override
	public int getScreenOrientation(){
		if( config == null){
			return Configuration.ORIENTATION_UNDEFINED;
		}
		else{
			return config.orientation;
		}
	}
	
    //画面Orientationの設定
	/** 
	 * 1：Fix to Portrait 縦向き 
	 * 2：Fix to Landscape 横向き
	 * その他：auto 両方
	 * */
	@Override
	public void setScreenOrientation(int orientation){
	    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    } else {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    }
	}
	
	/** 
	 * 引き戻しボタン制御
	 * */
	@Override
	public void setVisibleBackButton(boolean bVisible){
		if (btnBack != null) {
			if( bVisible == true){
				btnBack.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the button's space in the title bar, unlike the GONE used for
				// the bars and the title icon.
				btnBack.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public boolean isVisibleBackButton(){
		boolean isShow = false;
		if( btnBack != null){
			return (btnBack.getVisibility() == View.VISIBLE);
		}
		return isShow;
	}
	
	@Override
	public void setVisibleTitleIcon(boolean bVisible){
		if( titleBarIcon != null){
			if( bVisible == true){
				titleBarIcon.setVisibility(View.VISIBLE);
			} else {
				titleBarIcon.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public boolean isVisibleTitleIcon(){
		boolean isShow = false;
		if( titleBarIcon != null){
			isShow = (titleBarIcon.getVisibility() == View.VISIBLE);
		} 
		return isShow;
	}
	
	@Override
	public void setTitleText(String value){
		if (titleBarText != null) {
			// A null or empty value leaves the current title unchanged.
			if( value != null && !value.equals("")){
				titleBarText.setText(value);
			}
		}
	}
	
	@Override
	public String getTitleText(){
		String value = "";
		if (titleBarText != null) {
			value = titleBarText.getText().toString();
		}
		return value;
	}

	@Override
	public void startActivityForResult(
			FSPApi callee, Intent intent, int requestCode){
		//コールバックを受け取るためのＡＰＩを記憶する
		currentApiRequestCode = requestCode;
		currentApi = callee;
		
		startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data){
		// A result is forwarded only when its code matches the remembered one. Either way the
		// pending state is reset, so a later result with the same code is dropped.
		if( requestCode == currentApiRequestCode && currentApi != null){
			currentApi.onActivityResult(requestCode, resultCode, data);
		}
		
		//リセット
		currentApiRequestCode = -1;
		currentApi = null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Keeps the latest configuration so getScreenOrientation follows rotations that reach this
		// callback.
		config = newConfig;
    }
	
	@Override	
	public int getHttpTimeOut(){
		return AppConfig.getSharedInstance().getHttpTimeOut();
	}

	/**
	 * back置き換え
	 * */
	@Override
	public void overrideBack(String functionName){
		backFunctionName = functionName;
	}

	@Override
	public void remove() {
	}

	/**
	 * スクリプトをtry/catchで包んで実行する
	 * */
	public void loadJavascript(String script){
		// Wraps the script so a thrown JavaScript error is logged to the console instead of
		// escaping. For example, "f()" is run as javascript:try { f()} catch( e )
		// {console.log('occurs error in callback ' + e);}.
		StringBuffer sb = new StringBuffer("");
		sb.append("try { ").append(script).append("} catch( e ) {")
				.append("console.log('occurs error in callback")
				.append(" ' + e);").append("}");
		web.loadUrl("javascript:" + sb.toString());
	}
	 
	 /**
      * WebViewClient：ページ読み込み時のプログレスバー制御
    **/
    private class FSPWebViewClient extends WebViewClient{
    	@Override  
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { 
        	super.onReceivedError(view, errorCode, description, failingUrl);
        }
        //遷移先は同じWebViewで読み込む
        @Override
        public  boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every navigation is loaded into this same WebView and reported as handled.
			view.loadUrl(url);
        	return true;
		}
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // The bar is shown when a page starts, advanced by MyWebChromeClient.onProgressChanged
            // and hidden when the page finishes.
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
	}

    /**
      * FSPApiWebChromeClient：ダイアログタイトルと進捗表示
    **/
    private class MyWebChromeClient extends FSPApiWebChromeClient{
    	/**
    	 * Set when the client is constructed, from the outer activity's global resource helper.
    	 */
    	private ResourceHelper resMgr = getGlobal().getResourceHelper();

    	public MyWebChromeClient(ApiManager apimanager,
				FSPApiLogger logger, Activity activity) {
			super(apimanager, logger, activity);
		}

		@Override
    	protected Drawable getTitleIcon(){
    		return getResources().getDrawable(resMgr.getDrawableId("icon"));
    	}
    	@Override
    	protected String getAlertTitle(){
			// Dialog titles are string resources looked up by name through the resource helper.
			return getResources().getString(resMgr.getStringId("web_title_alert", true));
    	}
    	@Override
    	protected String getConfirmTitle(){
			return getResources().getString(resMgr.getStringId("web_title_confirm", true));
    	}
    	
    	@Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            if (progressBar != null) {
                progressBar.setProgress(newProgress);
            }
        }
	}
}
