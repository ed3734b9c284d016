/*
 * Forwards page calls as app-local broadcasts that carry the type and msg extras
 * WebMessageReceiver reads.
 */
package com.pridatra.catchtoy.helper;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.JavascriptInterface;

import com.pridatra.catchtoy.AppContext;

// The page's "android" object: android.postMessage(type, msg).
public class JsBridge {

    @JavascriptInterface
    public void postMessage(int type, String msg) {
        Intent intent = new Intent("com.pridatra.catchtoy.from.web");
        intent.putExtra("type", type);
        intent.putExtra("msg", msg);
        // JavaScript interface methods run off the main thread. LocalBroadcastManager delivers the
        // broadcast on the main looper, so receivers can touch views.
        LocalBroadcastManager.getInstance(AppContext.getInstance()).sendBroadcast(intent);
    }
}
