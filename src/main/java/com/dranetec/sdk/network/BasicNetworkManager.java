/*
 * NetworkManager backed by OkHttp: execute builds a request from the config's URL and enqueues it,
 * and a ResponseCallback that holds both the config and this manager delivers the outcome to the
 * config's listeners. The Gson given here is what that callback uses to parse response bodies.
 */
package com.dranetec.sdk.network;

import com.dranetec.sdk.logging.DebugLog;

import com.google.gson.Gson;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class BasicNetworkManager implements NetworkManager {
    private final Gson gson;
    private final OkHttpClient okHttpClient;

    public BasicNetworkManager(OkHttpClient okHttpClient, Gson gson) {
        this.okHttpClient = okHttpClient;
        this.gson = gson;
    }

    public static Gson getGson(BasicNetworkManager manager) {
        return manager.gson;
    }

    @Override
    public void execute(RequestConfig networkRequest) {
        DebugLog.v(
                "BasicNetworkManager",
                "Executing request to url " + networkRequest.getUrl()
        );
        final Request request = new Request.Builder().url(networkRequest.getUrl()).build();
        final Call call = this.okHttpClient.newCall(request);
        call.enqueue(
                new ResponseCallback(
                        networkRequest,
                        this
                )
        );
    }

}
