package com.sz.fspmobile.api.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sz.fspmobile.log.Logger;

import java.net.URISyntaxException;

/**
 * Web view client of the API web views: web URLs stay in the view, other schemes (tel:,
 * mailto:, market:, intent: ...) go to another app; a load error shows
 * {@link #getErrorPageUrl()} when there is one.
 */
public class FSPApiWebViewClient extends WebViewClient {

	private Activity activity = null;

	public FSPApiWebViewClient(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Page shown in the view when a page fails to load; null shows none.
	 */
	protected String getErrorPageUrl() {
		return null;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		String errorPageUrl = getErrorPageUrl();
		if (errorPageUrl != null) {
			view.loadUrl(errorPageUrl);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		String scheme = Uri.parse(url).getScheme();
		if (scheme == null) {
			return false;
		}

		scheme = scheme.toLowerCase();
		if (scheme.equals("http") || scheme.equals("https") || scheme.equals("file") || scheme.equals("javascript") || scheme.equals("about")) {
			return false;
		}

		try {
			Intent intent;
			if (scheme.equals("intent")) {
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setComponent(null);
			} else {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			}
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger.getLogger().writeException("FSPApiWebViewClient#shouldOverrideUrlLoading", e);
		} catch (URISyntaxException e) {
			Logger.getLogger().writeException("FSPApiWebViewClient#shouldOverrideUrlLoading", e);
		}
		return true;
	}
}
