/*
 * Result callback: onSuccess receives status, message and data; onFailure receives an error and
 * message.
 */
package com.pridatra.catchtoy.callback;

public interface ApiCallback {

    void onSuccess(int statusCode, String msg, String data);

    void onFailure(int error, String message);
}
