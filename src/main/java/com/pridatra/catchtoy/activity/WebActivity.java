/*
 * Hosts a WebView page and bridges it to native screens. onCreate binds views, sets up the web
 * clients and file chooser, loads the start URL and registers a local broadcast receiver.
 * Broadcasts with the "from.web" action go to a WebMessageReceiver built with this activity, and
 * typed messages are dispatched in handleWebMessage. Type 10010 carries "commandId;argument"
 * commands that open recharge, machine, play, share, match or win screens, some after an ApiClient
 * fetch. While resumed, the activity also listens on the shared WSManager socket and shows a queue
 * dialog when a "userWait" action arrives.
 */
package com.pridatra.catchtoy.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridatra.catchtoy.AppContext;
import com.pridatra.catchtoy.base.BaseActivity;
import com.pridatra.catchtoy.activity.contest.MatchesActivity;
import com.pridatra.catchtoy.callback.ApiCallback;
import com.pridatra.catchtoy.bean.QueueOkInfo;
import com.pridatra.catchtoy.bean.RoomInfo;
import com.pridatra.catchtoy.bean.RoomListInfo;
import com.pridatra.catchtoy.bean.ToyInfo;
import com.pridatra.catchtoy.bean.contest.MatchesData;
import com.pridatra.catchtoy.user.UserManager;
import com.pridatra.catchtoy.util.FileUtils;
import com.pridatra.catchtoy.util.Log;
import com.pridatra.catchtoy.util.NetworkChecker;
import com.pridatra.catchtoy.fragment.QueueDialogFragment;
import com.pridatra.catchtoy.helper.AppConfigHelper;
import com.pridatra.catchtoy.helper.BaseWebChromeClient;
import com.pridatra.catchtoy.helper.BaseWebViewClient;
import com.pridatra.catchtoy.helper.JsBridge;
import com.pridatra.catchtoy.helper.WebUrlListener;
import com.pridatra.catchtoy.helper.WebViewListener;
import com.pridatra.catchtoy.network.ApiClient;
import com.pridatra.catchtoy.network.websocket.WSManager;
import com.pridatra.catchtoy.network.websocket.WebSocketListener;
import com.pridatra.catchtoy.widget.WebContainer;
import com.pridatra.dmzwwj.R;

import java.io.File;
import java.util.regex.Pattern;

public class WebActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, WebViewListener, WebUrlListener, WebSocketListener {

