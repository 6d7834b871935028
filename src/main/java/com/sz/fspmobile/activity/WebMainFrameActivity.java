/*
 * Hosts menu pages in a stack of FSPWebView instances layered in one FrameLayout, where the last
 * view is the one shown and acted on. Each web view gets its own ApiManager, kept in mApiManagers
 * in step with mWebViewLists, and lifecycle changes reach all of them as numeric statuses. A menu
 * comes in through Intent extras: displayMenu applies its attribute string to the bars and web
 * settings, then loadUrl opens the resolved address. Pages opening a new window push a child view,
 * and back walks history, then pops a child, then runs a page-given function or closes the
 * activity.
 */
package com.sz.fspmobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sz.fspmobile.BaseActivity;
import com.sz.fspmobile.api.base.ApiManager;
import com.sz.fspmobile.api.base.FSPApiWebChromeClient;
import com.sz.fspmobile.api.base.FSPApiWebViewClient;
import com.sz.fspmobile.api.base.WebAttributes;
import com.sz.fspmobile.api.base.WebViewUtility;
import com.sz.fspmobile.api.spec.FSPApi;
import com.sz.fspmobile.api.spec.FSPApiActivity;
import com.sz.fspmobile.api.spec.FSPApiLogger;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.log.Logger;
import com.sz.fspmobile.util.AppDataUtility;
import com.sz.fspmobile.util.ResourceHelper;
import com.sz.fspmobile.view.FSPWebView;

import java.util.LinkedList;

public class WebMainFrameActivity extends BaseActivity implements FSPApiActivity 
{
	/**
	 * Message key for every log line FSPWebViewClient writes, with the callback name and a URL or
	 * detail as arguments.
	 */
	static final String MSG_FMSVC00029 = "FMSVC00029";
	
	private static final String LAYOUT_ID = "web_main";
	
	/**
	 * Stack of open web views: the first is the one made in onCreate, and the last entry is the
	 * current one. onCreateWindow adds children on top.
	 */
	protected LinkedList<FSPWebView> mWebViewLists = new LinkedList<FSPWebView>();
	
	/**
	 * Script URLs, each rewritten by the server config in onCreate, that are passed with
	 * loadScriptName to WebViewUtility.loadJavaScript after every finished page.
	 */
	protected String[] scriptFiles = null;

	protected String loadScriptName = null;
	
	/**
	 * The single pending request started through startActivityForResult with an FSPApi; -1 and
	 * null mean nothing is pending.
	 */
	protected int currentApiRequestCode = -1;
	protected FSPApi currentApi = null;
	private Configuration config = null;
	
	/**
	 * ApiManager of the most recently created web view, replaced on each initMainWebView call; the
	 * chrome client of that view is built with it.
	 */
	protected ApiManager apiManager = null;
	// The ApiManager of each view in mWebViewLists, in the same order.
	protected LinkedList<ApiManager> mApiManagers = new LinkedList<ApiManager>();
	
	// Set by loadUrl when a page is already shown; onPageFinished then clears the history.
	protected boolean clearHistoryOnLoad = false;
	
	/**
	 * JavaScript function name set by overrideBack; when it is non-empty, back on the last view
	 * calls it instead of closing.
	 */
	protected String backFunctionName = "";
	
	protected FSPApiLogger fspLogger = null;
	
	protected String menuTitle = "";
	protected String menuUrl = "";
	protected String attrs = "";
	protected String menuID = "";
	
	/**
	 * Attributes parsed from the menu's attribute string, or null when that string was empty;
	 * remove reads it to decide whether to clear the cache.
	 */
	protected WebAttributes mCurrentWebAttr = null;
	
	protected ImageView mProcessBack = null;
	protected FrameLayout mWebViewLayout = null;
	
	/**
	 * One client instance, shared by every web view this activity creates.
	 */
	protected FSPWebViewClient mFSPWebViewClient = null;
	
