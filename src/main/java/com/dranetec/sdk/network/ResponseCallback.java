/*
 * OkHttp callback that turns one call's outcome into calls on its RequestConfig's Volley
 * listeners. On success, the body is parsed with the manager's Gson into a JsonObject for the
 * response listener. An HTTP error or an I/O failure becomes a VolleyError for the error listener.
 * OkHttp runs these methods on its own worker threads, so the listeners run there too.
 */
package com.dranetec.sdk.network;

import com.dranetec.sdk.logging.DebugLog;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ResponseCallback implements Callback {
    final RequestConfig request;
    final BasicNetworkManager manager;

    ResponseCallback(RequestConfig request, BasicNetworkManager manager) {
        this.request = request;
        this.manager = manager;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        DebugLog.v(
                "BasicNetworkManager",
                "Got response " + response
        );
        // isSuccessful means a status from 200 to 299; any other code, such as 404, takes the
        // error branch.
        if(response.isSuccessful()) {
            final ResponseBody responseBody = response.body();
            String responseString;
            if(responseBody == null) {
                responseString = "{}";
            } else {
                // string() reads the whole body and closes it.
                String s = responseBody.string();
                if(s == null) {
                    s = "{}";
                }
                responseString = s;
            }

            request.getResponseListener().onResponse(BasicNetworkManager.getGson(manager).fromJson(responseString, JsonObject.class));
        } else {
            // The body is not read on this path, so it is closed here before the HTTP status
            // message is reported.
            response.close();
            request.getErrorListener().onErrorResponse(new VolleyError(response.message()));
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        DebugLog.w(
                "BasicNetworkManager",
                "Failed to get url " + request.getUrl() + ", got exception " + e + " call " + call
        );
        request.getErrorListener().onErrorResponse(new VolleyError(e));
    }
}
