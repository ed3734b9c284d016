/*
 * Receives the urls that BaseWebViewClient blocks, when its listener also implements this
 * interface.
 */
package com.pridatra.catchtoy.helper;

public interface WebUrlListener {

    void onUrlIntercepted(String url);
}
