/*
 * Single-method contract for sending a RequestConfig; BasicNetworkManager implements it with
 * OkHttp.
 */
package com.dranetec.sdk.network;

public interface NetworkManager {
    void execute(RequestConfig networkRequest);
}
