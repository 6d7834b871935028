/*
 * Extends the main web screen with a startup progress panel, push message popups, a back-button
 * exit prompt and cache clearing on exit. onCreate builds the panel (introBack) and a timer that
 * fills three progress bars. The inner WebViewClient shows the panel when a page starts and hides
 * it when the page finishes. A push message stored in DummyActivity's static fields is passed into
 * the page through a JavaScript call, either in onResume once the panel is hidden or when a page
 * finishes loading; the flag is cleared first, so each stored message is delivered at most once.
 * remove() wipes form data and caches, then runs the base close and forces the process to end.
 */
package com.sz.fspmobile.xplatform;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.sz.fspmobile.api.base.ApiManager;
import com.sz.fspmobile.api.base.FSPApiWebViewClient;
import com.sz.fspmobile.api.base.WebViewUtility;
import com.sz.fspmobile.app.FSPGlobalApplication;
import com.sz.fspmobile.config.AppConfig;
import com.sz.fspmobile.interfaces.MyPushNotificationManager;
import com.sz.fspmobile.util.DialogHelper;
import com.sz.fspmobile.util.ResourceHelper;
import com.sz.fspmobile.view.FSPWebView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 개발 도구를 지원하기 위한 메인 액티비티
 *  - 기존 WebMainFrameActivity에 Override 포인트를 제공한다.
 */
public class WebMainFrameActivity extends com.sz.fspmobile.activity.WebMainFrameActivity {
	/**
	 * Set in makeProcessBackground. It stays null when no introBack id is found, and then onResume
	 * never delivers a pending push; only onPageFinished does.
	 */
	private LinearLayout introBack = null;
	/**
	 * Message key given to the logger, together with the callback name and a URL or detail, for
	 * each WebViewClient event logged below.
	 */
	static final String MSG_FMSVC00029 = "FMSVC00029";
	/**
	 * Tick counter shared with the TimerTask. Ticks come every 500 ms starting at 0 ms, so tick 15
	 * arrives 7 seconds after the first.
	 */
	private int currcnt = 0;

    @Override
    protected void onResume() {
        super.onResume();

        // The manager may be null when none is configured; otherwise it is asked to cancel
        // notifications for this activity when it comes to the front.
        MyPushNotificationManager manager = AppConfig.getSharedInstance().getPushNotificationManager();
        if (manager != null) {
           manager.cancelNotification(this);
        }
 
        getCurrentWebView().setBackgroundColor(Color.WHITE);
        // PUSH 정보가 있으면 PopUp창 호출
        if (DummyActivity.ON_MESSAGE) {
        	// Delivers only when the panel exists and is hidden, which happens after a page has
        	// finished loading. Otherwise the flag stays set and onPageFinished delivers the
        	// message.
        	if (introBack != null && introBack.getVisibility() == View.GONE) {
	        	// The flag is cleared before the call, so a call that throws (errors are ignored)
	        	// does not make the popup repeat on the next resume.
	        	DummyActivity.ON_MESSAGE = false;
	            try {
		            this.notificationPushMessage(DummyActivity.MESSAGE_ID, DummyActivity.MESSAGE, DummyActivity.SEND_USER_ID);
	            } catch (Exception e) {
	            }
        	}
        }
    } 
    
    /**
	 * push service 알림 호출...화면 팝업 
	 *  
	 * @param messageID
	 * @param message
	 * @param sendUseName
	 */ 
    public void notificationPushMessage(final String messageID, final String message, final String sendUseName) {
        // Posted to the UI thread so the WebView is only touched there, whichever thread calls
        // this method.
        runOnUiThread(new Runnable(){ 
			@Override
			public void run() {
		        StringBuffer js = new StringBuffer();    		
		        // Example: messageID 7, message It's and sender admin give fn_fspmob_pushMsg('0',
		        // {messageID:'7', message:'It\'s', sendUseName:'admin'}); . A null value comes
		        // back from escapeJs as null, and append writes the text null between the quotes.
		        js.append("fn_fspmob_pushMsg('0', ")
		        .append("{messageID:'").append(escapeJs(messageID))
		        .append("', message:'").append(escapeJs(message))
		        .append("', sendUseName:'").append(escapeJs(sendUseName))
		        .append("'}); ");
		        loadJavascript(js.toString());
			}
        });
	}     

