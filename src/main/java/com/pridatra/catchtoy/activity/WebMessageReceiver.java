/*
 * Broadcast receiver that forwards each intent's type and msg extras to the WebActivity it was
 * built with.
 */
package com.pridatra.catchtoy.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WebMessageReceiver extends BroadcastReceiver {

    private final WebActivity activity;

    public WebMessageReceiver(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing type extra arrives as 0, and a missing msg extra arrives as null.
        activity.handleWebMessage(intent.getIntExtra("type", 0), intent.getStringExtra("msg"));
    }
}