    public static final String TAG = WebActivity.class.getSimpleName();
    @Bind(R.id.toolbar)
    Toolbar mToolbar;
    @Bind(R.id.detail_refresh_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @Bind(R.id.container)
    WebContainer mWebView;
    @Bind(R.id.network_exception_layout)
    RelativeLayout mNetworkExceptionLayout;
    private BaseWebViewClient webViewClient;
    private BaseWebChromeClient chromeClient;
    /**
     * Set when the page opens a file chooser on Lollipop or later, consumed and cleared in
     * onActivityResult under request code 1.
     */
    ValueCallback<Uri[]> filePathCallback;
    /**
     * Pre-Lollipop counterpart of filePathCallback, filled by startFileChooserForPreVersion.
     */
    ValueCallback<Uri> uploadMessage;
    /**
     * URL of the last page that finished loading; null until onPageFinished first runs, so reloads
     * before that use url instead.
     */
    private String pageUrl;
    private String title;
    /**
     * Start URL from the intent or saved state, with the login token already appended on a fresh
     * start.
     */
    private String url;
    private int logicType;
    private WebMessageReceiver webReceiver;

    /**
     * Builds the intent with the three extras that initWebView reads back under the same keys; a
     * change of key names must be made in both places and in onSaveInstanceState.
     */
    public static void start(Activity activity, int logicType, String title, String url) {
        Intent intent = new Intent(activity, WebActivity.class);

        intent.putExtra("url_string", url);
        intent.putExtra("title", title);
        intent.putExtra("logic_type", logicType);
        activity.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // Must run before bindListeners and initWebView, which dereference the bound view fields.
        ButterKnife.bind(this);
        bindListeners();
        initWebView(savedInstanceState);
        registerReceiver();
    }

    /**
     * The receiver is kept in a field so onDestroy can unregister the same instance.
     */
    private void registerReceiver() {
        webReceiver = new WebMessageReceiver(this);
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(getApplicationContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pridatra.catchtoy.from.web");
        local.registerReceiver(webReceiver, filter);
    }

    @Override
    public void onSocketMessage(int type, String msg) {
        Log.e(TAG, "type:" + type + "data:" + msg);
        switch (type) {
            case -1:
                Log.e(TAG, "WebSocket exception");
                break;
            case 0:
                // Assumes the message is a JSON object with an "action" member. The whole message
                // is then mapped again onto QueueOkInfo for the dialog.
                JsonObject data = new JsonParser().parse(msg).getAsJsonObject();
                switch (data.get("action").getAsString()) {
                    case "userWait":
                        QueueOkInfo info = new Gson().fromJson(msg, QueueOkInfo.class);
                        showQueueDialog(info);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    private void showQueueDialog(QueueOkInfo info) {
        QueueDialogFragment fragment = QueueDialogFragment.newInstance(info);
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // commitAllowingStateLoss lets the dialog be added even after onSaveInstanceState, where a
        // plain commit would throw.
        if (!fragment.isAdded())
            getSupportFragmentManager().beginTransaction().add(fragment, "queue").commitAllowingStateLoss();
    }

    private void bindListeners() {
        mToolbar.setNavigationOnClickListener(this);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mNetworkExceptionLayout.setOnClickListener(this);
    }

    /**
     * Returns true only when a reload was started. Offline, it swaps the WebView for the error
     * layout and stops the refresh spinner, because no page callback will arrive to stop it.
     */
    private boolean refreshContent() {
        boolean result = false;
        if (NetworkChecker.isConnected()) {
            // Reloads pageUrl, the last finished page, not the original url.
            mWebView.loadUrl(pageUrl);
            mNetworkExceptionLayout.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
            result = true;
        } else {
            mWebView.setVisibility(View.GONE);
            mNetworkExceptionLayout.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);
            Toast.makeText(getApplicationContext(), R.string.network_exception, Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Clients must be installed before the first loadUrl so that page events reach this activity
     * through the WebViewListener and WebUrlListener callbacks.
     */
    private void initWebView(Bundle instanceState) {

        webViewClient = new BaseWebViewClient(this);
        chromeClient = new BaseWebChromeClient(this) {

            @Override
            public void startFileChooserForLollipop(ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {
                filePathCallback = filePath;
                // fileChooserParams.createIntent exists only from Lollipop; on older versions the
                // callback is still stored but no chooser starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = fileChooserParams.createIntent();
                    // Request code 1 is the one onActivityResult treats as a file chooser result.
                    startActivityForResult(intent, 1);
                }
            }

            @Override
            public void startFileChooserForPreVersion(ValueCallback<Uri> filePath, String acceptType) {
                uploadMessage = filePath;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                // The accept type passed in by the page filters what the content picker offers.
                i.setType(acceptType);
                startActivityForResult(Intent.createChooser(i, getString(R.string.app_name)), 1);
            }
        };
        mWebView.setWebViewClient(webViewClient);
        mWebView.setWebChromeClient(chromeClient);
        mWebView.getSettings().setAllowFileAccess(true);
        // Exposes a JsBridge object to page scripts under the name "android".
        mWebView.addJavascriptInterface(new JsBridge(), "android");
        mWebView.getSettings().setUserAgentString("YouBigFather-Android");

        // A fresh start reads the launch extras and appends the token. A restore reads the URL
        // saved in onSaveInstanceState, which already carries it, so nothing is appended again.
        if (instanceState == null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                logicType = bundle.getInt("logic_type", 0);
                title = bundle.getString("title");
                url = bundle.getString("url_string");

                appendTokenToUrl();

            }
        } else {
            logicType = instanceState.getInt("logic_type", 0);
            title = instanceState.getString("title");
            url = instanceState.getString("url_string");
            Log.i(TAG, "no Refactored url:" + url);
        }

        mToolbar.setTitle(title);
        // Loads url directly, so the first load happens even when offline; only manual refreshes
        // go through the connectivity check in refreshContent.
        mWebView.loadUrl(url);


    }

    private void appendTokenToUrl() {
        if (UserManager.getInstance().isLoggedIn() && !url.contains("t="))
            if (url.contains("?"))
                url += "&t=" + UserManager.getInstance().getToken();
            else
                url += "?t=" + UserManager.getInstance().getToken();
        Log.i(TAG, "Refactored url:" + url);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("logic_type", logicType);
        outState.putString("title", title);
        // Prefers the page the user navigated to over the start URL, so a recreated activity
        // reopens the current page.
        outState.putString("url_string", pageUrl == null ? url : pageUrl);
        super.onSaveInstanceState(outState);
    }

    /**
     * Package-visible entry point for messages coming from the web page. Codes 10001 to 10004 pass
     * msg straight through as the chat id, QR key or text to copy, and 10010 carries a command
     * string for handleCommand.
     */
    final void handleWebMessage(int type, String msg) {
        Log.d(TAG, "Receive message from web:type---" + type + "/message---" + msg);
        switch (type) {
            case 10001:
                openWeChat(msg);
                break;
            case 10002:
                openQQScan(msg);
                break;
            case 10003:
                copyFromWeb(msg);
                break;
            case 10004:
                openQQChat(msg);
                break;
            case 10010:
                handleCommand(msg);
                break;
            default:
                Log.i(TAG, "UnHandled:--->type:" + type + "------->msg:" + msg);
                break;
        }
    }

    /**
     * Example: "3;42" splits into ["3", "42"]. The id "3" passes the pattern, checkArgCount sees
     * two parts, and fetchRoomAndPlay("42") runs. Ids 1, 4 and 6 ignore any argument.
     */
    private void handleCommand(String msg) {
        // message format: commandId;argument
        if (TextUtils.isEmpty(msg)) {
            Log.i(TAG, "Bad format data,dropped!!!");
        } else {
            String[] args = msg.split(";");
            String methodId = args[0];
            // The pattern accepts an optional sign followed by digits, so "x;1" is dropped before
            // Integer.valueOf is reached.
            if (!Pattern.compile("^[-\\+]?[\\d]*$").matcher(methodId).matches()) {
                Log.i(TAG, "Bad format data,dropped!!!");
            } else
                switch (Integer.valueOf(methodId)) {
                    case 1:
                        openRecharge();
                        break;
                    case 2:
                        if (checkArgCount(args))
                            openMachines(args[1]);
                        break;
                    case 3:
                        if (checkArgCount(args))
                            fetchRoomAndPlay(args[1]);
                        break;
                    case 4:
                        openShare();
                        break;
                    case 6:
                        openMatches();
                        break;
                    case 7:
                        fetchContests(args[1]);
                        break;
                    case 8:
                        // Passes everything after "8;" so the argument may itself contain
                        // semicolons. "8;abc;room7" hands "abc;room7" to openWinActivity.
                        openWinActivity(msg.substring(methodId.length() + 1));
                        break;
                    default:
                        Log.i(TAG, "Un resolved data");
                        break;
                }

        }
    }

    /**
     * Requires exactly one argument after the command id. "2;5;6" is rejected and logged.
     */
    private boolean checkArgCount(String[] args) {
        boolean valid = true;
        if (args.length != 2) {
            Log.i(TAG, "bad data!!!");
            valid = false;
        }
        return valid;
    }

    /**
     * Expects "id;room": with "abc;room7", id "abc" is saved through AppConfigHelper before
     * WinActivity starts for "room7".
     */
    private void openWinActivity(String msg) {
        if (!FileUtils.isEmpty(msg)) {


            String room = msg.split(";")[1];
            String id = msg.split(";")[0];
            AppConfigHelper.getInstance().saveId(id);
            WinActivity.start(this, room);
        }
    }

    private void openMatches() {
        MatchesActivity.start(this, 0, null);
    }


    /**
     * On success the response body is mapped onto ContestListBean and passed to MatchesActivity
     * with type 100. Command 6 instead opens the same screen with type 0 and no contest.
     */
    private void fetchContests(String contestId) {
        ApiClient.fetchContestInfo(contestId, new ApiCallback() {
            @Override
            public void onSuccess(int statusCode, String msg, String data) {
                MatchesData.ContestListBean contest = new Gson().fromJson(data, MatchesData.ContestListBean.class);
                MatchesActivity.start(WebActivity.this, 100, contest);
            }

            @Override
            public void onFailure(int error, String message) {
                Toast.makeText(getApplicationContext(), "获取数据失败,请稍后再试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openRecharge() {
        RechargeActivity.start(this, 11);
    }

    private void openShare() {
        startActivity(new Intent(this, ShareActivity.class));
    }

    /**
     * Fetches the room's machine data, then starts MachinesActivity with the toy as a Parcelable
     * under "data". A failed fetch only shows a toast.
     */
    private void openMachines(String roomId) {
        ApiClient.fetchRoomMachine(roomId, new ApiCallback() {
            @Override
            public void onSuccess(int statusCode, String msg, String data) {
                // The body is read as RoomListInfo, and its goods object is serialized back to
                // JSON and read again as ToyInfo, converting between the two bean types by field
                // name.
                RoomInfo.GoodsInfoBean goods = new Gson().fromJson(data, RoomListInfo.class).getGoodsArr();
                ToyInfo toyInfo = new Gson().fromJson(goods.toJson(), ToyInfo.class);
                Intent i = new Intent(AppContext.getInstance(), MachinesActivity.class);
                // Starting from the application context instead of the activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle b = new Bundle();
                b.putParcelable("data", toyInfo);
                i.putExtras(b);
                AppContext.getInstance().startActivity(i);
            }

            @Override
            public void onFailure(int error, String message) {
                Toast.makeText(getApplicationContext(), "获取数据失败,请稍后再试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Static, so the task holds no reference to this activity. Everything it starts goes through
     * AppContext with FLAG_ACTIVITY_NEW_TASK, and PlayActivity receives from = 1 with the parsed
     * RoomInfo.
     */
    private static void fetchRoomAndPlay(final String roomId) {
        new AsyncTask<Void, Void, String>() {
            private String result = null;

            @Override
            protected String doInBackground(Void... params) {
                return requestRoomData(params);
            }

            @Override
            protected void onPostExecute(String s) {
                openPlayRoom(s);
            }

            // Returns the result field as it stands when fetchRoomMachine returns. onSuccess fills
            // it with the response body, and onFailure leaves it null after a toast that
            // distinguishes no network from other errors.
            protected String requestRoomData(Void... params) {
                ApiClient.fetchRoomMachine(roomId, new ApiCallback() {
                    @Override
                    public void onSuccess(int statusCode, String msg, String data) {
                        Log.e(TAG, data);
                        result = data;
                    }

                    @Override
                    public void onFailure(int error, String message) {
                        if (!NetworkChecker.isConnected()) {
                            Toast.makeText(AppContext.getInstance(), R.string.network_exception, Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(AppContext.getInstance(), "获取数据失败,请稍后再试", Toast.LENGTH_SHORT).show();
                        Log.e(TAG, error + ":" + message);
                    }
                });
                return result;
            }

            // Runs on the main thread with the doInBackground value. Null or empty data is only
            // logged and no screen opens.
            protected void openPlayRoom(String data) {
                if (!TextUtils.isEmpty(data)) {
                    RoomInfo info = new Gson().fromJson(data, RoomInfo.class);
                    Intent i = new Intent(AppContext.getInstance(), PlayActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle b = new Bundle();
                    b.putInt("from", 1);
                    b.putParcelable("room_info", info);
                    i.putExtras(b);
                    AppContext.getInstance().startActivity(i);
                } else
                    Log.e(TAG, "get Room info error");

            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that is not OK with any code other than 1 closes this screen. Code 1 is always
        // handled below, whatever the result code.
        if (resultCode != RESULT_OK && requestCode != 1) {
            finish();
        } else if (requestCode == 1) {
            // On cancel every pending callback receives null. WebView expects each chooser
            // callback to be answered once, and a dropped one can keep the page from opening
            // another chooser. The page is also reloaded from url.
            if (data == null) {
                Log.i("FileChooser", "Cancel choose");
                mWebView.loadUrl(url);
                if (uploadMessage != null)
                    uploadMessage.onReceiveValue(null);
                if (filePathCallback != null)
                    filePathCallback.onReceiveValue(null);
                uploadMessage = null;
                filePathCallback = null;
            } else
                //Android5.0以下
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (uploadMessage != null) {
                        Uri result = null;
                        // On KitKat the picked content URI is resolved through FileUtils.getPath
                        // and rewrapped as a file URI. Other pre-Lollipop versions pass the URI as
                        // returned.
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                            String realPath = FileUtils.getPath(this, data.getData());
                            result = Uri.fromFile(new File(realPath));
                        } else {
                            result = data.getData();
                        }
                        uploadMessage.onReceiveValue(result);
                        uploadMessage = null;
                    }
                } else {
                    if (filePathCallback != null) {
                        // parseResult reads the chosen URIs from the result intent and returns
                        // null when the result code is not OK.
                        Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                        filePathCallback.onReceiveValue(results);
                        filePathCallback = null;
                    } else {
                        // A code-1 result with no pending callback just reloads the current page.
                        mWebView.loadUrl(pageUrl);
                    }
                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The socket listener is registered only while resumed, so onSocketMessage, and with it
        // the queue dialog, fire only while the page is in the foreground.
        WSManager.getInstance().addListener(this);
        mWebView.onResume();
    }

    @Override
    protected void onPause() {
        mWebView.onPause();
        WSManager.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate. Web broadcasts keep arriving while paused and
        // stop only here.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(webReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The error layout retries the load. Any other click, including the toolbar navigation
        // icon, closes the activity.
        switch (v.getId()) {
            case R.id.network_exception_layout:
                refreshContent();
                break;
            default:
                finish();
                break;
        }

    }

    @Override
    public void onUrlIntercepted(String url) {
        // Every intercepted URL turns the spinner on, and onPageFinished or onPageLoadFailed turns
        // it off later.
        mSwipeRefreshLayout.setRefreshing(true);
        if (url.startsWith("tencent")) {
            // For URLs starting with "tencent", the characters from index 24 up to the first '&'
            // are taken as the chat id. The spinner is stopped and the activity closed after the
            // chat is opened.
            String qq = url.substring(24, url.indexOf("&"));
            Log.i(TAG, qq);
            openQQChat(qq);
            mSwipeRefreshLayout.setRefreshing(false);
            finish();
        }
    }

    @Override
    public void onPageLoadFailed(int errorCode, String description) {
        Log.i(TAG, "PageLoadFail code:" + errorCode);
        // Hides the WebView behind the error layout, whose click handler retries through
        // refreshContent.
        mWebView.setVisibility(View.GONE);
        mNetworkExceptionLayout.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onPageFinished(String url) {

        // Records the finished URL so refreshes, the chooser fallback and saved state use the page
        // the user is on.
        pageUrl = url;
        mSwipeRefreshLayout.setRefreshing(false);
        Log.i(TAG, "UA:" + mWebView.getSettings().getUserAgentString());
    }

    @Override
    public void onPageEvent(String event, String params) {

    }

    @Override
    public void onRefresh() {
        refreshContent();
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack())
            mWebView.goBack();
        else
            super.onBackPressed();
    }

    /**
     * Opens a view intent for the built URI. If no app handles it, startActivity throws and a
     * toast is shown.
     */
    private void openQQChat(String qq) {
        String qqUrl = "mqqwpa://im/chat?chat_type=wpa&uin=" + qq + "&version=1";
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(qqUrl)));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "未安装QQ或QQ本部不支持", Toast.LENGTH_SHORT).show();
        }
    }

    private void openQQScan(String from) {
        // The caller's value is appended unencoded as the last query parameter of the encoded
        // target URL.
        String url = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + from;
        Intent intent = new Intent();
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "未安装QQ或QQ本部不支持", Toast.LENGTH_SHORT).show();
        }
    }

    private void openWeChat(String from) {
        Intent intent = new Intent();
        // Launches the named package's launcher activity explicitly; a missing app makes
        // startActivity throw into the catch.
        ComponentName componentName = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(componentName);
        try {
            startActivity(intent);
            // Runs only after startActivity succeeds, so the text is copied to the clipboard only
            // when the app actually opened.
            copyToClipboard(from);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "未安装微信", Toast.LENGTH_SHORT).show();
        }
    }

    private void copyFromWeb(String content) {
        copyToClipboard(content);
    }

    private void copyToClipboard(String copy) {
        // Uses the old android.text.ClipboardManager API, which sets plain text only.
        ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        myClipboard.setText(copy);
        Toast.makeText(getApplicationContext(), "已复制到剪切板", Toast.LENGTH_LONG).show();
    }
}