    /**
     * 작은따옴표로 감싼 자바스크립트 문자열 안에 넣을 수 있도록 특수문자를 이스케이프한다.
     */
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int idx = 0; idx < value.length(); idx++) {
            char c = value.charAt(idx);
            // Backslashes, both quote kinds, CR, LF, and U+2028/U+2029 (which also end a line in
            // older JavaScript) are turned into escapes. This stops a value from closing the
            // single-quoted literal or splitting the statement. For example, a'b becomes a\'b, and
            // a\b becomes a\\b.
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

	/**
	 * 개발 도구 지원
	 *  - 백버튼을 눌렀을 때 종료 안내
	 */
    @Override
    protected void pressBack() {
		WebView currentWebView = getCurrentWebView().getWebView();
		// 뒤로 갈 페이지가 있으면 뒤로 이동
		if (currentWebView != null && currentWebView.canGoBack()) { 
			currentWebView.goBack();
		}
		else {
			DialogHelper.confirmAndClose(this, getLogger().getMessage("FMSVC00013"));
		}
    }
	
	/* 
	 * 종료시에 WebView의 폼 데이터와 Cache를 지우고 프로세스를 종료한다.
	 * @see com.sz.fspmobile.activity.WebMainFrameActivity#remove()
	 */
	@Override
	public void remove() {
		// Any failure here, even an Error, is only logged, so the base close and forced exit below
		// still run.
		try {		
			final FSPWebView fspWebview = getCurrentWebView();
			fspWebview.getWebView().clearFormData();
			fspWebview.getWebView().clearCache(true);
			deleteCacheFiles(getCacheDir());
		}
		catch(final Throwable e) {
			getLogger().writeException("web cache clear on remove", e);
		}
		// The base close runs first, then forceClose ends the whole application.
		super.remove();
		FSPGlobalApplication.getGlobalApplicationContext().forceClose();
	}

	/**
	 * Walks depth-first. A directory with entries only has its children processed; a plain file or
	 * an empty directory is deleted. So a non-empty directory, the cache root included, is left in
	 * place as an empty folder after one pass.
	 */
	private void deleteCacheFiles(File file) {
		if (file != null) {
			if (file.listFiles() != null && file.listFiles().length > 0)  {
				File[] files = file.listFiles();
				for (File f : files) {
					deleteCacheFiles(f);
				}
			}
			else {
				file.delete();
			}
		}
	}

	/**
	 * 개발 도구 지원
	 *  - 페이지 로딩 중에 보여줄 진행 화면을 준비한다.
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate because the panel setup looks up views with findViewById.
        this.makeProcessBackground();
    }

    /**
	 * 개발 도구 지원
	 *  - 백그라운드 이미지 세팅하고...
	 *  - 500ms마다 진행바 3개를 차례로 채우고, 다 채운 진행바의 확인 이미지를 누름 상태로 바꾼다.
	 */
    protected void makeProcessBackground() {
    	ResourceHelper rHelper = getGlobal().getResourceHelper();
        int introBackId = rHelper.getItemId("introBack");

		// Without a positive introBack id, nothing below runs: introBack stays null and no timer
		// starts.
		if(introBackId > 0) {
			ProgressBar p1 = null;
			ProgressBar p2 = null;
			ProgressBar p3 = null;
			
			final ImageButton i1;
			final ImageButton i2;
			final ImageButton i3;
			
	        this.introBack = (LinearLayout) findViewById(introBackId);
	        
	        int progressBar1 = rHelper.getItemId("progressBar1");
	        int progressBar2 = rHelper.getItemId("progressBar2");
	        int progressBar3 = rHelper.getItemId("progressBar3");
	        
	        int imgOk1 = rHelper.getItemId("imgOk1");
	        int imgOk2 = rHelper.getItemId("imgOk2");
	        int imgOk3 = rHelper.getItemId("imgOk3");        
	        
	        // Views whose ids are negative stay null, and each later use of them is null-checked.
	        if (progressBar1 >= 0) {
	        	p1 = (ProgressBar)findViewById(progressBar1);
	        }
			if (progressBar2 >= 0) {
				p2 = (ProgressBar)findViewById(progressBar2);
			}
			if (progressBar3 >= 0) {
				p3 = (ProgressBar)findViewById(progressBar3);
			}
			
			i1 = imgOk1 >= 0 ? (ImageButton)findViewById(imgOk1) : null;
			i2 = imgOk2 >= 0 ? (ImageButton)findViewById(imgOk2) : null;
			i3 = imgOk3 >= 0 ? (ImageButton)findViewById(imgOk3) : null;
			
		    if (p1 != null) {
		    	// Each bar runs from 0 to 5, one step per tick.
		    	p1.setMax(5);
		    }
		    if (p2 != null) {
		    	p2.setMax(5);
		    }
		    if (p3 != null) {
		    	p3.setMax(5);
		    }
			
		    // java.util.Timer runs the task on its own background thread, first at 0 ms and then
		    // every 500 ms.
		    Timer timer = new Timer();
			// Final copies so the anonymous TimerTask can capture them.
			final ProgressBar p11 = p1;
			final ProgressBar p22 = p2;
			final ProgressBar p33 = p3;
			
		    timer.schedule(new TimerTask() {
		    	@Override
		    	public void run() {
		    		currcnt = currcnt + 1;
		    		
		    		// Trace: ticks 1–4 set bar 1 to 1–4, and tick 5 fills it and presses its check
		    		// image. Ticks 6–9 set bar 2 to 6%5=1 through 9%5=4, and tick 10 completes it.
		    		// Ticks 11–14 set bar 3 to 1–4, and tick 15 completes it and stops the timer.
		    		if (currcnt >= 1 && currcnt <= 4 ) {
			    		if(p11 != null) {
				    		p11.setProgress(currcnt%5);
				    	}
		    		} else if (currcnt == 5 ) {
		    			if(p11 != null) {
				    		p11.setProgress(5);					    		
				    	}
		    			// setProgress is called from the timer thread, while the pressed state is
		    			// changed through runOnUiThread.
		    			runOnUiThread(new Runnable(){ 
		    				@Override
		    				public void run() {
		    					if (i1 != null) {
		    						i1.setPressed(true);
		    					}
		    				}
		    			});
		    		} else if (currcnt >= 5 && currcnt <= 9 ) {
			    		if(p22 != null) {
				    		p22.setProgress(currcnt%5);
				    	}
		    		} else if (currcnt == 10 ) {
		    			if(p22 != null) {
				    		p22.setProgress(5);					    		
				    	}
		    			runOnUiThread(new Runnable(){ 
		    				@Override
		    				public void run() {
		    					if (i2 != null) {
		    						i2.setPressed(true);
		    					}
		    				}
		    			});
		    		} else if (currcnt >= 9 && currcnt <= 14 ) {
			    		if(p33 != null) {
				    		p33.setProgress(currcnt%5);
				    	}
		    		} else if (currcnt == 15) {
		    			if(p33 != null) {
		    				p33.setProgress(5);					    		
		    			}
		    			runOnUiThread(new Runnable(){ 
		    				@Override
		    				public void run() {
		    					if (i3 != null) {
		    						i3.setPressed(true);
		    					}
		    				}
		    			});

				    	// Cancelling from inside the task stops all later runs after this one, and
				    	// purge removes the cancelled task from the timer's queue.
				    	try {
							timer.cancel();
							timer.purge();
						} catch (Throwable e) {
							throw e;
						}
		    		}
			    }	
		    }, 0, 500);	     

		}
    }  
    
	/* (non-Javadoc)
	 * 메인 WebView에 ApiManager, 브라우저 환경 값, WebViewClient/ChromeClient, 다운로드 처리를 설정한다.
	 */
	@Override
	protected void initMainWebView(FSPWebView fspWebView) {
		WebView webView = fspWebView.getWebView();
		// A new ApiManager is created each time a main WebView is set up, and kept with it.
		apiManager = new ApiManager(webView, this, this, fspLogger);
		mApiManagers.add(apiManager);
		WebSettings settings = webView.getSettings();
		// Failures while applying settings, Errors included, are logged, and the rest of the
		// WebView setup still runs.
		try {
			WebViewUtility.initWebSettings(settings);
		} catch (Throwable te) {
			getLogger().writeException("WebView#Settings", te);
		}
		// Installs the client defined below, which logs events, drives the startup panel and
		// delivers a pending push after each load.
		webView.setWebViewClient(new FSPWebViewClient(this));
		webView.setWebChromeClient(getWebChromeClient(fspWebView));
		// Downloads are passed to another app through ACTION_VIEW. If no app can handle the URL,
		// the ActivityNotFoundException is logged.
		webView.setDownloadListener(new DownloadListener(){
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					getLogger().writeException("WebMainFrameActivity#onDownloadStart", e);
				}
			}
		}); 
		/* Webview의 javascript의 window.open 이벤트를 수용하기 위함 */
		webView.getSettings().setSupportMultipleWindows(true);
	} 
	
	/**
	 * 개발 도구 지원
	 *  - SSL 인증에 따른 처리
	 *  - onPageStarted ~ finished 각 처리에 대해 로거처리 및 백그라운드 
	 * 	  진행바 처리
	 *  - 푸시서비스 처리	  
	 */
	private class FSPWebViewClient extends FSPApiWebViewClient {

        private FSPWebViewClient(final Activity act_) {
        	super(act_);
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	super.onReceivedError(view, errorCode, description, failingUrl);
        	getLogger().write(MSG_FMSVC00029, new String[]{"onReceivedError", description});
        }
        
        @Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        	// Each navigation is logged first. Returning true for about:blank keeps the WebView
        	// from loading it, and any other URL goes to the base client.
        	getLogger().write(MSG_FMSVC00029, new String[]{"shouldOverrideUrlLoading", url});
			if (url.equals("about:blank")) {
	            return true;
	        }
			return super.shouldOverrideUrlLoading(webView, url);
        }
		
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	super.onPageStarted(view, url, favicon);
        	getLogger().write(MSG_FMSVC00029, new String[]{"onPageStarted", url});
        	FSPWebView fspWebView = WebMainFrameActivity.this.getCurrentWebView();
        	if(fspWebView != null) {
        	}
        	// Each page start shows the progress view and the startup panel again, so the panel
        	// covers later loads as well as the first.
        	if (mProcessBack != null) {
				mProcessBack.setVisibility(View.VISIBLE);
			}
        	if (introBack != null) {
        		introBack.setVisibility(View.VISIBLE);
        	}
        }

        @Override
        public void onPageFinished(final WebView webView, String url) {
        	super.onPageFinished(webView, url);
        	getLogger().write(MSG_FMSVC00029, new String[]{"onPageFinished", url});
        	// Hiding introBack here is what allows onResume to deliver a pending push later.
        	if (introBack != null) {
        		introBack.setVisibility(View.GONE);
        	}
    		FSPWebView fspWebView = WebMainFrameActivity.this.getCurrentWebView();
    		if(fspWebView != null) {
    			fspWebView.setProgressVisibility(View.GONE);
    		}
    		if (mProcessBack != null) {
    			mProcessBack.setVisibility(View.GONE);	
			}
    		// One-shot flag: it is reset before the history is cleared, so only this load clears
    		// history.
    		if (clearHistoryOnLoad) {
    			clearHistoryOnLoad = false;
    			webView.clearHistory();
    		}
            // Scripts are injected after every finished load, and then finishPageLoad receives the
            // URL.
            WebViewUtility.loadJavaScript(webView, scriptFiles, loadScriptName);
            WebMainFrameActivity.this.finishPageLoad(url);
			// PUSH 정보가 있으면 PopUp창 호출
	        if (DummyActivity.ON_MESSAGE) {
	        	// A push stored while the page was loading is passed to the page now that it has
	        	// loaded. The flag is cleared first, and exceptions are swallowed.
	        	DummyActivity.ON_MESSAGE = false;
	            try {
		            WebMainFrameActivity.this.notificationPushMessage(DummyActivity.MESSAGE_ID, DummyActivity.MESSAGE, DummyActivity.SEND_USER_ID);
	            } catch (Exception e) {
	            }
	        } 
        }

        protected String getErrorPageUrl() {
            return null;
        }
        
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);	
			getLogger().write(MSG_FMSVC00029, new String[]{"onLoadResource", url});
		}
    	
		@Override
		public void onReceivedSslError(WebView webview, SslErrorHandler handler, SslError error) {
			// Each SSL error is logged with its primary error code and the load is cancelled, so a
			// page with a certificate problem does not load.
			getLogger().write(MSG_FMSVC00029, new String[]{"onReceivedSslError", String.valueOf(error.getPrimaryError())});
			handler.cancel();
		}    	
		  	
    }

}
