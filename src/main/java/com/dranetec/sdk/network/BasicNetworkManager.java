package com.dranetec.sdk.network;

import com.dranetec.sdk.logging.DebugLog;

import f.e.c.f_2;

import k.v;
import k.y;

public final class BasicNetworkManager implements NetworkManager {
    private final f_2 gson;
    private final v okHttpClient;

    public BasicNetworkManager(v okHttpClient, f_2 gson) {
        this.okHttpClient = okHttpClient;
        this.gson = gson;
    }

    /**
     * Lets ResponseCallback reach the private gson so it can parse response bodies.
     */
    public static f_2 getGson(BasicNetworkManager manager) {
        return manager.gson;
    }

    @Override
    public void execute(RequestConfig networkRequest) {
        DebugLog.v(
                "BasicNetworkManager",
                "Executing request to url " + networkRequest.getUrl()
        );
        final y request = new y.a().f(networkRequest.getUrl()).a();
        final k.e_2 call = this.okHttpClient.y(request);
        // The outcome goes to ResponseCallback, which reports to this config's response or error
        // listener.
        call.s(
                new ResponseCallback(
                        networkRequest,
                        this
                )
        );
    }

}
