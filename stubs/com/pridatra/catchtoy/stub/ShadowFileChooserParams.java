/*
 * Stand-in for the device's WebView provider, which Robolectric lacks: it reads the file picker's
 * result the plain way (the picked uri, none when cancelled) for FileChooserParams.parseResult.
 */
package com.pridatra.catchtoy.stub;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
    }
}
