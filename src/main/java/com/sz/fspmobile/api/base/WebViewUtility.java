package com.sz.fspmobile.api.base;

import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.StringTokenizer;

/**
 * Web view settings and script injection for the API web views.
 */
public class WebViewUtility {

	/**
	 * Parses menu attributes <code>key=value;...</code> (lower-cased; tokens without '=' are
	 * ignored), e.g. "menubar=y;titlebar=n;back=n;cache=n".
	 * @param attrs attribute text, may be null
	 * @return the attributes, never null
	 */
	public static WebAttributes parseAttributes(String attrs) {
		WebAttributes webAttributes = new WebAttributes();
		if (attrs == null) {
			return webAttributes;
		}

		StringTokenizer st = new StringTokenizer(attrs.toLowerCase(), ";");
		while (st.hasMoreTokens()) {
			String str = st.nextToken();
			int idx = str.indexOf("=");
			if (idx == -1) {
				continue;
			}
			webAttributes.put(str.substring(0, idx).trim(), str.substring(idx + 1).trim());
		}

		return webAttributes;
	}

	/**
	 * Applies the attributes: cache=n -> LOAD_NO_CACHE, else LOAD_DEFAULT; viewport and zoom
	 * when given.
	 */
	public static void setWebSettings(WebSettings settings, WebAttributes attrs) {
		if (attrs.isClearCache()) {
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		} else {
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		}

		if (attrs.getViewport() != null) {
			boolean viewport = attrs.getViewport().equals("y");
			settings.setUseWideViewPort(viewport);
			settings.setLoadWithOverviewMode(viewport);
		}

		if (attrs.getZoom() != null) {
			boolean zoom = attrs.getZoom().equals("y");
			settings.setSupportZoom(zoom);
			settings.setBuiltInZoomControls(zoom);
		}
	}

	/**
	 * Settings every API web view needs: JavaScript, DOM storage, windows opened by script
	 * (the activity handles onCreateWindow) and access to the local files.
	 */
	public static void initWebSettings(WebSettings settings) {
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		settings.setAllowFileAccess(true);
		// local pages (file://) read the other local files of their deployment
		settings.setAllowFileAccessFromFileURLs(true);
	}

	/**
	 * Adds the script files to the page, in order, and then calls the function
	 * loadScriptName (if it is a function) once the last of them has loaded (at once when
	 * there are none).
	 * @param webView the view
	 * @param scriptFiles script URLs, may be null, null entries are skipped
	 * @param loadScriptName function to call, may be null or empty
	 */
	public static void loadJavaScript(WebView webView, String[] scriptFiles, String loadScriptName) {
		StringBuilder sb = new StringBuilder();
		sb.append("(function(){var h=document.head||document.getElementsByTagName('head')[0],s=null;");

		for (int i = 0; scriptFiles != null && i < scriptFiles.length; i++) {
			if (scriptFiles[i] == null || scriptFiles[i].length() == 0) {
				continue;
			}
			// quoted as a string literal; '%' escaped because javascript: URLs are percent-decoded
			String src = JSONObject.quote(scriptFiles[i]).replace("%", "\\u0025").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
			sb.append("s=document.createElement('script');s.async=false;s.src=").append(src).append(";h.appendChild(s);");
		}

		boolean hasFunction = loadScriptName != null && loadScriptName.length() > 0;
		if (hasFunction) {
			sb.append("var f=function(){if(typeof ").append(loadScriptName).append("=='function')").append(loadScriptName).append("();};");
			sb.append("if(s){s.onload=f;s.onerror=f;}else{f();}");
		}
		sb.append("})();");

		if (sb.indexOf("s=document") < 0 && !hasFunction) {
			return;
		}
		webView.loadUrl("javascript:" + sb.toString());
	}
}
