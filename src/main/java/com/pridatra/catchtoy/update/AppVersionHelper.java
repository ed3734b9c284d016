/*
 * Reads the installed app's versionCode from the package manager, and returns 0 if the package
 * cannot be found.
 */
package com.pridatra.catchtoy.update;

import android.content.pm.PackageManager;

import com.pridatra.catchtoy.AppContext;

public class AppVersionHelper {

    public static int getVersionCode() {
        AppContext context = AppContext.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
