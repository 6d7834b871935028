/*
 * A java.net CookieManager that keeps no cookies of its own and reads and writes the WebView's
 * shared android.webkit.CookieManager instead. Cookies taken from replies handled through it are
 * the same ones WebView pages see, and the other way round.
 */
package com.sz.fspmobile.net;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebKitProxyCookieManager extends CookieManager {

    private android.webkit.CookieManager mWebkitCookieManager = android.webkit.CookieManager.getInstance();

    public WebKitProxyCookieManager() {
        this(null, CookiePolicy.ACCEPT_ALL);
    }

    public WebKitProxyCookieManager(CookieStore store, CookiePolicy cookiePolicy) {
        super(null, cookiePolicy);
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders)
    throws IOException {
        // Null arguments are ignored here, while get throws IllegalArgumentException for them.
        if (uri == null || responseHeaders == null) {
            return;
        }

        String url = uri.toString();

        for (String headerKey : responseHeaders.keySet()) {
            if (headerKey == null) {
                continue;
            }

            // Header names match case-insensitively; each Set-Cookie or Set-Cookie2 value is
            // passed whole to the WebView store under the full URI string.
            if (headerKey.equalsIgnoreCase("Set-Cookie2") ||
            headerKey.equalsIgnoreCase("Set-Cookie")) {
                List<String> headerValues = responseHeaders.get(headerKey);
                for (String headerValue : headerValues) {
                    mWebkitCookieManager.setCookie(url, headerValue);
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri,
    Map<String, List<String>> requestHeaders) throws IOException {
        if (uri == null || requestHeaders == null) {
            throw new IllegalArgumentException("Argument is null.");
        }

        String url = uri.toString();

        Map<String, List<String>> cookieMap = new HashMap<String, List<String>>();
        String cookie = mWebkitCookieManager.getCookie(url);
        // When the WebView store has nothing for the URL, the map stays empty and no Cookie header
        // is added.
        if (cookie != null) {
            cookieMap.put("Cookie", Arrays.asList(cookie));
        }

        return cookieMap;
    }

    @Override
    public CookieStore getCookieStore() {
        throw new UnsupportedOperationException();
    }
}
