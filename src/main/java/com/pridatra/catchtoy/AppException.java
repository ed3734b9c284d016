/*
 * Checked exception for request failures, tagged with a type and a code. HTTP failures carry the
 * response status as code, while network and JSON failures reuse their type number as code and
 * keep the original exception as cause.
 */
package com.pridatra.catchtoy;

import org.json.JSONException;

public class AppException extends Exception {

    public static final int TYPE_HTTP = 3;
    public static final int TYPE_NETWORK = 4;
    public static final int TYPE_JSON = 5;

    private final int type;
    private final int code;

    private AppException(int type, int code, String message, Exception cause) {
        super(message, cause);
        this.type = type;
        this.code = code;
    }

    public static AppException http(int code) {
        // The message is "HTTP " followed by the status, so 404 gives "HTTP 404". There is no
        // cause.
        return new AppException(TYPE_HTTP, code, "HTTP " + code, null);
    }

    public static AppException network(Exception e) {
        return new AppException(TYPE_NETWORK, TYPE_NETWORK, e.getMessage(), e);
    }

    public static AppException json(JSONException e) {
        return new AppException(TYPE_JSON, TYPE_JSON, e.getMessage(), e);
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return code;
    }
}
