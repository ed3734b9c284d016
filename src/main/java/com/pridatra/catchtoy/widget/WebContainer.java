/*
 * WebView inflated from layout XML with JavaScript switched on, which pages need in order to call
 * an added JavascriptInterface such as JsBridge.
 */
package com.pridatra.catchtoy.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WebContainer extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public WebContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }
}
