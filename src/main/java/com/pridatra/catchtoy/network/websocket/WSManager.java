/*
 * One shared game websocket that passes every message and failure to its registered listeners on
 * the main thread. addListener opens the socket on first use. It reopens the socket when
 * UserManager's token differs from the token the socket was opened with, so logging in after the
 * first connection moves the socket to the new user. The socket url carries the token as parameter
 * t.
 */
package com.pridatra.catchtoy.network.websocket;

import android.os.Handler;
import android.os.Looper;

import com.pridatra.catchtoy.network.HttpHelper;
import com.pridatra.catchtoy.user.UserManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;

public class WSManager extends okhttp3.WebSocketListener {

    private static final String SOCKET_URL = "wss://api.clawgame.example/socket";
    private static WSManager instance;
    /**
     * Copy-on-write, so dispatch can iterate on the main thread while other threads add or remove
     * listeners.
     */
    private final List<WebSocketListener> listeners = new CopyOnWriteArrayList<>();
    private WebSocket socket;
    private String token;

    public static synchronized WSManager getInstance() {
        if (instance == null) {
            instance = new WSManager();
        }
        return instance;
    }

    public synchronized void addListener(WebSocketListener listener) {
        listeners.add(listener);
        String user = UserManager.getInstance().getToken();
        // A null socket after a failure also reconnects here. Cancelling the old socket first
        // leaves only one socket delivering messages to the listeners.
        if (socket == null || !user.equals(token)) {
            if (socket != null) {
                socket.cancel();
            }
            token = user;
            socket = HttpHelper.openWebSocket(SOCKET_URL + "?t=" + token, this);
        }
    }

    public void removeListener(WebSocketListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        dispatch(0, text);
    }

    @Override
    public synchronized void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // The socket is cleared only if the failed one is current, so a late failure from a
        // replaced socket does not drop its successor.
        if (socket == webSocket) {
            socket = null;
        }
        // String.valueOf turns a null message into the text "null".
        dispatch(-1, String.valueOf(t.getMessage()));
    }

    private void dispatch(final int type, final String msg) {
        // OkHttp calls back on its own threads. Posting to the main looper lets listeners update
        // views, and tests must idle that looper to receive messages.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (WebSocketListener listener : listeners) {
                    listener.onSocketMessage(type, msg);
                }
            }
        });
    }
}
