/*
 * Wraps the app's HTTP API as static methods that each build a parameter map, usually add the user
 * token under "t" from UserManager, send it through HttpHelper.request and pass the outcome to an
 * ApiCallback as a code, an info text and the raw "data" string. A few methods block and call back
 * on the caller's thread. Most wrap the request in an AsyncTask: the request runs in
 * doInBackground, and parsing plus the callback run in onPostExecute on the main thread.
 * handleAuthError is the shared path for code 403: it logs the user out, clears saved config and
 * opens LoginActivity, and callers that check its return value then skip their own failure
 * callback. Two private helpers chain the WeChat OAuth calls that loginWechat needs, and
 * fetchVersionInfo and fetchBanner also store their results through AppConfigHelper.
 */
package com.pridatra.catchtoy.network;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pridatra.catchtoy.AppContext;
import com.pridatra.catchtoy.AppException;
import com.pridatra.catchtoy.activity.LoginActivity;
import com.pridatra.catchtoy.bean.LotteryInfo;
import com.pridatra.catchtoy.bean.PostToyInfo;
import com.pridatra.catchtoy.callback.ApiCallback;
import com.pridatra.catchtoy.helper.AppConfigHelper;
import com.pridatra.catchtoy.update.AppVersionHelper;
import com.pridatra.catchtoy.update.CheckNewVersionService;
import com.pridatra.catchtoy.update.NewVersionInfo;
import com.pridatra.catchtoy.user.UserManager;
import com.pridatra.catchtoy.util.Log;
import com.pridatra.catchtoy.util.NetworkChecker;
import com.pridatra.dmzwwj.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    /**
     * Tag passed to every Log call in this class; it is taken from the class's simple name, so it
     * follows a rename.
     */
    static final String logTag = ApiClient.class.getSimpleName();

    /**
     * Blocks on the calling thread and returns the server's "data" object for this build. It
     * returns null when NetworkChecker reports no connection, when the response code is not 0, or
     * when the request fails. On success the raw data text is also cached through AppConfigHelper,
     * and a later network-type failure reads that cached version info back to decide whether to
     * start an update.
     */
    public static JSONObject fetchVersionInfo(Context context) {
        JSONObject result = null;
        // Returning here when offline also skips the cached-version fallback below, because that
        // fallback runs only inside the catch block.
        if (!NetworkChecker.isNetworkAvailable()) {
            return result;
        }
        Map<String, String> params = new HashMap<>(3);
        // The server identifies the build by platform, by the numeric version code from
        // AppVersionHelper and by the running package name.
        params.put("type", "android");
        params.put("code", String.valueOf(AppVersionHelper.getVersionCode()));
        params.put("packageName", AppContext.getInstance().getPackageName());
        try {
            Log.debug(logTag, "Get:https://api.clawgame.example/appv1/app/version");
            String responseString = HttpHelper.request("https://api.clawgame.example/appv1/app/version", params);
            Log.debug(logTag, "Result:" + responseString);
            JSONObject response = HttpHelper.parseResponse(responseString);
            // optInt with a default of -1 means a response without a "code" key counts as a
            // failure instead of being read as 0, as it is in the methods below.
            if (response.optInt("code", -1) == 0) {
                result = response.optJSONObject("data");
                // The data is stored as text, and "{}" is written when the key is absent, so a
                // JSON object string is saved even when the server sent no data.
                AppConfigHelper.getInstance().saveNewVersionInfo(response.optString("data", "{}"));
            }
        } catch (AppException e) {
            // Only network-type failures use the cached info. For example, with a local version
            // code of 10 and a cached mVersionCode of 12 whose mNeedDownload is true,
            // CheckNewVersionService is started with that info and the method still returns null.
            // A cached code of 10 or lower, mNeedDownload false, or any other exception type
            // starts nothing.
            if (e.getType() == AppException.TYPE_NETWORK) {
                int localVersionCode = AppVersionHelper.getVersionCode();
                NewVersionInfo newVersionInfo = AppConfigHelper.getNewVersionInfo();
                if (localVersionCode < newVersionInfo.mVersionCode) {

                    if (newVersionInfo.mNeedDownload) {
                        CheckNewVersionService.start(newVersionInfo, context);
                    }
                }
            }

        }
        return result;
    }

    /**
     * Blocks on the calling thread. The reply is parsed twice: once for the envelope and once for
     * its "data" string, from which only the "goodsList" value is passed on. onSuccess receives
     * whatever code the server sent, so checking it is left to the callback. An AppException from
     * the request or from either parse goes to onFailure with a localized network message, unless
     * handleAuthError has already taken over.
     */
    public static void fetchGoodsList(ApiCallback callback) {
        Map<String, String> params = new HashMap<>(1);
        params.put("t", UserManager.getInstance().getToken());
        try {
            String responseString = HttpHelper.request("https://api.clawgame.example/appv1/goods/index", params);
            Log.debug(logTag, "Response string:" + responseString);
            JSONObject jsonObject = HttpHelper.parseResponse(responseString);
            callback.onSuccess(jsonObject.optInt("code"), jsonObject.optString("info"),
                    HttpHelper.parseResponse(jsonObject.optString("data")).optString("goodsList"));
        } catch (AppException e) {
            Log.debug(logTag, "Exception code------->" + e.getCode());
            // When handleAuthError returns true, the user is being sent to the login screen and no
            // failure callback is made, so the caller gets no reply in that case.
            if (!handleAuthError(e)) {
                String reason = AppContext.getInstance().getResources().getString(R.string.network_exception);
                callback.onFailure(e.getCode(), reason);
            }
        }
    }

    /**
     * Same blocking flow as fetchGoodsList, but it extracts "payList" from inside data and passes
     * an empty info string. The server code is not checked before onSuccess.
     */
    public static void fetchPayList(ApiCallback callback) {
        Map<String, String> params = new HashMap<>(1);
        params.put("t", UserManager.getInstance().getToken());
        try {
            String responseString = HttpHelper.request("https://api.clawgame.example/appv1/pay/list", params);
            Log.debug(logTag, "Response string:" + responseString);
            JSONObject jsonObject = HttpHelper.parseResponse(responseString);
            // optInt without a default yields 0 when the key is missing.
            int code = jsonObject.optInt("code");
            String data = jsonObject.optString("data");
            // data is reassigned from the raw data text to the nested payList value, and that
            // value is what the callback receives.
            data = HttpHelper.parseResponse(data).optString("payList");
            callback.onSuccess(code, "", data);
        } catch (AppException e) {
            Log.debug(logTag, "Exception code------->" + e.getCode());
            if (!handleAuthError(e)) {
                String reason = AppContext.getInstance().getResources().getString(R.string.network_exception);
                callback.onFailure(e.getCode(), reason);
            }
        }
    }

    /**
     * Requests the room list for one goods id without blocking the caller. The callback is wrapped
     * in a WeakReference, and onPostExecute reports nothing, not even a failure, once
     * reference.get() returns null.
     */
    public static void loadRoomIndex(final String goodsId, final ApiCallback callback) {

        final WeakReference<ApiCallback> reference = new WeakReference<>(callback);
        // doInBackground runs on AsyncTask's worker thread and only fetches the raw string.
        // onPostExecute then runs on the main thread with that string, so parsing and every
        // callback happen there.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                Map<String, String> postParams = new HashMap<>(2);
                postParams.put("goodsId", goodsId);
                // The token is read when the task actually runs, not when loadRoomIndex was
                // called, so a token change in between sends the newer value.
                postParams.put("t", UserManager.getInstance().getToken());
                String responseString = null;
                try {
                    responseString = HttpHelper.request("https://api.clawgame.example/appv1/room/index", postParams);
                    Log.debug(logTag, "Response string:" + responseString);
                } catch (AppException e) {
                    // A request error is only logged. responseString stays null, and onPostExecute
                    // turns that into failure code 3 with "response null!". handleAuthError is not
                    // consulted here, so a 403 reaches the callback as that generic failure.
                    Log.debug(logTag, "Exception code------->" + e.getCode());
                }
                return responseString;
            }

            protected void onPostExecute(String resultString) {
                if (reference.get() != null) {
                    if (resultString != null) {
                        try {
                            JSONObject jsonObject = HttpHelper.parseResponse(resultString);
                            int code = jsonObject.optInt("code");
                            String info = jsonObject.optString("info");
                            String data = jsonObject.optString("data");

                            // A non-zero server code goes to onFailure with the server's info
                            // text. A reply with no "code" key reads as 0 and takes the success
                            // branch.
                            if (code == 0) {
                                callback.onSuccess(code, info, data);
                            } else {
                                callback.onFailure(code, info);
                            }
                        } catch (AppException e) {
                            // A parse failure is reported with the fixed code 3 and the
                            // exception's own message.
                            callback.onFailure(3, e.getMessage());
                        }
                    } else {
                        callback.onFailure(3, "response null!");
                    }
                }
            }
        };
        // execute() queues the task on AsyncTask's default executor and is meant to be called from
        // the main thread. On current Android versions that executor runs tasks one after another,
        // so a slow request delays other tasks started this way.
        task.execute();
    }

    /**
     * Blocks on the caller's thread while fetching one page of the coin list; page and pageSize
     * are sent as the decimal strings "page" and "per-page". Code 0 passes data and info to
     * onSuccess, and any other code passes info to onFailure.
     */
    public static void fetchCoinList(int page, int pageSize, ApiCallback callback) {

        Map<String, String> params = new HashMap<>(3);
        params.put("page", String.valueOf(page));
        params.put("per-page", String.valueOf(pageSize));
        params.put("t", UserManager.getInstance().getToken());
        try {
            String responseString = HttpHelper.request("https://api.clawgame.example/appv1/coin/list", params);
            Log.debug(logTag, "Response string:" + responseString);
            JSONObject jsonObject = HttpHelper.parseResponse(responseString);
            int code = jsonObject.optInt("code");
            String result = jsonObject.optString("data");
            String info = jsonObject.optString("info");
            if (code == 0) {
                callback.onSuccess(code, info, result);
            } else {
                callback.onFailure(code, info);
            }
        } catch (AppException e) {
            // Request and parse errors share this path. A 403 goes to the login redirect, and
            // anything else is reported with the localized network message.
            Log.debug(logTag, "Exception code------->" + e.getCode());
            if (!handleAuthError(e)) {
                String reason = AppContext.getInstance().getResources().getString(R.string.network_exception);
                callback.onFailure(e.getCode(), reason);
            }
        }
    }

    /**
     * Blocking request for the invite poster. Unlike the neighbouring blocking methods, its catch
     * block does not call handleAuthError, so every AppException, code 403 included, becomes an
     * onFailure with the localized network message.
     */
    public static void fetchInvitePoster(ApiCallback callback) {
        Map<String, String> params = new HashMap<>(1);
        params.put("t", UserManager.getInstance().getToken());
        try {
            String responseString = HttpHelper.request("https://api.clawgame.example/appv1/invite/poster", params);
            Log.debug(logTag, "Response string:" + responseString);
            JSONObject jsonObject = HttpHelper.parseResponse(responseString);
            int code = jsonObject.optInt("code");
            String info = jsonObject.optString("info");
            String result = jsonObject.optString("data");

            if (code == 0) {
                callback.onSuccess(code, info, result);
            } else {
                callback.onFailure(code, info);
            }
        } catch (AppException e) {
            Log.debug(logTag, "Exception code------->" + e.getCode());
            callback.onFailure(e.getCode(), AppContext.getInstance().getResources().getString(R.string.network_exception));
        }
    }

    /**
     * Fetches one page of the wawa list asynchronously. It follows the same request and response
     * pattern as loadRoomIndex but has no WeakReference check, so the callback is called whenever
     * the task finishes.
     */
    public static void fetchWawaList(final int page, final int pageSize, final ApiCallback callback) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                Map<String, String> postParams = new HashMap<>(3);
                postParams.put("page", String.valueOf(page));
                postParams.put("per-page", String.valueOf(pageSize));
                postParams.put("t", UserManager.getInstance().getToken());
                String responseString = null;
                try {
                    responseString = HttpHelper.request("https://api.clawgame.example/appv1/wawa/list", postParams);
                    Log.debug(logTag, "Response string:" + responseString);
                } catch (AppException e) {
                    // Errors are logged and swallowed. The resulting null string becomes failure
                    // code 3 in onPostExecute.
                    Log.debug(logTag, "Exception code------->" + e.getCode());
                }
                return responseString;
            }

            protected void onPostExecute(String resultString) {
                // A null string here stands for any request failure in doInBackground, because
                // that catch only logs.
                if (resultString != null) {
                    try {
                        JSONObject jsonObject = HttpHelper.parseResponse(resultString);
                        int code = jsonObject.optInt("code");
                        String info = jsonObject.optString("info");
                        String data = jsonObject.optString("data");

                        if (code == 0) {
                            callback.onSuccess(code, info, data);
                        } else {
                            callback.onFailure(code, info);
                        }
                    } catch (AppException e) {
                        callback.onFailure(3, e.getMessage());
                    }
                } else {
                    callback.onFailure(3, "response null!");
                }
            }
        };
        task.execute();
    }

    /**
     * Fetches the wawa express data asynchronously, sending only the token. For code 0 the raw
     * data string is passed on unchanged.
     */
    public static void fetchWawaExpress(final ApiCallback callback) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                Map<String, String> postParams = new HashMap<>(1);
                postParams.put("t", UserManager.getInstance().getToken());
                String responseString = null;
                try {
                    responseString = HttpHelper.request("https://api.clawgame.example/appv1/wawa/express", postParams);
                    Log.debug(logTag, "Response string:" + responseString);
                } catch (AppException e) {
                    Log.debug(logTag, "Exception code------->" + e.getCode());
                }
                return responseString;
            }

            protected void onPostExecute(String resultString) {
                if (resultString != null) {
                    try {
                        JSONObject jsonObject = HttpHelper.parseResponse(resultString);
                        int code = jsonObject.optInt("code");
                        String info = jsonObject.optString("info");
                        String data = jsonObject.optString("data");

                        if (code == 0) {
                            callback.onSuccess(code, info, data);
                        } else {
                            callback.onFailure(code, info);
                        }
                    } catch (AppException e) {
                        callback.onFailure(3, e.getMessage());
                    }
                } else {
                    callback.onFailure(3, "response null!");
                }
            }
        };
        task.execute();
    }

    /**
     * Fetches the grab list for one room id asynchronously, with the same code 0 and code 3
     * handling as the other list fetches.
     */
    public static void fetchRoomGrabList(final String roomId, final ApiCallback callback) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                Map<String, String> postParams = new HashMap<>(2);
                postParams.put("roomId", roomId);
                postParams.put("t", UserManager.getInstance().getToken());
                String responseString = null;
                try {
                    responseString = HttpHelper.request("https://api.clawgame.example/appv1/room/grab-list", postParams);
                    Log.debug(logTag, "Response string:" + responseString);
                } catch (AppException e) {
                    Log.debug(logTag, "Exception code------->" + e.getCode());
                }
                return responseString;
            }

            protected void onPostExecute(String resultString) {
                if (resultString != null) {
                    try {
                        JSONObject jsonObject = HttpHelper.parseResponse(resultString);
                        int code = jsonObject.optInt("code");
                        String info = jsonObject.optString("info");
                        String data = jsonObject.optString("data");

                        if (code == 0) {
                            callback.onSuccess(code, info, data);
                        } else {
                            callback.onFailure(code, info);
                        }
                    } catch (AppException e) {
                        callback.onFailure(3, e.getMessage());
                    }
                } else {
                    callback.onFailure(3, "response null!");
                }
            }
        };
        task.execute();
    }

    /**
     * Submits a shipping request for one grab id asynchronously. expressCoin is sent as its
     * decimal string, and each address field is copied from expressArrBean through its getter when
     * the task runs, so changes made to the bean after this call but before the task starts are
     * included.
     */
    public static void submitExpress(final String grabId, final int expressCoin, final PostToyInfo.ExpressArrBean expressArrBean, final ApiCallback callback) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                Map<String, String> postParams = new HashMap<>(11);
                postParams.put("grabId", grabId);
                postParams.put("expressCoin", String.valueOf(expressCoin));//运费
                postParams.put("contactPerson", expressArrBean.getContact_person());
                postParams.put("tel", expressArrBean.getTel());
                postParams.put("province", expressArrBean.getProvince());
                postParams.put("city", expressArrBean.getCity());
                postParams.put("area", expressArrBean.getArea());
                postParams.put("address", expressArrBean.getAddress());
                // A null or empty remark is replaced with three spaces, so the remark parameter is
                // never sent as an empty value.
                postParams.put("remark", TextUtils.isEmpty(expressArrBean.getRemark()) ? "   " : expressArrBean.getRemark());
                postParams.put("t", UserManager.getInstance().getToken());
                String responseString = null;
                try {
                    responseString = HttpHelper.request("https://api.clawgame.example/appv1/wawa/save-express", postParams);
                    Log.debug(logTag, "Response string:" + responseString);
                } catch (AppException e) {
                    Log.debug(logTag, "Exception code------->" + e.getCode());
                }
                return responseString;
            }

            // The reply goes through the same envelope check as the list fetches: code 0 reaches
            // onSuccess with data, any other code reaches onFailure with info.
            protected void onPostExecute(String resultString) {
                if (resultString != null) {
                    try {
                        JSONObject jsonObject = HttpHelper.parseResponse(resultString);
                        int code = jsonObject.optInt("code");
                        String info = jsonObject.optString("info");
                        String data = jsonObject.optString("data");

                        if (code == 0) {
                            callback.onSuccess(code, info, data);
                        } else {
                            callback.onFailure(code, info);
                        }
                    } catch (AppException e) {
                        callback.onFailure(3, e.getMessage());
                    }
                } else {
                    callback.onFailure(3, "response null!");
                }
            }
        };
        task.execute();
    }

    /**
     * Fetches one page of the contest list asynchronously, sending page and pageSize as "page" and
     * "per-page".
     */
    public static void fetchContestList(final int page, final int pageSize, final ApiCallback callback) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                Map<String, String> postParams = new HashMap<>(3);
                postParams.put("page", String.valueOf(page));
                postParams.put("per-page", String.valueOf(pageSize));
                postParams.put("t", UserManager.getInstance().getToken());
                String responseString = null;
                try {
                    responseString = HttpHelper.request("https://api.clawgame.example/appv1/contest/contest-list", postParams);
                    Log.debug(logTag, "Response string:" + responseString);
                } catch (AppException e) {
                    Log.debug(logTag, "Exception code------->" + e.getCode());
                }
                return responseString;
            }

            protected void onPostExecute(String resultString) {
                if (resultString != null) {
                    try {
                        JSONObject jsonObject = HttpHelper.parseResponse(resultString);
                        int code = jsonObject.optInt("code");
                        String info = jsonObject.optString("info");
                        String data = jsonObject.optString("data");

                        if (code == 0) {
                            callback.onSuccess(code, info, data);
                        } else {
                            callback.onFailure(code, info);
                        }
                    } catch (AppException e) {
                        callback.onFailure(3, e.getMessage());
                    }
                } else {
                    callback.onFailure(3, "response null!");
                }
            }
        };
        task.execute();
    }


    /**
     * Fetches one contest's details by contestId asynchronously.
     */
    public static void fetchContestInfo(final String contestId, final ApiCallback callback) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                Map<String, String> postParams = new HashMap<>(2);
                postParams.put("contestId", contestId);
                postParams.put("t", UserManager.getInstance().getToken());
                String responseString = null;
                try {
                    responseString = HttpHelper.request("https://api.clawgame.example/appv1/contest/contest-info", postParams);
                    Log.debug(logTag, "Response string:" + responseString);
                } catch (AppException e) {
                    Log.debug(logTag, "Exception code------->" + e.getCode());
                }
                return responseString;
            }

            protected void onPostExecute(String resultString) {
                if (resultString != null) {
                    try {
                        JSONObject jsonObject = HttpHelper.parseResponse(resultString);
                        int code = jsonObject.optInt("code");
                        String info = jsonObject.optString("info");
                        String data = jsonObject.optString("data");

                        if (code == 0) {
                            callback.onSuccess(code, info, data);
                        } else {
                            callback.onFailure(code, info);
                        }
                    } catch (AppException e) {
                        callback.onFailure(3, e.getMessage());
                    }
                } else {
                    callback.onFailure(3, "response null!");
                }
            }
        };
        task.execute();
    }


    /**
     * type chooses the endpoint: 1 requests the ticket list, and any other value, such as 0 or 2,
     * requests the rank list. Both share the same paging parameters and response handling.
     */
    public static void fetchContestTickets(final int type, final String contestId, final int page, final int pageSize, final ApiCallback callback) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                Map<String, String> postParams = new HashMap<>(4);
                postParams.put("contestId", contestId);
                postParams.put("page", String.valueOf(page));
                postParams.put("per-page", String.valueOf(pageSize));
                postParams.put("t", UserManager.getInstance().getToken());
                String responseString = null;
                try {
                    // Only one request is sent, because the conditional operator evaluates just
                    // the chosen branch.
                    responseString = type == 1 ? HttpHelper.request("https://api.clawgame.example/appv1/contest/ticket-list", postParams) :
                            HttpHelper.request("https://api.clawgame.example/appv1/contest/rank-list", postParams);
                    Log.debug(logTag, "Response string:" + responseString);
                } catch (AppException e) {
                    Log.debug(logTag, "Exception code------->" + e.getCode());
                }
                return responseString;
            }

            protected void onPostExecute(String resultString) {
                if (resultString != null) {
                    try {
                        JSONObject jsonObject = HttpHelper.parseResponse(resultString);
                        int code = jsonObject.optInt("code");
                        String info = jsonObject.optString("info");
                        String data = jsonObject.optString("data");

                        if (code == 0) {
                            callback.onSuccess(code, info, data);
                        } else {
                            callback.onFailure(code, info);
                        }
                    } catch (AppException e) {
                        callback.onFailure(3, e.getMessage());
                    }
                } else {
                    callback.onFailure(3, "response null!");
                }
            }
        };
        task.execute();
    }


    /**
     * Fetches the rooms of one contest asynchronously.
     */
    public static void fetchContestRooms(final String contestId, final ApiCallback callback) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                Map<String, String> postParams = new HashMap<>(2);
                postParams.put("contestId", contestId);
                postParams.put("t", UserManager.getInstance().getToken());
                String responseString = null;
                try {
                    responseString = HttpHelper.request("https://api.clawgame.example/appv1/contest/room-list", postParams);
                    Log.debug(logTag, "Response string:" + responseString);
                } catch (AppException e) {
                    Log.debug(logTag, "Exception code------->" + e.getCode());
                }
                return responseString;
            }

            protected void onPostExecute(String resultString) {
                if (resultString != null) {
                    try {
                        JSONObject jsonObject = HttpHelper.parseResponse(resultString);
                        int code = jsonObject.optInt("code");
                        String info = jsonObject.optString("info");
                        String data = jsonObject.optString("data");

                        if (code == 0) {
                            callback.onSuccess(code, info, data);
                        } else {
                            callback.onFailure(code, info);
                        }
                    } catch (AppException e) {
                        callback.onFailure(3, e.getMessage());
                    }
                } else {
                    callback.onFailure(3, "response null!");
                }
            }
        };
        task.execute();
    }

    /**
     * Fetches one room within a contest asynchronously. Both ids go into the request alongside the
     * token.
     */
    public static void fetchContestRoomInfo(final String contestId, final String roomId, final ApiCallback callback) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                Map<String, String> postParams = new HashMap<>(3);
                postParams.put("contestId", contestId);
                postParams.put("roomId", roomId);
                postParams.put("t", UserManager.getInstance().getToken());
                String responseString = null;
                try {
                    responseString = HttpHelper.request("https://api.clawgame.example/appv1/contest/room-info", postParams);
                    Log.debug(logTag, "Response string:" + responseString);
                } catch (AppException e) {
                    Log.debug(logTag, "Exception code------->" + e.getCode());
                }
                return responseString;
            }

            protected void onPostExecute(String resultString) {
                if (resultString != null) {
                    try {
                        JSONObject jsonObject = HttpHelper.parseResponse(resultString);
                        int code = jsonObject.optInt("code");
                        String info = jsonObject.optString("info");
                        String data = jsonObject.optString("data");

                        if (code == 0) {
                            callback.onSuccess(code, info, data);
                        } else {
                            callback.onFailure(code, info);
                        }
                    } catch (AppException e) {
                        callback.onFailure(3, e.getMessage());
                    }
                } else {
                    callback.onFailure(3, "response null!");
                }
            }
        };
        task.execute();
    }

    /**
     * Fetches the current user's rank in one contest asynchronously. The user is identified to the
     * server only by the token.
     */
    public static void fetchContestUserRank(final String contestId, final ApiCallback callback) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                Map<String, String> postParams = new HashMap<>(2);
                postParams.put("contestId", contestId);
                postParams.put("t", UserManager.getInstance().getToken());
                String responseString = null;
                try {
                    responseString = HttpHelper.request("https://api.clawgame.example/appv1/contest/user-rank", postParams);
                    Log.debug(logTag, "Response string:" + responseString);
                } catch (AppException e) {
                    Log.debug(logTag, "Exception code------->" + e.getCode());
                }
                return responseString;
            }

            protected void onPostExecute(String resultString) {
                if (resultString != null) {
                    try {
                        JSONObject jsonObject = HttpHelper.parseResponse(resultString);
                        int code = jsonObject.optInt("code");
                        String info = jsonObject.optString("info");
                        String data = jsonObject.optString("data");

                        if (code == 0) {
                            callback.onSuccess(code, info, data);
                        } else {
                            callback.onFailure(code, info);
                        }
                    } catch (AppException e) {
                        callback.onFailure(3, e.getMessage());
                    }
                } else {
                    callback.onFailure(3, "response null!");
                }
            }
        };
        task.execute();
    }


    /**
     * Creates a recharge order asynchronously. payType 1 calls the Alipay endpoint and any other
     * value calls the WeChat one. On code 0 the Alipay case passes only the "orderString" field to
     * onSuccess, while the other case passes the whole response JSON as text, leaving the caller
     * to read the payment fields from it.
     */
    public static void createRechargeOrder(final int payType, final String recharge, final ApiCallback callback) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... strings) {
                HashMap<String, String> params = new HashMap<>();
                params.put("t", UserManager.getInstance().getToken());
                params.put("recharge", recharge);
                String responseString = null;
                try {
                    responseString = payType == 1 ? HttpHelper.request("https://api.clawgame.example/appv1/pay/alipay", params) :
                            HttpHelper.request("https://api.clawgame.example/appv1/pay/wechat", params);
                } catch (AppException e) {
                    // A 403 here logs the user out through handleAuthError, but responseString
                    // stays null, so onPostExecute still reports failure code 4.
                    handleAuthError(e);
                }
                return responseString;
            }

            protected void onPostExecute(String result) {
                if (result == null) {
                    callback.onFailure(4, "get charge order fail");
                } else {
                    try {
                        // This path uses HttpHelper.parseJson and treats a null return as failure,
                        // instead of relying only on an exception as parseResponse callers do.
                        JSONObject resultJson = HttpHelper.parseJson(result);
                        if (resultJson == null) {
                            callback.onFailure(4, "get charge order fail");
                        } else {
                            if (resultJson.optInt("code") != 0) {
                                // The server's code is passed on, but its info text is replaced
                                // with a fixed message.
                                callback.onFailure(resultJson.optInt("code"), "get charge order fail");
                            } else {
                                if (payType == 1) {
                                    callback.onSuccess(0, "", resultJson.optString("orderString"));
                                } else {
                                    // The full envelope, code included, is handed over as text.
                                    callback.onSuccess(0, "", resultJson.toString());
                                }
                            }
                        }

                    } catch (AppException e) {
                        callback.onFailure(e.getCode(), e.getMessage());
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Buys a contest ticket asynchronously, with the same branching as createRechargeOrder.
     * payType 1 uses the alipay-ticket endpoint and returns orderString; any other value uses
     * wechat-ticket and returns the full JSON text. Failures use the same fixed messages.
     */
    public static void payContestTicket(final int payType, final String contestId, final ApiCallback callback) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... strings) {
                HashMap<String, String> params = new HashMap<>();
                params.put("t", UserManager.getInstance().getToken());
                params.put("contestId", contestId);
                String responseString = null;
                try {
                    responseString = payType == 1 ? HttpHelper.request("https://api.clawgame.example/appv1/contest/alipay-ticket", params) :
                            HttpHelper.request("https://api.clawgame.example/appv1/contest/wechat-ticket", params);
                } catch (AppException e) {
                    handleAuthError(e);
                }
                return responseString;
            }

            protected void onPostExecute(String result) {
                if (result == null) {
                    callback.onFailure(4, "get charge order fail");
                } else {
                    try {
                        JSONObject resultJson = HttpHelper.parseJson(result);
                        if (resultJson == null) {
                            callback.onFailure(4, "get charge order fail");
                        } else {
                            if (resultJson.optInt("code") != 0) {
                                callback.onFailure(resultJson.optInt("code"), "get charge order fail");
                            } else {
                                if (payType == 1) {
                                    callback.onSuccess(0, "", resultJson.optString("orderString"));
                                } else {
                                    callback.onSuccess(0, "", resultJson.toString());
                                }
                            }
                        }

                    } catch (AppException e) {
                        callback.onFailure(e.getCode(), e.getMessage());
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Fetches one page of the user's grab list asynchronously, sending page and perPage as "page"
     * and "per-page" alongside the token.
     */
    public static void fetchGrabList(final int page, final int perPage, final ApiCallback callback) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                Map<String, String> postParams = new HashMap<>(1);
                postParams.put("t", UserManager.getInstance().getToken());
                postParams.put("page", String.valueOf(page));
                postParams.put("per-page", String.valueOf(perPage));

                String responseString = null;
                try {
                    responseString = HttpHelper.request("https://api.clawgame.example/appv1/grab/list", postParams);
                    Log.debug(logTag, "Response string:" + responseString);
                } catch (AppException e) {
                    Log.debug(logTag, "Exception code------->" + e.getCode());
                }
                return responseString;
            }

            protected void onPostExecute(String resultString) {
                if (resultString != null) {
                    try {
                        JSONObject jsonObject = HttpHelper.parseResponse(resultString);
                        int code = jsonObject.optInt("code");
                        String info = jsonObject.optString("info");
                        String data = jsonObject.optString("data");

                        if (code == 0) {
                            callback.onSuccess(code, info, data);
                        } else {
                            callback.onFailure(code, info);
                        }
                    } catch (AppException e) {
                        callback.onFailure(3, e.getMessage());
                    }
                } else {
                    callback.onFailure(3, "response null!");
                }
            }
        };
        task.execute();
    }

    /**
     * Fetches one grabbed item's detail by grabId asynchronously.
     */
    public static void fetchWawaDetail(final String grabId, final ApiCallback callback) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                Map<String, String> postParams = new HashMap<>(2);
                postParams.put("grabId", grabId);
                postParams.put("t", UserManager.getInstance().getToken());
                String responseString = null;
                try {
                    responseString = HttpHelper.request("https://api.clawgame.example/appv1/wawa/detail", postParams);
                    Log.debug(logTag, "Response string:" + responseString);
                } catch (AppException e) {
                    Log.debug(logTag, "Exception code------->" + e.getCode());
                }
                return responseString;
            }

            protected void onPostExecute(String resultString) {
                if (resultString != null) {
                    try {
                        JSONObject jsonObject = HttpHelper.parseResponse(resultString);
                        int code = jsonObject.optInt("code");
                        String info = jsonObject.optString("info");
                        String data = jsonObject.optString("data");

                        if (code == 0) {
                            callback.onSuccess(code, info, data);
                        } else {
                            callback.onFailure(code, info);
                        }
                    } catch (AppException e) {
                        callback.onFailure(3, e.getMessage());
                    }
                } else {
                    callback.onFailure(3, "response null!");
                }
            }
        };
        task.execute();
    }

    /**
     * Binds an invite id to the current user asynchronously. Code 0 passes data through, and any
     * other code passes the server's info to onFailure.
     */
    public static void bindInvite(final String inviteId, final ApiCallback callback) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                Map<String, String> postParams = new HashMap<>(2);
                postParams.put("inviteId", inviteId);
                postParams.put("t", UserManager.getInstance().getToken());
                String responseString = null;
                try {
                    responseString = HttpHelper.request("https://api.clawgame.example/appv1/invite/bind", postParams);
                    Log.debug(logTag, "Response string:" + responseString);
                } catch (AppException e) {
                    Log.debug(logTag, "Exception code------->" + e.getCode());
                }
                return responseString;
            }

            protected void onPostExecute(String resultString) {
                if (resultString != null) {
                    try {
                        JSONObject jsonObject = HttpHelper.parseResponse(resultString);
                        int code = jsonObject.optInt("code");
                        String info = jsonObject.optString("info");
                        String data = jsonObject.optString("data");

                        if (code == 0) {
                            callback.onSuccess(code, info, data);
                        } else {
                            callback.onFailure(code, info);
                        }
                    } catch (AppException e) {
                        callback.onFailure(3, e.getMessage());
                    }
                } else {
                    callback.onFailure(3, "response null!");
                }
            }
        };
        task.execute();
    }

    /**
     * Fetches banner data asynchronously. A request error in the background goes to
     * handleAuthError, and the null result is then still reported as failure code 3.
     */
    public static void fetchBanner(final ApiCallback callback) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... strings) {
                HashMap<String, String> params = new HashMap<>(1);
                params.put("t", UserManager.getInstance().getToken());
                String responseString = null;
                try {
                    responseString = HttpHelper.request("https://api.clawgame.example/appv1/task/banner", params);
                } catch (AppException e) {
                    handleAuthError(e);
                }
                return responseString;
            }

            protected void onPostExecute(String resultString) {
                if (resultString != null) {
                    try {
                        JSONObject jsonObject = HttpHelper.parseResponse(resultString);
                        int code = jsonObject.optInt("code");
                        String info = jsonObject.optString("info");
                        String data = jsonObject.optString("data");

                        if (code == 0) {
                            // On code 0 the raw data string is stored through AppConfigHelper
                            // before the callback runs. Non-zero codes and parse errors leave the
                            // stored banner untouched.
                            AppConfigHelper.getInstance().saveBannerInfo(data);
                            callback.onSuccess(code, info, data);
                        } else {
                            callback.onFailure(code, info);
                        }
                    } catch (AppException e) {
                        callback.onFailure(3, e.getMessage());
                    }
                } else {
                    callback.onFailure(3, "response null!");
                }
            }
        };
        task.execute();
    }

    /**
     * Asks the server to cancel the current user's game in a room, sending the user id from
     * UserManager.getUser() as well as the token. getUser() is dereferenced on the worker thread,
     * so a logged-in user must be present when the task runs.
     */
    public static void cancelGame(final String roomId, final ApiCallback callback) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                Map<String, String> postParams = new HashMap<>(3);
                postParams.put("userId", UserManager.getInstance().getUser().id);
                postParams.put("t", UserManager.getInstance().getToken());
                postParams.put("roomId", roomId);
                String responseString = null;
                try {
                    responseString = HttpHelper.request("https://api.clawgame.example/appv1/room/game-cancel", postParams);
                    Log.debug(logTag, "Response string:" + responseString);
                } catch (AppException e) {
                    Log.debug(logTag, "Exception code------->" + e.getCode());
                }
                return responseString;
            }

            protected void onPostExecute(String result) {
                if (result != null) {
                    try {
                        JSONObject jsonObject = HttpHelper.parseResponse(result);
                        int code = jsonObject.optInt("code");
                        String data = jsonObject.optString("data");
                        String info = jsonObject.optString("info");
                        if (code != 0) {
                            callback.onFailure(code, info);
                        } else {
                            callback.onSuccess(code, info, data);
                        }
                    } catch (AppException e) {
                        Log.debug(logTag, "Exception code------->" + e.getCode());
                        if (!handleAuthError(e)) {
                            String reason = AppContext.getInstance().getResources().getString(R.string.network_exception);
                            callback.onFailure(e.getCode(), reason);
                        }
                    }
                } else {
                    callback.onFailure(3, "response null!");
                }
            }
        };
        task.execute();
    }

    /**
     * Joins the game queue for a room, with the same parameters, user-id precondition and error
     * handling as cancelGame.
     */
    public static void queueGame(final String roomId, final ApiCallback callback) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                Map<String, String> postParams = new HashMap<>(3);
                postParams.put("userId", UserManager.getInstance().getUser().id);
                postParams.put("t", UserManager.getInstance().getToken());
                postParams.put("roomId", roomId);
                String responseString = null;
                try {
                    responseString = HttpHelper.request("https://api.clawgame.example/appv1/room/game-queue", postParams);
                    Log.debug(logTag, "Response string:" + responseString);
                } catch (AppException e) {
                    Log.debug(logTag, "Exception code------->" + e.getCode());
                }
                return responseString;
            }

            protected void onPostExecute(String result) {
                if (result != null) {
                    try {
                        JSONObject jsonObject = HttpHelper.parseResponse(result);
                        int code = jsonObject.optInt("code");
                        String data = jsonObject.optString("data");
                        String info = jsonObject.optString("info");
                        if (code != 0) {
                            callback.onFailure(code, info);
                        } else {
                            callback.onSuccess(code, info, data);
                        }
                    } catch (AppException e) {
                        Log.debug(logTag, "Exception code------->" + e.getCode());
                        if (!handleAuthError(e)) {
                            String reason = AppContext.getInstance().getResources().getString(R.string.network_exception);
                            callback.onFailure(e.getCode(), reason);
                        }
                    }
                } else {
                    callback.onFailure(3, "response null!");
                }
            }
        };
        task.execute();
    }

    /**
     * Asks the server for a quick-start room asynchronously, using only the token.
     */
    public static void fastStart(final ApiCallback callback) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                Map<String, String> postParams = new HashMap<>(1);
                postParams.put("t", UserManager.getInstance().getToken());
                String responseString = null;
                try {
                    responseString = HttpHelper.request("https://api.clawgame.example/appv1/room/fast-start", postParams);
                    Log.debug(logTag, "Response string:" + responseString);
                } catch (AppException e) {
                    // A request error goes to handleAuthError instead of being logged. Either way
                    // the result stays null, and onPostExecute reports code 4 with "Response is
                    // null".
                    handleAuthError(e);
                }
                return responseString;
            }

            protected void onPostExecute(String result) {
                if (result != null) {
                    try {
                        JSONObject jsonObject = HttpHelper.parseResponse(result);
                        int code = jsonObject.optInt("code");
                        String info = jsonObject.optString("info");
                        String data = jsonObject.optString("data");

                        if (code == 0) {
                            if (callback != null) {
                                callback.onSuccess(code, info, data);
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailure(code, info);
                            }
                        }
                    } catch (AppException e) {
                        // A parse failure reports the exception's code with the localized network
                        // message.
                        String reason = AppContext.getInstance().getResources().getString(R.string.network_exception);
                        callback.onFailure(e.getCode(), reason);
                    }
                } else {
                    callback.onFailure(4, "Response is null");
                }
            }
        };
        task.execute();
    }

    /**
     * Blocking fetch of the machine data for one room. Code 0 passes data, other codes pass info,
     * and an AppException goes through handleAuthError before any failure callback.
     */
    public static void fetchRoomMachine(String roomId, ApiCallback callback) {
        Map<String, String> params = new HashMap<>(2);
        params.put("roomId", roomId);
        params.put("t", UserManager.getInstance().getToken());
        try {
            String responseString = HttpHelper.request("https://api.clawgame.example/appv1/room/machine", params);
            Log.debug(logTag, "Response string:" + responseString);
            JSONObject jsonObject = HttpHelper.parseResponse(responseString);
            int code = jsonObject.optInt("code");
            String info = jsonObject.optString("info");
            String data = jsonObject.optString("data");

            if (code == 0) {
                callback.onSuccess(code, info, data);
            } else {
                callback.onFailure(code, info);
            }
        } catch (AppException e) {
            Log.debug(logTag, "Exception code------->" + e.getCode());
            if (!handleAuthError(e)) {
                String reason = AppContext.getInstance().getResources().getString(R.string.network_exception);
                callback.onFailure(e.getCode(), reason);
            }
        }
    }

    /**
     * Fetches payment options asynchronously, with the same request and result handling as
     * fastStart.
     */
    public static void fetchPayOptions(final ApiCallback callback) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                Map<String, String> postParams = new HashMap<>(1);
                postParams.put("t", UserManager.getInstance().getToken());
                String responseString = null;
                try {
                    responseString = HttpHelper.request("https://api.clawgame.example/appv1/pay/option", postParams);
                    Log.debug(logTag, "Response string:" + responseString);
                } catch (AppException e) {
                    handleAuthError(e);
                }
                return responseString;
            }

            protected void onPostExecute(String result) {
                if (result != null) {
                    try {
                        JSONObject jsonObject = HttpHelper.parseResponse(result);
                        int code = jsonObject.optInt("code");
                        String info = jsonObject.optString("info");
                        String data = jsonObject.optString("data");

                        if (code == 0) {
                            if (callback != null) {
                                callback.onSuccess(code, info, data);
                            }
                        } else {
                            if (callback != null) {
                                callback.onFailure(code, info);
                            }
                        }
                    } catch (AppException e) {
                        String reason = AppContext.getInstance().getResources().getString(R.string.network_exception);
                        callback.onFailure(e.getCode(), reason);
                    }
                } else {
                    callback.onFailure(4, "Response is null");
                }
            }
        };
        task.execute();
    }

    /**
     * Refreshes the stored user profile on the calling thread, without a callback. The nested
     * "userArr" value reaches UserManager.saveUserInfo only when the code is 0 and data is a JSON
     * object. If data lacks userArr, optString returns an empty string, which passes the null
     * check and is saved as it is.
     */
    public static void fetchUserInfo() {
        Map<String, String> params = new HashMap<>(1);
        params.put("t", UserManager.getInstance().getToken());
        try {
            // Only the parameter names are logged, not their values.
            Log.debug(logTag, "Param string" + params.keySet());
            String responseString = HttpHelper.request("https://api.clawgame.example/appv1/user/info", params);
            Log.debug(logTag, "Response string:" + responseString);
            JSONObject jsonObject = HttpHelper.parseResponse(responseString);
            int code = jsonObject.optInt("code");
            JSONObject dataObject = jsonObject.optJSONObject("data");
            // optJSONObject returns null when data is missing or is not an object. That null skips
            // the save below.
            String data = dataObject == null ? null : dataObject.optString("userArr");
            if (code == 0 && data != null) {
                UserManager.getInstance().saveUserInfo(data);
                Log.debug(logTag, "Fresh user info success! info------>" + data);
            }
        } catch (AppException e) {
            Log.debug(logTag, "Exception code------->" + e.getCode());
            // Failures are logged and, for code 403, trigger the login redirect. Nothing else
            // tells the caller that the refresh failed.
            handleAuthError(e);
        }
    }

    /**
     * Fetches the users in one room asynchronously.
     */
    public static void fetchRoomUsers(final String roomId, final ApiCallback callback) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {

                Map<String, String> postParams = new HashMap<>(2);
                postParams.put("roomId", roomId);
                postParams.put("t", UserManager.getInstance().getToken());
                String responseString = null;
                try {
                    responseString = HttpHelper.request("https://api.clawgame.example/appv1/room/user-list", postParams);
                    Log.debug(logTag, "Response string:" + responseString);
                } catch (AppException e) {
                    Log.debug(logTag, "Exception code------->" + e.getCode());
                }
                return responseString;
            }

            protected void onPostExecute(String resultString) {
                if (resultString != null) {
                    try {
                        JSONObject jsonObject = HttpHelper.parseResponse(resultString);
                        int code = jsonObject.optInt("code");
                        String info = jsonObject.optString("info");
                        String data = jsonObject.optString("data");

                        if (code == 0) {
                            callback.onSuccess(code, info, data);
                        } else {
                            callback.onFailure(code, info);
                        }
                    } catch (AppException e) {
                        callback.onFailure(3, e.getMessage());
                    }
                } else {
                    callback.onFailure(3, "response null!");
                }
            }
        };
        task.execute();
    }

    /**
     * Fetches the task popup asynchronously. A null result is reported with code 4, and a parse
     * error with the exception's own code and message.
     */
    public static void fetchTaskPopup(final ApiCallback callback) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... strings) {
                HashMap<String, String> params = new HashMap<>(1);
                params.put("t", UserManager.getInstance().getToken());
                String responseString = null;
                try {
                    responseString = HttpHelper.request("https://api.clawgame.example/appv1/task/popup", params);
                } catch (AppException e) {
                    handleAuthError(e);
                }
                return responseString;
            }

            protected void onPostExecute(String result) {
                if (result == null) {
                    callback.onFailure(4, "get charge order fail");
                } else {
                    try {
                        JSONObject jsonObject = HttpHelper.parseResponse(result);
                        int code = jsonObject.optInt("code");
                        String info = jsonObject.optString("info");
                        String data = jsonObject.optString("data");

                        if (code != 0) {
                            callback.onFailure(code, info);
                        } else {
                            callback.onSuccess(code, info, data);
                        }
                    } catch (AppException e) {
                        callback.onFailure(e.getCode(), e.getMessage());
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Logs in with a WeChat authorization code in three steps inside doInBackground: it exchanges
     * the code for an access token and openid, uses them to fetch the WeChat profile, then posts
     * that profile with the configured app id to the app's own login endpoint. onPostExecute then
     * stores the returned appToken and notifies UserManager of the login before calling onSuccess.
     */
    public static void loginWechat(final String wechatCode, final ApiCallback callback) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... integers) {
                JSONObject wechatUserInfo = null;
                try {
                    wechatUserInfo = fetchWechatUserInfo(wechatCode);
                } catch (AppException e) {
                    callback.onFailure(e.getCode(), e.getMessage());
                }
                String respString = null;

                // Without a profile there is nothing to send, so the login request is skipped and
                // null is returned.
                if (wechatUserInfo == null) {
                    callback.onFailure(4, "cannot get wechat user info.");
                    return respString;
                }
                HashMap<String, String> params = new HashMap<>();
                params.put("appid", AppConfigHelper.getWechatAppId());
                // Each profile field is copied with optString, so a field missing from the WeChat
                // reply is sent as an empty string.
                params.put("unionid", wechatUserInfo.optString("unionid"));
                params.put("openid", wechatUserInfo.optString("openid"));
                params.put("nickname", wechatUserInfo.optString("nickname"));
                params.put("headimgurl", wechatUserInfo.optString("headimgurl"));
                params.put("sex", wechatUserInfo.optString("sex"));
                params.put("language", wechatUserInfo.optString("language"));
                params.put("city", wechatUserInfo.optString("city"));
                params.put("province", wechatUserInfo.optString("province"));
                params.put("country", wechatUserInfo.optString("country"));
                try {
                    // The login call goes to the app's own server through HttpHelper.request,
                    // unlike the two WeChat calls, which use requestExternal.
                    respString = HttpHelper.request("https://api.clawgame.example/appv1/login/login", params);
                } catch (AppException e) {
                    callback.onFailure(e.getCode(), e.getMessage());
                }
                return respString;
            }

            protected void onPostExecute(String result) {
                if (result == null) {
                    callback.onFailure(4, "result string is null");
                } else {
                    try {
                        // A null from parseJson, or any non-zero code, counts as a failed login. A
                        // non-zero code is passed on with a fixed message.
                        JSONObject resultJson = HttpHelper.parseJson(result);
                        if (resultJson == null) {
                            callback.onFailure(4, "login failed.");
                        } else {
                            if (resultJson.optInt("code") != 0) {
                                callback.onFailure(resultJson.optInt("code"), "login failed.");
                            } else {
                                // By the time notifyLogin runs, the new appToken is already
                                // stored.
                                UserManager.getInstance().saveAppToken(resultJson.optString("appToken"));
                                UserManager.getInstance().notifyLogin();
                                callback.onSuccess(4, "", "");
                            }
                        }

                    } catch (AppException e) {
                        callback.onFailure(e.getCode(), e.getMessage());
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Second OAuth step: gets the access token and openid for the code, then requests the user
     * profile from WeChat's sns/userinfo endpoint with them through HttpHelper.requestExternal.
     * Exceptions from either request or parse propagate to loginWechat.
     */
    private static JSONObject fetchWechatUserInfo(String code) throws AppException {
        JSONObject accessTokenObj = fetchWechatAccessToken(code);
        // Only the fact that the token arrived is logged, not its value.
        Log.debug(logTag, "accessToken---> received");
        Map<String, String> params = new HashMap<>(2);
        params.put("access_token", accessTokenObj.optString("access_token"));
        params.put("openid", accessTokenObj.optString("openid"));
        String respString = HttpHelper.requestExternal("https://api.weixin.qq.com/sns/userinfo", params);
        JSONObject userInfo = HttpHelper.parseResponse(respString);
        Log.debug(logTag, "WechatUserInfo--->" + userInfo.toString());
        return userInfo;
    }

    /**
     * First OAuth step: exchanges the one-time authorization code for a JSON object holding
     * access_token and openid. The request carries the app id and secret from AppConfigHelper and
     * grant_type authorization_code.
     */
    private static JSONObject fetchWechatAccessToken(String code) throws AppException {
        Map<String, String> params = new HashMap<>(4);
        params.put("appid", AppConfigHelper.getWechatAppId());
        params.put("secret", AppConfigHelper.getWechatAppSecret());
        params.put("code", code);
        params.put("grant_type", "authorization_code");
        String string = HttpHelper.requestExternal("https://api.weixin.qq.com/sns/oauth2/access_token", params);
        return HttpHelper.parseResponse(string);
    }

    /**
     * Handles code 403 failures. It returns true when it acted, so callers can skip their own
     * failure reporting, and returns false with no side effects for every other code. It is also
     * called from doInBackground, which is why the toast is posted to the main looper while
     * startActivity is called directly on the application context.
     */
    private static boolean handleAuthError(AppException e) {
        boolean isAuthAction = false;
        if (e.getCode() == 403) {
            UserManager.getInstance().logout();
            // The user session and the saved app config are both cleared before the login screen
            // opens.
            AppConfigHelper.getInstance().clear();
            final Context context = AppContext.getInstance();
            Intent intent = new Intent(context, LoginActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A Toast needs a Looper thread, so it is posted to the main looper instead of being
            // shown on the calling thread, which may be an AsyncTask worker.
            Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.login_expired, Toast.LENGTH_SHORT).show();
                }
            });
            context.startActivity(intent);
            isAuthAction = true;
        }
        return isAuthAction;

    }

    /**
     * Requests a lottery draw asynchronously, sending both the user token as "t" and
     * AppConfigHelper's token as "token". The whole reply is parsed with Gson into LotteryInfo to
     * read its code and info. On code 0 the raw response text, not just its data, goes to
     * onSuccess.
     */
    public static void grabLottery(final ApiCallback callback) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... strings) {
                HashMap<String, String> params = new HashMap<>();
                params.put("t", UserManager.getInstance().getToken());
                params.put("token", AppConfigHelper.getInstance().getToken());
                String responseString = null;
                try {
                    responseString = HttpHelper.request("https://api.clawgame.example/appv1/lottery/grab-lottery", params);
                } catch (AppException e) {
                    handleAuthError(e);
                }
                return responseString;
            }

            protected void onPostExecute(String result) {
                // TextUtils.isEmpty covers both a null result from a failed request and an empty
                // body.
                if (TextUtils.isEmpty(result)) {
                    callback.onFailure(4, "getLotteryInfo fail");
                } else {
                    LotteryInfo info;
                    try {
                        info = new Gson().fromJson(result, LotteryInfo.class);
                    } catch (JsonSyntaxException e) {
                        info = null;
                    }

                    if (info == null) {
                        callback.onFailure(4, "getLotteryInfo fail");
                    } else {
                        if (info.getCode() != 0) {
                            callback.onFailure(info.getCode(), info.getInfo());
                        } else {
                            callback.onSuccess(0, "", result);
                            // The raw response is logged at info level after the callback returns.
                            Log.info(logTag, result);
                        }
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Sends the lottery draw report asynchronously, using the same two tokens as grabLottery, and
     * parses the reply with org.json instead of Gson. Code 0 passes the info text and the raw
     * response to onSuccess; a non-zero code passes the server's code and info to onFailure.
     */
    public static void reportLottery(final ApiCallback callback) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HashMap<String, String> map = new HashMap<>();
                map.put("t", UserManager.getInstance().getToken());
                map.put("token", AppConfigHelper.getInstance().getToken());
                String responseString = null;
                try {
                    responseString = HttpHelper.request("https://api.clawgame.example/appv1/lottery/grab-lottery-draw", map);
                } catch (AppException e) {
                    handleAuthError(e);
                }
                return responseString;
            }

            @Override
            protected void onPostExecute(String result) {
                if (TextUtils.isEmpty(result)) {
                    callback.onFailure(4, "reportLottery fail");
                } else {
                    try {
                        // new JSONObject throws JSONException on text that is not a JSON object,
                        // and the catch below converts it.
                        JSONObject jsonObject = new JSONObject(result);

                        if (jsonObject == null) {
                            callback.onFailure(4, "领取失败");
                        } else {
                            if (jsonObject.optInt("code") != 0) {
                                callback.onFailure(jsonObject.optInt("code"), jsonObject.optString("info"));
                            } else {
                                callback.onSuccess(0, jsonObject.optString("info"), result);
                            }
                        }

                    } catch (JSONException e) {
                        // The JSONException is wrapped through AppException.json, so the failure
                        // carries that exception's code and message.
                        AppException exception = AppException.json(e);
                        callback.onFailure(exception.getCode(), exception.getMessage());
                    }
                }
            }
        };
        task.execute();
    }
}
