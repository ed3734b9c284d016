/*
 * Screen with no members of its own; page command 3 opens it.
 */
package com.pridatra.catchtoy.activity;

import com.pridatra.catchtoy.base.BaseActivity;

public class PlayActivity extends BaseActivity {
}
