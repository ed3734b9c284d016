/*
 * App-side listener that WSManager calls on the main thread.
 */
package com.pridatra.catchtoy.network.websocket;

public interface WebSocketListener {

    // type 0: a message from the game's socket; -1: the socket failed.
    void onSocketMessage(int type, String msg);
}
