/*
 * Screen opened through start, which puts the caller's origin into the int extra "from". Page
 * command 1 opens it with 11.
 */
package com.pridatra.catchtoy.activity;

import android.app.Activity;
import android.content.Intent;

import com.pridatra.catchtoy.base.BaseActivity;

public class RechargeActivity extends BaseActivity {

    public static void start(Activity activity, int from) {
        activity.startActivity(new Intent(activity, RechargeActivity.class).putExtra("from", from));
    }
}
