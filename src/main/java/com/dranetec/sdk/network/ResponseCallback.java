package com.dranetec.sdk.network;

import com.dranetec.sdk.logging.DebugLog;

import f.a.a.u;
import f.e.c.o;

import java.io.IOException;

import k.a0;
import k.b0;
import k.e_2;
import k.f_2;

/**
 * Bridges a call outcome to a RequestConfig: parsed body on success, otherwise the error listener.
 */
public final class ResponseCallback implements f_2 {
    final RequestConfig request;
    final BasicNetworkManager manager;

    ResponseCallback(RequestConfig request, BasicNetworkManager manager) {
        this.request = request;
        this.manager = manager;
    }

    @Override
    public void a(e_2 call, a0 response) {
        DebugLog.v(
                "BasicNetworkManager",
                "Got response " + response
        );
        if(response.t()) {
            final b0 responseBody = response.a();
            String responseString;
            // A missing body, or a null string from it, becomes "{}", so the parser always
            // receives JSON text.
            if(responseBody == null) {
                responseString = "{}";
            } else {
                String s = responseBody.s();
                if(s == null) {
                    s = "{}";
                }
                responseString = s;
            }

            request.getResponseListener().onResponse(BasicNetworkManager.getGson(manager).k(responseString, o.class));
        } else {
            request.getErrorListener().onErrorResponse(new u(response.E()));
        }
    }

    /**
     * Transport failure; the IOException is wrapped and handed to the error listener.
     */
    @Override
    public void b(e_2 call, IOException e) {
        DebugLog.w(
                "BasicNetworkManager",
                "Failed to get url " + request.getUrl() + ", got exception " + e + " call " + call
        );
        request.getErrorListener().onErrorResponse(new u(e));
    }
}
