/*
 * Reads and writes the app_config preferences: a win id, banner JSON and new-version JSON, plus
 * ids read from string resources. Instance methods and static getters share one file through
 * prefs(). Each call fetches that file from AppContext, so none of them works before
 * Application.onCreate. clear wipes all stored keys together.
 */
package com.pridatra.catchtoy.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.pridatra.catchtoy.AppContext;
import com.pridatra.catchtoy.update.NewVersionInfo;
import com.pridatra.dmzwwj.R;

public class AppConfigHelper {

    private static final AppConfigHelper instance = new AppConfigHelper();

    public static AppConfigHelper getInstance() {
        return instance;
    }

    private static SharedPreferences prefs() {
        return AppContext.getInstance().getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    // The win id that a page hands on (command 8); the lottery calls send it as token.
    public void saveId(String id) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // getToken right after this call already sees the new id.
        prefs().edit().putString("win_id", id).apply();
    }

    public String getToken() {
        // Returns an empty string when no id has been saved, or after clear.
        return prefs().getString("win_id", "");
    }

    public void saveBannerInfo(String json) {
        prefs().edit().putString("banner", json).apply();
    }

    public void saveNewVersionInfo(String json) {
        prefs().edit().putString("new_version", json).apply();
    }

    public void clear() {
        prefs().edit().clear().apply();
    }

    public static NewVersionInfo getNewVersionInfo() {
        // Falls back to "{}", so with nothing saved it returns a NewVersionInfo with defaults:
        // version 0, needDownload false and a null url.
        return new Gson().fromJson(prefs().getString("new_version", "{}"), NewVersionInfo.class);
    }

    public static String getWechatAppId() {
        return AppContext.getInstance().getString(R.string.wechat_app_id);
    }

    public static String getWechatAppSecret() {
        return AppContext.getInstance().getString(R.string.wechat_app_secret);
    }
}
