/*
 * Page-load callbacks to which BaseWebViewClient forwards finished and failed loads.
 */
package com.pridatra.catchtoy.helper;

public interface WebViewListener {

    void onPageLoadFailed(int errorCode, String description);

    void onPageFinished(String url);

    void onPageEvent(String event, String params);
}
