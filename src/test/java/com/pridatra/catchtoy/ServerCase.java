/*
 * Base for Robolectric tests that need a live GameServer. Before each test a fresh server starts
 * and its base url goes into HttpHelper's property. After each test the server stops and the
 * property is cleared. Helpers drive the main looper until asynchronous ApiClient and socket
 * callbacks land. login performs a code-based login and returns the token it stores.
 */
package com.pridatra.catchtoy;

import android.os.Looper;

import com.pridatra.catchtoy.callback.ApiCallback;
import com.pridatra.catchtoy.network.ApiClient;
import com.pridatra.catchtoy.network.HttpHelper;
import com.pridatra.catchtoy.stub.GameServer;
import com.pridatra.catchtoy.user.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// Starts the game-server stand-in and points the app at it, as the README's start does.
@RunWith(RobolectricTestRunner.class)
public abstract class ServerCase {

    protected GameServer server;

    @Before
    public void startServer() throws Exception {
        server = new GameServer();
        System.setProperty(HttpHelper.SERVER_PROPERTY, server.start());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Clearing the property keeps later tests from being redirected to a server that has
        // stopped.
        System.clearProperty(HttpHelper.SERVER_PROPERTY);
    }

    // Runs the main looper, as the app's main thread would, until done.
    protected static void idleUntil(Callable<Boolean> done) throws Exception {
        // Polls every 10 ms for up to ten seconds. Each pass first runs the tasks queued on the
        // main looper, such as WSManager.dispatch posts, and then checks the condition.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
        }
        fail("timed out");
    }

    protected static Answer await(final Answer answer) throws Exception {
        // Waits until either callback has fired; success starts null and becomes true or false.
        idleUntil(() -> answer.success != null);
        return answer;
    }

    protected static String login() throws Exception {
        Answer answer = new Answer();
        ApiClient.loginWechat("code1", answer);
        // Fails the test unless onSuccess fired, then returns the token that UserManager stored.
        assertEquals(true, await(answer).success);
        return UserManager.getInstance().getToken();
    }

    public static class Answer implements ApiCallback {
        /**
         * volatile so a write from another thread reaches the polling test thread. Each callback
         * sets success last, so once the poll sees it, code, msg and data are already set.
         */
        public volatile Boolean success;
        public int code;
        public String msg;
        public String data;

        @Override
        public void onSuccess(int statusCode, String msg, String data) {
            this.code = statusCode;
            this.msg = msg;
            this.data = data;
            success = true;
        }

        @Override
        public void onFailure(int error, String message) {
            this.code = error;
            this.msg = message;
            success = false;
        }
    }
}
