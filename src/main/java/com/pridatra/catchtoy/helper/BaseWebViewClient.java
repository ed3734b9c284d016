/*
 * WebViewClient that passes page-finished and load-error events to its listener. It lets only http
 * and https links load inside the WebView. A link with any other scheme goes to the listener when
 * that listener also implements WebUrlListener.
 */
package com.pridatra.catchtoy.helper;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BaseWebViewClient extends WebViewClient {

    private final WebViewListener listener;

    public BaseWebViewClient(WebViewListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        if (listener instanceof WebUrlListener) {
            ((WebUrlListener) listener).onUrlIntercepted(url);
        }
        // Returning true stops the WebView from loading the url, even when no listener handled it.
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        listener.onPageFinished(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        listener.onPageLoadFailed(errorCode, description);
    }
}
