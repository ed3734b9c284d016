/*
 * Screen started with an int type and a Serializable contest extra. Page command 6 passes type 0;
 * command 7 passes type 100 and its second field as contestId.
 */
package com.pridatra.catchtoy.activity.contest;

import android.app.Activity;
import android.content.Intent;

import com.pridatra.catchtoy.base.BaseActivity;
import com.pridatra.catchtoy.bean.contest.MatchesData;

public class MatchesActivity extends BaseActivity {

    public static void start(Activity activity, int type, MatchesData.ContestListBean contest) {
        activity.startActivity(new Intent(activity, MatchesActivity.class).putExtra("type", type).putExtra("contest", contest));
    }
}