	@Override
	protected String getLayoutID() {
		return LAYOUT_ID;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ResourceHelper r = getGlobal().getResourceHelper();
		
		// A negative id means the layout has no progress overlay, and mProcessBack stays null; the
		// page callbacks check for that.
		int progress_id = r.getItemId("progressBack");
		if( progress_id >= 0 ){
			mProcessBack = (ImageView)findViewById( progress_id );
			mProcessBack.setVisibility(View.GONE);
		}
		
		fspLogger = getLogger();
		// If the layout lacks the container, mWebViewLayout stays null and createWebView makes no
		// view.
		int webViewID = r.getItemId("webViewLayout");
		if(webViewID > 0){
			mWebViewLayout = (FrameLayout)findViewById(webViewID);
		}

		// The shared client must exist before createWebView, because initMainWebView attaches it
		// to the new view.
		mFSPWebViewClient = new FSPWebViewClient(WebMainFrameActivity.this);
		createWebView(false);
		
		try 
		{
			// Any lookup failure here is logged and the activity goes on; fields not yet set stay
			// null.
			int idScriptFiles = r.getArrayId("includeScriptFiles");
			scriptFiles = getResources().getStringArray( idScriptFiles );
			for( int i = 0; scriptFiles != null && i < scriptFiles.length; i++ ){
				// Each entry is replaced in place with the server config's getUrl result; the loop
				// condition also guards against a null array.
				scriptFiles[i] = getGlobal().getServerConfig().getUrl(scriptFiles[i]);
			}
			
			int idLoadScriptName = r.getStringId("loadScriptName", true);
			loadScriptName = getResources().getString( idLoadScriptName );
			
		} catch( Exception e ) { 
			getLogger().writeException("WebMainFrameActivity#loadScriptInfo", e); 
		}
		
		// Kept so getScreenOrientation can answer; onConfigurationChanged replaces it later.
		config = getResources().getConfiguration();

		Intent menuIntent = getIntent();
		// Without extras no menu is shown, and the web view stays empty until an Intent with a
		// menu arrives.
		if( menuIntent != null && menuIntent.getExtras() != null ){
			Bundle b = menuIntent.getExtras();
			
			menuTitle = b.getString("MenuName");
	        menuUrl = b.getString("MenuUrl");
	        attrs = b.getString("MenuAttrs");
	        menuID = b.getString("MenuID");
	        
	        displayMenu();
		}

		// Status 1 is sent after the first view and its ApiManager exist, so that manager receives
		// it.
		fireOnStatusChagned( 1, menuIntent);
	}
	
	protected void fireOnStatusChagned(int status, Intent intent){
		// Managers of every view, main and children, get the same status and Intent in stack
		// order.
		for(ApiManager manager : mApiManagers){
			manager.onStatusChanged(status, intent);
		}
		
	}

	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
		
