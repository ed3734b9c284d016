/*
 * Singleton over the "user" preferences file, which holds the login flag, the app token and the
 * user JSON. Each call reads the file through AppContext. saveAppToken, saveUserInfo and
 * notifyLogin each set one of the three values, and logout clears them all at once.
 */
package com.pridatra.catchtoy.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.pridatra.catchtoy.AppContext;
import com.pridatra.catchtoy.bean.UserInfo;

public class UserManager {

    private static final UserManager instance = new UserManager();

    public static UserManager getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return AppContext.getInstance().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        return prefs().getBoolean("logged_in", false);
    }

    public String getToken() {
        // Returns an empty string before login or after logout. WSManager compares this value with
        // its own to decide whether to reconnect.
        return prefs().getString("token", "");
    }

    public UserInfo getUser() {
        UserInfo user = new Gson().fromJson(prefs().getString("user", "{}"), UserInfo.class);
        // The default "{}" gives an empty UserInfo. A stored JSON null makes Gson return null,
        // which is replaced here, so callers always get an object, though its id may be null.
        return user == null ? new UserInfo() : user;
    }

    public void saveUserInfo(String json) {
        prefs().edit().putString("user", json).apply();
    }

    public void saveAppToken(String token) {
        prefs().edit().putString("token", token).apply();
    }

    public void notifyLogin() {
        prefs().edit().putBoolean("logged_in", true).apply();
    }

    public void logout() {
        prefs().edit().clear().apply();
    }
}
