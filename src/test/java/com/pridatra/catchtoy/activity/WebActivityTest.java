/*
 * Robolectric tests that run WebActivity against the local GameServer. They call the WebView's
 * client callbacks, JsBridge messages and chooser results by hand, then check the screens started,
 * the extras, views, toasts and stored values. send plays one page message and drains the main
 * looper so the broadcast reaches the activity. started polls the looper, because a command's
 * screen may start only after queued work runs. Every test closes its activity afterwards.
 */
package com.pridatra.catchtoy.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pridatra.catchtoy.AppContext;
import com.pridatra.catchtoy.ServerCase;
import com.pridatra.catchtoy.activity.contest.MatchesActivity;
import com.pridatra.catchtoy.bean.RoomInfo;
import com.pridatra.catchtoy.bean.ToyInfo;
import com.pridatra.catchtoy.bean.contest.MatchesData;
import com.pridatra.catchtoy.fragment.QueueDialogFragment;
import com.pridatra.catchtoy.helper.AppConfigHelper;
import com.pridatra.catchtoy.helper.JsBridge;
import com.pridatra.catchtoy.network.ApiClient;
import com.pridatra.catchtoy.stub.ShadowFileChooserParams;
import com.pridatra.dmzwwj.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebActivityTest extends ServerCase {

    /**
     * The page url every test opens; the expected token url and later page urls are built from it.
     */
    private static final String URL = "http://api.clawgame.example/appv1/page/hall";
    private ActivityController<WebActivity> controller;
    private WebActivity activity;
    private WebView page;

    // Starts WebActivity through the intent that WebActivity.start builds.
    private void open(String title, String url) {
        // A plain caller Activity records the intent that start fires, so it can be replayed into
        // buildActivity exactly as built.
        Activity caller = Robolectric.setupActivity(Activity.class);
        WebActivity.start(caller, 0, title, url);
        controller = Robolectric.buildActivity(WebActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        activity = controller.get();
        // The activity's own WebView, whose shadow exposes loaded urls, clients and interfaces.
        page = activity.mWebView;
    }

    @After
    public void close() {
        // controller stays null when a test never opened the activity. Otherwise the last opened
        // activity is paused, stopped and destroyed.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static ShadowApplication app() {
        return shadowOf(AppContext.getInstance());
    }

    /**
     * Plays one page message through the object registered under the name "android", as page
     * script would.
     */
    private void send(int type, String msg) {
        ((JsBridge) shadowOf(page).getJavascriptInterface("android")).postMessage(type, msg);
        // Idling delivers the local broadcast JsBridge sent, so the activity has handled the
        // message before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent started(Class<?> screen) throws Exception {
        // peek waits without consuming anything; get then removes the intent so the next call sees
        // the following start.
        idleUntil(() -> app().peekNextStartedActivity() != null);
        Intent intent = app().getNextStartedActivity();
        // Checks the target class by name and returns the intent so the caller can read its
        // extras.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void opensPageWithTokenAndKeepsStateOnRecreate() throws Exception {
        open("Hall", URL);
        // Logged out, the url loads exactly as given, with no token appended.
        assertEquals(URL, shadowOf(page).getLastLoadedUrl());
        // Closed before login so the next open starts fresh and sees the stored token.
        controller.pause().stop().destroy();
        String token = login();
        open("Hall", URL + "?id=1");
        assertEquals("Hall", activity.mToolbar.getTitle());
        // Logged in, the token is appended as parameter t, joined with & because the url already
        // has id=1.
        assertEquals(URL + "?id=1&t=" + token, shadowOf(page).getLastLoadedUrl());
        // A finished load records that url as the page's current one.
        shadowOf(page).getWebViewClient().onPageFinished(page, URL + "/next");
        // recreate saves and restores state, so both the title and the last finished url must
        // survive. The new activity loads /next, not the start url.
        activity = controller.recreate().get();
        assertEquals("Hall", activity.mToolbar.getTitle());
        assertEquals(URL + "/next", shadowOf(activity.mWebView).getLastLoadedUrl());
    }

    @Test
    public void pageFinishedFailedAndQqLink() {
        open("Hall", URL);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A finished load must clear the pull-to-refresh spinner.
        activity.mSwipeRefreshLayout.setRefreshing(true);
        client.onPageFinished(page, URL);
        assertFalse(activity.mSwipeRefreshLayout.isRefreshing());
        // A load error hides the page and shows the network error layout.
        client.onReceivedError(page, WebViewClient.ERROR_CONNECT, "offline", URL);
        assertEquals(View.VISIBLE, activity.mNetworkExceptionLayout.getVisibility());
        assertEquals(View.GONE, page.getVisibility());
        // An http url stays in the WebView, so false is returned.
        assertFalse(client.shouldOverrideUrlLoading(page, URL));
        // A link with another scheme is intercepted. The activity then starts an intent whose data
        // begins with the mqqwpa scheme, and finishes itself.
        assertTrue(client.shouldOverrideUrlLoading(page, "tencent://message/?uin=123456&Site=hall"));
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("mqqwpa://im/chat"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshFollowsConnectivity() {
        open("Hall", URL);
        shadowOf(page).getWebViewClient().onPageFinished(page, URL + "/next");
        // With a network present, refresh reloads the last finished url rather than the start url.
        activity.onRefresh();
        assertEquals(URL + "/next", shadowOf(page).getLastLoadedUrl());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a tap on the error layout keeps the error shown and toasts
        // network_exception instead of reloading.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.mNetworkExceptionLayout.performClick();
        assertEquals(View.VISIBLE, activity.mNetworkExceptionLayout.getVisibility());
        assertEquals(View.GONE, page.getVisibility());
        assertEquals(activity.getString(R.string.network_exception), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInPageElseCloses() {
        open("Hall", URL);
        // With history, back steps once within the page and keeps the activity; without history,
        // back finishes the activity.
        shadowOf(page).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(page).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toolbarNavigationCloses() {
        open("Hall", URL);
        // The navigation icon is an ImageButton child of the toolbar, so clicking each ImageButton
        // child reaches it.
        for (int i = 0; i < activity.mToolbar.getChildCount(); i++) {
            if (activity.mToolbar.getChildAt(i) instanceof ImageButton) {
                activity.mToolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void pickedFileReachesPageAndCancelIsAnswered() {
        open("Hall", URL);
        final List<Uri[]> picked = new ArrayList<>();
        // Minimal params for one image pick; createIntent supplies the intent that the activity
        // starts for a result.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };
        // picked::add records each answer, so picked.size counts onReceiveValue calls.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, picked::add, params);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancel must still answer the page once, with null, and must not close the activity.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        assertEquals(1, picked.size());
        assertNull(picked.get(0));
        // A second pick after the cancel: a RESULT_OK data Uri reaches the page as a one-element
        // array.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, picked::add, params);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri file = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked.get(1));
    }

    @Test
    public void pageMessagesOpenWeChatQqAndClipboard() {
        open("Hall", URL);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Type 10003 copies msg to the clipboard.
        send(10003, "copied");
        assertEquals("copied", clipboard.getText().toString());
        // Type 10001 starts an activity in another app's package and also copies msg.
        send(10001, "invite-code");
        assertEquals("com.tencent.mm", app().getNextStartedActivity().getComponent().getPackageName());
        assertEquals("invite-code", clipboard.getText().toString());
        // Type 10002 starts an intent whose data ends with the key, in url-encoded form.
        send(10002, "key1");
        assertTrue(app().getNextStartedActivity().getDataString().endsWith("k%3Dkey1"));
        // Type 10004 places msg in the intent data as the uin value.
        send(10004, "10001");
        assertTrue(app().getNextStartedActivity().getDataString().contains("uin=10001&"));
    }

    @Test
    public void pageCommandsOpenTheirScreens() throws Exception {
        login();
        open("Hall", URL);
        // Type 10010 carries a command: a number followed by semicolon-separated arguments.
        // Command 1 opens RechargeActivity with from set to 11.
        send(10010, "1");
        assertEquals(11, started(RechargeActivity.class).getIntExtra("from", 0));
        // Command 2;goodsId opens MachinesActivity with a ToyInfo under the extra "data".
        send(10010, "2;3");
        assertEquals("3", ((ToyInfo) started(MachinesActivity.class).getParcelableExtra("data")).goodsId);
        // Command 3;roomId opens PlayActivity with a RoomInfo under "room_info" and from set to 1.
        send(10010, "3;4");
        Intent play = started(PlayActivity.class);
        assertEquals("4", ((RoomInfo) play.getParcelableExtra("room_info")).roomId);
        assertEquals(1, play.getIntExtra("from", 0));
        // Command 4 takes no arguments and opens ShareActivity.
        send(10010, "4");
        started(ShareActivity.class);
        // Command 6 opens MatchesActivity with type 0.
        send(10010, "6");
        assertEquals(0, started(MatchesActivity.class).getIntExtra("type", -1));
        // Command 7;contestId opens MatchesActivity with type 100 and a ContestListBean carrying
        // that id.
        send(10010, "7;9");
        Intent contest = started(MatchesActivity.class);
        assertEquals(100, contest.getIntExtra("type", 0));
        assertEquals("9", ((MatchesData.ContestListBean) contest.getSerializableExtra("contest")).contestId);
        // Command 8;id;room stores the id where AppConfigHelper.getToken reads it, then opens
        // WinActivity with the room.
        send(10010, "8;77;5");
        assertEquals("5", started(WinActivity.class).getStringExtra("room"));
        assertEquals("77", AppConfigHelper.getInstance().getToken());
    }

    @Test
    public void badCommandsAreDropped() {
        open("Hall", URL);
        // A non-numeric command, a command 2 missing its id and an empty message must each start
        // nothing.
        send(10010, "x;1");
        send(10010, "2");
        send(10010, "");
        assertNull(app().getNextStartedActivity());
    }

    @Test
    public void userWaitShowsQueueDialog() throws Exception {
        final String token = login();
        ApiClient.fetchUserInfo();
        open("Hall", URL);
        // OkHttp connects in the background, so the test waits until the server reports a socket
        // opened with this token.
        idleUntil(() -> server.connected(token));
        Answer queued = new Answer();
        // Queueing in room "5" makes the server push a userWait message over that socket.
        ApiClient.queueGame("5", queued);
        await(queued);
        // The socket message reaches the activity through a main-looper post, so the test polls
        // until the dialog tagged "queue" is added.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("queue") != null);
        QueueDialogFragment fragment = (QueueDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("queue");
        TextView message = ((AlertDialog) fragment.getDialog()).findViewById(android.R.id.message);
        // The dialog text must be queue_info formatted with room "5" and position 1.
        assertEquals(activity.getString(R.string.queue_info, "5", 1), message.getText().toString());
    }
}