		String action = intent.getAction();
		// Only an Intent with no action carries a new menu; an Intent with any other action is
		// only forwarded as status 10.
		if(action == null || action.equals("")){
			Bundle extras = intent.getExtras();
			menuTitle = extras.getString( "MenuName" );
			menuUrl = extras.getString( "MenuUrl" );
			attrs = extras.getString("MenuAttrs");
			menuID = extras.getString( "MenuID" );
			
			displayMenu();			
		}
		fireOnStatusChagned(10, intent);
	}
	
	/**
	 * Builds a view, wires it through initMainWebView, which also registers its ApiManager, and
	 * pushes it on top of both the stack and the layout so it becomes current. Returns null and
	 * adds nothing when there is no container.
	 */
	protected FSPWebView createWebView(boolean isChildView){
		if(mWebViewLayout == null){
			return null;
		}
		else {
			FSPWebView fspWeb = new FSPWebView(WebMainFrameActivity.this);
			fspWeb.setChildView(isChildView);
			initMainWebView(fspWeb);
			mWebViewLists.add(fspWeb);
			mWebViewLayout.addView(fspWeb, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			return fspWeb;
		}
	}
	
	/**
	 * Pops the top view and its ApiManager together so the two lists stay aligned; with one view
	 * left, this removes the main view too.
	 */
	protected void removeWebView(){
		if(mWebViewLists.size() <= 0)
			return;
		FSPWebView fspWeb = mWebViewLists.removeLast();
		fspWeb.destoryWeb();
		mApiManagers.removeLast().clear();
		mWebViewLayout.removeView(fspWeb);
	}
	
	/**
	 * Works from the top down, destroying each view and clearing its manager before taking the
	 * view off the layout.
	 */
	protected void removeAllWebViews(){
		if(mWebViewLists.size() <= 0)
			return;
		while(mWebViewLists.size() > 0){
			FSPWebView fspWeb = mWebViewLists.removeLast();
			fspWeb.destoryWeb();
			mApiManagers.removeLast().clear();
			mWebViewLayout.removeView(fspWeb);
		}
	}
	
	/**
	 * Leaves only the first view; with one view or none there is nothing to do.
	 */
	protected void removeAllChildWebViews(){
		if(mWebViewLists.size() <= 1)
			return;
		while(mWebViewLists.size() > 1){
			FSPWebView fspWeb = mWebViewLists.removeLast();
			fspWeb.destoryWeb();
			mApiManagers.removeLast().clear();
			mWebViewLayout.removeView(fspWeb);
		}			
	}
	
	protected int getWebViewListCount(){
		return mWebViewLists.size();
	}
	
	protected FSPWebView getCurrentWebView(){
		if(mWebViewLists.size() <= 0)
			return null;
		// The top of the stack is the visible view, since later views are added over earlier ones
		// in the FrameLayout.
		return mWebViewLists.getLast();
	}
	
	/**
	 * Resets the bars and the back button, then lets each attribute present in attrs override
	 * them. For example, an attribute string that sets only the title bar changes that bar, while
	 * the menu bar keeps its reset state and back stays visible.
	 */
	void displayMenu(){
		setVisibleMenubar();
		setVisibleTitlebar();
		setVisibleBackButton(true);
		
		mCurrentWebAttr = null;
		// Settings belong to the current view, so the attributes of a menu opened while a child is
		// on top go to that child.
		WebSettings setting = getCurrentWebView().getWebView().getSettings();
		Logger logger = getLogger();
		
		boolean back_visible = true;
		if( AppDataUtility.isNotNull(attrs) ) 
		{
			logger.write("FMSVC00027", attrs);
			mCurrentWebAttr = WebViewUtility.parseAttributes(attrs);

			if( AppDataUtility.isNotNull(mCurrentWebAttr.getMenubar()) ) {
				setVisibleMenubar( mCurrentWebAttr.isMenubar() );
			}
			
			if( AppDataUtility.isNotNull(mCurrentWebAttr.getTitlebar()) ) {
				setVisibleTitlebar( mCurrentWebAttr.isTitlebar() );
			}
			
			if( AppDataUtility.isNotNull(mCurrentWebAttr.getBack()) ) {
				back_visible = mCurrentWebAttr.isBack();
			}
			
			WebViewUtility.setWebSettings(setting, mCurrentWebAttr);
		}
		else{
			// Without attributes the cache mode is set back to the default, undoing any cache
			// setting an earlier menu applied to this view.
			setting.setCacheMode(WebSettings.LOAD_DEFAULT);			
		}
		
		if( AppDataUtility.isNotNull(menuTitle) ) {
			setTitleBar( menuTitle, back_visible );
		}
		else{ 
			// Falls back to the project name, or to an empty title when no server config is
			// loaded.
			setTitleBar( getGlobal().getServerConfig() == null ? "" : getGlobal().getServerConfig().getProjectName(), back_visible );
		}
		
		// The menu URL is resolved first by the server config and then passed, with the menu ID
		// and attributes, to the app config, which may rewrite it. Nothing loads without a server
		// config.
		if( AppDataUtility.isNotNull(menuUrl) && getGlobal().getServerConfig() != null ) 
		{
			String url = getGlobal().getServerConfig().getUrl(menuUrl);
			url = AppConfig.getSharedInstance().getMyAppConfig().getMenuUrl( menuID, url, attrs );
			loadUrl(url);
		}		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		fireOnStatusChagned(2, getIntent());
		
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		fireOnStatusChagned(5, getIntent());
	}
	
	/**
	 * Fallbacks run in order: page history first, then closing a child view, and only on the last
	 * view the back function or remove.
	 */
	@Override
	protected void pressBack()
	{
		FSPWebView currentView = getCurrentWebView();
		WebView web = currentView.getWebView();
		if( web != null && web.canGoBack() ){
			web.goBack();
		}
		else{
			if(getWebViewListCount() <= 1){
				// An empty name closes the activity; otherwise the page function is called with no
				// arguments, e.g. overrideBack("goHome") makes back run javascript:goHome();.
				if( backFunctionName == null || backFunctionName.equals("") ) remove();
				else currentView.getWebView().loadUrl( "javascript:" + backFunctionName + "();" );
			} else {
				removeWebView();
			}
		}
	}

	public void loadJavascript(String script)
	{
		FSPWebView currentView = getCurrentWebView();
		currentView.loadJavascript(script);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		config = null;
		// Status 6 reaches the ApiManager of each view. The views are destroyed and their
		// managers cleared before apiManager is dropped.
		fireOnStatusChagned( 6, getIntent());
		removeAllWebViews();
		if(apiManager != null){
			apiManager.clear();
			apiManager = null;
		}
		
		fspLogger = null;
		mWebViewLayout = null;
		mFSPWebViewClient = null;
	}

	void loadUrl(String url)
	{
		FSPWebView currentView = getCurrentWebView();
		WebView web = currentView.getWebView();
		// History is cleared once the new page has loaded (onPageFinished), so goBack in pressBack
		// cannot return to pages of the menu shown before.
		clearHistoryOnLoad = web.getUrl() != null;
		web.loadUrl(url);
		web.invalidate();
	}
	
	protected void initMainWebView(FSPWebView fspWebView)
	{
		WebView web = fspWebView.getWebView();
		
		// A new ApiManager is created for every web view, kept with it in mApiManagers and set in
		// the field. getWebChromeClient reads that field, so this has to run before the chrome
		// client is set below.
		apiManager = new ApiManager(web, this, WebMainFrameActivity.this, fspLogger);
		mApiManagers.add(apiManager);
		
		WebSettings settings = web.getSettings();
		
		try{
			// A failure in the shared defaults is logged and ignored, so the settings below are
			// still applied.
			WebViewUtility.initWebSettings(settings);
		}catch(Throwable e){
			getLogger().writeException("WebView#Settings", e);
		}
		
		web.setWebViewClient(mFSPWebViewClient);
		

		// Each view gets its own chrome client, tied to that view so progress and title updates go
		// to it.
		web.setWebChromeClient( getWebChromeClient(fspWebView) );
		
		// 다운로드 URL은 외부 앱(ACTION_VIEW)으로 넘긴다
		web.setDownloadListener(new android.webkit.DownloadListener() {
		    @Override
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setData(Uri.parse(url));
		        try {
		            startActivity(intent);
		        } catch (ActivityNotFoundException e) {
		            getLogger().writeException("WebMainFrameActivity#onDownloadStart", e);
		        }
		    }
		});
		
		// Lets pages request new windows, which arrive at onCreateWindow and are answered with a
		// child view.
		web.getSettings().setSupportMultipleWindows(true);
		web.getSettings().setAllowFileAccess(true);
		web.getSettings().setDomStorageEnabled(true);
		web.getSettings().setDatabaseEnabled(true);
		
		// Only before KitKat is a database path given: the app's private databases directory.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT){
			web.getSettings().setDatabasePath( "/data/data/" + web.getContext().getPackageName() + "/databases/" );
		}
		
		web.getSettings().setUseWideViewPort(false);
		web.getSettings().setLoadWithOverviewMode(true);
		
		// Hardware layers are used from KitKat on, a software layer from Honeycomb up to KitKat,
		// and older versions keep the default.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
			web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
	
	/**
	 * Chrome client for one web view: it supplies the dialog icon and titles from resources, and
	 * routes progress, title and window requests to this activity's view stack.
	 */
	private class MyWebChromeClient extends FSPApiWebChromeClient {
		
		private ResourceHelper resMgr = null;
		
		private FSPWebView fspWebView = null;

		public MyWebChromeClient(ApiManager apiMgr, FSPApiLogger log, Activity activity) 
		{
			super(apiMgr, log, activity);
			resMgr = getGlobal().getResourceHelper();
		}
		
		public void setFSPWebView(FSPWebView fspWeb){
			fspWebView = fspWeb;
		}

		protected Drawable getTitleIcon() {
			return getResources().getDrawable( resMgr.getDrawableId("icon")  );
		}

		protected String getAlertTitle() {
			int alertTileId = resMgr.getStringId("web_title_alert", true);
			return getResources().getString( alertTileId );
		}

		protected String getConfirmTitle() {			
			int confirmTitleId = resMgr.getStringId("web_title_confirm", true);
			return getResources().getString( confirmTitleId );
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress){
			super.onProgressChanged(view, newProgress);
			// fspWebView is null until setFSPWebView is called, so callbacks that come before that
			// are ignored.
			if(fspWebView != null){
				fspWebView.setProgress( newProgress );
			}
		}
		
		@Override
		public boolean onCreateWindow( WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg ) {
			// The child is pushed on top and becomes current; handing it back through the
			// transport makes the WebView load the new window's content into it.
			FSPWebView fspWeb = createWebView(true);
			WebView newWeb = fspWeb.getWebView();
			  
			WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
			transport.setWebView(newWeb);
			resultMsg.sendToTarget();
			return true;
		}
		
		@Override
		public void onCloseWindow(WebView window){
			// Removes the top view, whatever window is passed in.
			removeWebView();
			
			super.onCloseWindow(window);
		}
		
		@Override
		public void onReceivedTitle(WebView view, String title){
			super.onReceivedTitle(view, title);
			if(fspWebView != null){
				fspWebView.setTitle( title );
			}
		}
	}	

	/**
	 * Overridable hook; the default builds a MyWebChromeClient with the current apiManager, which
	 * initMainWebView has just set for this view.
	 */
	protected WebChromeClient getWebChromeClient(FSPWebView fspWebView) 
	{
		MyWebChromeClient myChromeClient = new MyWebChromeClient(apiManager, fspLogger, WebMainFrameActivity.this);
		
		myChromeClient.setFSPWebView(fspWebView);
		
		return myChromeClient;
	}
	
	/**
	 * Client shared by all views: it logs each callback, drives the progress indicators and clears
	 * history after a menu change.
	 */
	private class FSPWebViewClient extends FSPApiWebViewClient
	{
		private FSPWebViewClient(Activity activity)
		{
			super(activity);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
		{
			WebMainFrameActivity.this.getLogger().write(MSG_FMSVC00029, new String[]{"onReceivedError", description});
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			WebMainFrameActivity.this.getLogger().write(MSG_FMSVC00029, new String[]{"shouldOverrideUrlLoading", url});
			
			// Returning true marks the blank page as handled, so the view does not navigate to it.
			if( url.equals("about:blank") ) return true;
			
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			super.onPageStarted(view, url, favicon);
			
			WebMainFrameActivity.this.getLogger().write(MSG_FMSVC00029, new String[]{"onPageStarted", url});
			
			// Progress is shown on the top view, which is not necessarily the view that fired the
			// callback.
			FSPWebView currentWebView = getCurrentWebView();
			if(currentWebView != null){
				currentWebView.setProgressVisibility(View.VISIBLE);
			}
			
			if(mProcessBack != null){
				mProcessBack.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) 
		{
			super.onPageFinished(view, url);
			
			WebMainFrameActivity.this.getLogger().write(MSG_FMSVC00029, new String[]{"onPageFinished", url});

			FSPWebView currentWebView = getCurrentWebView();
			if(currentWebView != null){
				currentWebView.setProgressVisibility(View.INVISIBLE);
			}
			
			if(mProcessBack != null){
				mProcessBack.setVisibility(View.GONE);
			}
			
			// Consumes the flag set by loadUrl, so only the first page finished after a menu load
			// clears the history.
			if(clearHistoryOnLoad){
				clearHistoryOnLoad = false;
				view.clearHistory();
			}
			
			// The extra scripts are loaded after every finished page, and then the activity's own
			// post-load hook runs.
			WebViewUtility.loadJavaScript(view, scriptFiles, loadScriptName);
			WebMainFrameActivity.this.finishPageLoad(url);
		}

		protected String getErrorPageUrl() {
			return null;
		}
		
		@Override
		public void onLoadResource(WebView view, String url) 
		{
			super.onLoadResource(view, url);
			
			WebMainFrameActivity.this.getLogger().write(MSG_FMSVC00029, new String[]{"onLoadResource", url});
		}
		
		/**
		 * Logs the primary error code, then leaves the choice to the user: cancel stops the load
		 * and OK continues it.
		 */
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) 
		{
			WebMainFrameActivity.this.getLogger().write(MSG_FMSVC00029, new String[]{"onReceivedSslError", String.valueOf( error.getPrimaryError() )});
			
			AlertDialog.Builder builder = new AlertDialog.Builder(WebMainFrameActivity.this);
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    handler.cancel();
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    handler.proceed();
                }
            });
            // Built-in default message, replaced by the sslErrorAlertMessage string resource when
            // one is found.
            String message = "안전하지 않은 컨텐츠입니다. 계속 진행 하시겠습니까?";
            int id = getGlobal().getResourceHelper().getStringId("sslErrorAlertMessage", true);
            if( id >= 0 ) message = getResources().getString(id);
            builder.setMessage(message);
            builder.show();
		}
	}
	
	/**
	 * Showing is immediate; hiding plays the animation loaded from the menu_anim_down resource and
	 * sets the bar to GONE. Nothing happens when the layout has no menu bar.
	 */
	public void setVisibleMenubar(boolean visible) {
		if(menubarView != null) {
			if(visible) {
				menubarView.setVisibility(View.VISIBLE);
			} else {
				int id = getGlobal().getResourceHelper().getLayoutId("menu_anim_down");
				
				Animation anim = AnimationUtils.loadAnimation(this, id);
				menubarView.setAnimation(anim);
				anim.start();
				
				menubarView.setVisibility(View.GONE);
			}
		}
	}
	
	public boolean isShowMenubar() {
		if(menubarView != null) {
			if(menubarView.getVisibility() == View.VISIBLE) {
				return true;
			}
		}
		return false;
	}
	
	public void setVisibleTitlebar(boolean visible)
	{
		if(titlebarView != null) {
			if(visible) {
				titlebarView.setVisibility(View.VISIBLE);
			} else {
				titlebarView.setVisibility(View.GONE);
			}
		}
	}
	
	public boolean isShowTitlebar() {
		if(titlebarView != null) {
			if(titlebarView.getVisibility() == View.VISIBLE) {
				return true;
			}
		}
		return false;
	}
	
	public int getScreenOrientation() {
		// Returns ORIENTATION_UNDEFINED before onCreate and after onDestroy, when config is null.
		if(config == null) {
			return Configuration.ORIENTATION_UNDEFINED;
		} else {
			return config.orientation;
		}
	}
	
	public void setScreenOrientation(int orientation) {
		// Takes the values getScreenOrientation returns. Any other value lets the sensor decide.
		if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	/**
	 * INVISIBLE keeps the button's space in the title bar, unlike the bars above, which use GONE.
	 */
	public void setVisibleBackButton(boolean visible) {
		if(btnBack != null) {
			if(visible) {
				btnBack.setVisibility(View.VISIBLE);
			} else {
				btnBack.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public boolean isVisibleBackButton() {
		if(btnBack != null) {
			if(btnBack.getVisibility() == View.VISIBLE) {
				return true;
			}
		}
		return false;
	}
	
	public void setVisibleTitleIcon(boolean visible) {
		if(titleBarIcon != null) {
			if(visible) {
				titleBarIcon.setVisibility(View.VISIBLE);
			} else {
				titleBarIcon.setVisibility(View.GONE);
			}
		}
	}
	
	public boolean isVisibleTitleIcon() {
		if(titleBarIcon != null) {
			if(titleBarIcon.getVisibility() == View.VISIBLE) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A null or empty title leaves the current text in place.
	 */
	public void setTitleText(String title) {
		if(titleBarText != null) {
			if(title != null && !title.equals("")) {
				titleBarText.setText(title);
			}
		}
	}
	
	public String getTitleText() {
		if(titleBarText != null) {
			return titleBarText.getText().toString();
		} else {
			return "";
		}
	}
	
	/**
	 * Remembers the caller and request code so onActivityResult can route the result; a second
	 * call made before a result arrives replaces the first.
	 */
	public void startActivityForResult(FSPApi callerAPI, Intent intent, int requestCode) {
		currentApiRequestCode = requestCode;
		currentApi = callerAPI;
		startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a matching code reaches the API, but the pending state is cleared for every result.
		// Example: with code 7 pending, a result for 3 drops the pending request without calling
		// the API.
		if(requestCode == currentApiRequestCode && currentApi != null) {
			currentApi.onActivityResult(requestCode, resultCode, data);
		}
		currentApiRequestCode = -1;
		currentApi = null;
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        config = newConfig;
    }
	
	public int getHttpTimeOut() 
	{
		return AppConfig.getSharedInstance().getHttpTimeOut();
    }

	/**
	 * A null or empty name restores the default back behavior of closing.
	 */
	public void overrideBack(String funcName) {
		backFunctionName = funcName;
	}
	
	/**
	 * When the menu attributes ask for cache clearing, the form data and the cache of the current
	 * view, disk files included, are cleared before finishing.
	 */
	public void remove() {
		if( mCurrentWebAttr != null && mCurrentWebAttr.isClearCache() )
		{
			FSPWebView currentView = getCurrentWebView();
			WebView web = currentView.getWebView();
			web.clearFormData();
			web.clearCache( true );
		}
		
		finish();
	}
	
	protected void finishPageLoad(String url){
		if( url.indexOf("XPLATFORM") != -1){
			if( url.indexOf("?") != -1 ){
				String command = url.substring( url.indexOf("?")+1 );
				loadJavascript("fn_movePage(" + toJavascriptString(command) + ");");
			}
		}
	}
	
	private static String toJavascriptString(String value) {
		StringBuilder sb = new StringBuilder(value.length() + 2);
		sb.append('\'');
		for( int i = 0; i < value.length(); i++ ){
			char c = value.charAt(i);
			if( (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ){
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		sb.append('\'');
		return sb.toString();
	}
}
