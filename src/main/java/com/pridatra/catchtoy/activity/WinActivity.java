/*
 * Screen opened through start with the room id in the string extra "room". Page command 8 passes
 * its third field here.
 */
package com.pridatra.catchtoy.activity;

import android.app.Activity;
import android.content.Intent;

import com.pridatra.catchtoy.base.BaseActivity;

public class WinActivity extends BaseActivity {

    public static void start(Activity activity, String room) {
        activity.startActivity(new Intent(activity, WinActivity.class).putExtra("room", room));
    }
}
