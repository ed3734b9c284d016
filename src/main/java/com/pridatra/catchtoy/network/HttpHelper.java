/*
 * Blocking HTTP helpers that share one OkHttpClient: form POSTs, GETs with query parameters, file
 * downloads and websocket opening. Every url first passes through serverUrl, so one system
 * property can redirect all traffic, the socket included. call is the single place where a status
 * other than 200 becomes AppException.http, and execute and download turn IO errors into
 * AppException.network. The request methods block until the response arrives, so Android does not
 * allow them on the main thread.
 */
package com.pridatra.catchtoy.network;

import android.text.TextUtils;

import com.pridatra.catchtoy.AppException;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {

    // Set to a base url such as http://127.0.0.1:8080 to send every request there, path kept.
    public static final String SERVER_PROPERTY = "catchtoy.server";

    /**
     * One client shares its connection pool and threads across every call and socket.
     */
    private static final OkHttpClient client = new OkHttpClient();

    static String serverUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        return TextUtils.isEmpty(server) ? url : url.replaceFirst("^\\w+://[^/]+", server);
    }

    public static String request(String url, Map<String, String> params) throws AppException {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Entries whose value is null are left out of the form.
            if (param.getValue() != null) {
                form.add(param.getKey(), param.getValue());
            }
        }
        return execute(new Request.Builder().url(serverUrl(url)).post(form.build()).build());
    }

    public static String requestExternal(String url, Map<String, String> params) throws AppException {
        // HttpUrl.get throws IllegalArgumentException on a malformed url, and that exception is
        // not wrapped in AppException.
        HttpUrl.Builder query = HttpUrl.get(serverUrl(url)).newBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.addQueryParameter(param.getKey(), param.getValue());
        }
        return execute(new Request.Builder().url(query.build()).build());
    }

    public static void download(String url, File file) throws AppException {
        try (Response response = call(new Request.Builder().url(serverUrl(url)).build());
             BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            // Resources open in order. When call throws on a bad status, the sink is never opened
            // and the file is not touched.
            sink.writeAll(response.body().source());
        } catch (IOException e) {
            throw AppException.network(e);
        }
    }

    public static WebSocket openWebSocket(String url, WebSocketListener listener) {
        return client.newWebSocket(new Request.Builder().url(serverUrl(url)).build(), listener);
    }

    private static String execute(Request request) throws AppException {
        try (Response response = call(request)) {
            // string() reads the whole body into memory; try-with-resources closes the response
            // after that.
            return response.body().string();
        } catch (IOException e) {
            throw AppException.network(e);
        }
    }

    private static Response call(Request request) throws IOException, AppException {
        Response response = client.newCall(request).execute();
        // Only exactly 200 counts as success; 204, for example, becomes AppException.http(204).
        // The response is closed here because the caller never receives it.
        if (response.code() != 200) {
            response.close();
            throw AppException.http(response.code());
        }
        return response;
    }

    public static JSONObject parseJson(String json) throws AppException {
        // Null or empty input gives null rather than an exception, and parseResponse turns that
        // null into a JSON error.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw AppException.json(e);
        }
    }

    public static JSONObject parseResponse(String json) throws AppException {
        JSONObject result = parseJson(json);
        if (result == null) {
            throw AppException.json(new JSONException("Empty response"));
        }
        return result;
    }
}
