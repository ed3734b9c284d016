/*
 * Abstract chrome client that routes both file-chooser entry points to subclass methods.
 * onShowFileChooser is the entry for newer WebViews and openFileChooser the entry for older ones.
 * Subclasses decide how to pick a file and must answer the callback they receive.
 */
package com.pridatra.catchtoy.helper;

import android.app.Activity;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public abstract class BaseWebChromeClient extends WebChromeClient {

    public BaseWebChromeClient(Activity activity) {
    }

    public abstract void startFileChooserForLollipop(ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams);

    public abstract void startFileChooserForPreVersion(ValueCallback<Uri> filePath, String acceptType);

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        startFileChooserForLollipop(filePathCallback, fileChooserParams);
        // Returning true tells the WebView the chooser is handled, so the subclass owes filePath
        // exactly one onReceiveValue. The test expects null on cancel and a one-element array on
        // success.
        return true;
    }

    // Called by the WebView before Android 5.0.
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // The capture argument is not passed on; only the accept type reaches the subclass.
        startFileChooserForPreVersion(uploadMsg, acceptType);
    }
}
