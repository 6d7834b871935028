/*
 * Shows a popup that loads the server's banner URL in a WebView and slides its window in with the
 * up animation. When the close button is tapped, it plays the down animation and a timer finishes
 * the activity 1.5 seconds later with no transition animation. The WebChromeClient feeds load
 * progress into the progress bar, and MyWebViewClient hides the progress layout and shows the
 * WebView when a page finishes. One Timer is created in onCreate and shared by the close handler
 * and onDestroy, and both cancel it.
 */
package com.sz.fspmobile.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.sz.fspmobile.BaseActivity;
import com.sz.fspmobile.util.AppHelper;

import java.util.Timer;
import java.util.TimerTask;

public class MenuNoticePopupActivity extends BaseActivity {

	/**
	 * Passed to BaseActivity through getLayoutID.
	 */
	private static final String LAYOUT_ID = "menu_notice";

	private ProgressBar processBar = null;

	private Timer timer = null;

	@Override
	protected String getLayoutID() {
		return LAYOUT_ID;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// One timer per activity instance. Its task runs once, after the close animation; onDestroy
		// cancels it.
		timer = new Timer();
		// Runs on the timer's own thread. Cancelling and purging inside the task ends that thread
		// after this single run, and finish sits in finally so the activity still closes if
		// cancelling throws.
		final TimerTask tmpTask = new TimerTask() {
			@Override
			public void run() {
				try {
					timer.cancel();
					timer.purge();
				} finally {
					MenuNoticePopupActivity.this.finish();
					MenuNoticePopupActivity.this.overridePendingTransition(0, 0);
				}
			}
		};

		// May be null. onCreate checks it before the opening animation.
		final View mainView = findViewById(getGlobal().getResourceHelper().getItemId("noticeWin"));

		ImageButton btn = (ImageButton) findViewById(getGlobal().getResourceHelper().getItemId("noticeClose"));
		if (btn != null) {
			Drawable d = AppHelper.makeDrawList(getResources(), "menu_notice_close");

			btn.setBackgroundDrawable(d);

			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Animation animation = AnimationUtils.loadAnimation(MenuNoticePopupActivity.this,
								getGlobal().getResourceHelper().getLayoutId("menu_anim_down"));
						mainView.setAnimation(animation);
						animation.start();

						// The 1500 ms delay lets the down animation play before finish. A
						// TimerTask can be scheduled only once, so a second tap throws
						// IllegalStateException, which the catch block logs.
						timer.schedule(tmpTask, 1500);

					} catch (Exception e) {
						getLogger().writeException("MenuNoticePoppupActivity#close", e);
					}
				}
			});
		}

		processBar = (ProgressBar) findViewById(getGlobal().getResourceHelper().getItemId("progressBar"));

		WebView wv = (WebView) findViewById(getGlobal().getResourceHelper().getItemId("noticeWebView"));
		wv.setWebViewClient(new MyWebViewClient());
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// WebChromeClient reports progress from 0 to 100, which matches a ProgressBar's
				// default maximum.
				processBar.setProgress(newProgress);
			}
		});
		// The page address comes from the server configuration's banner URL.
		wv.loadUrl(getGlobal().getServerConfig().getBannerUrl());

		if (mainView != null) {
			Animation animation = AnimationUtils.loadAnimation(this,
					getGlobal().getResourceHelper().getLayoutId("menu_anim_up"));
			mainView.setAnimation(animation);
			animation.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops a close task that is still pending if the activity is destroyed first. Calling
		// cancel on a timer that is already cancelled has no effect.
		timer.cancel();
	}

	private class MyWebViewClient extends WebViewClient {

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * android.webkit.WebViewClient#onReceivedError(android.webkit.WebView,
		 * int, java.lang.String, java.lang.String)
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		/*
		 * Give the host application a chance to take over the control when a new
		 * url is about to be loaded in the current WebView.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {
			// Keeps every link in this WebView. Returning true stops the system from handing the
			// URL to another app.
			view.loadUrl(strUrl);
			return true;
		}

		/*
		 * (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
		 * java.lang.String)
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The progress layout is looked up on the activity, so it can be hidden even though
			// the WebView is the only argument.
			View progress = findViewById(getGlobal().getResourceHelper().getItemId("progressBarLayout"));

			if (progress != null) {
				progress.setVisibility(View.GONE);
			}

			// The WebView is shown once the page has finished loading.
			view.setVisibility(View.VISIBLE);
		}
	}
}
