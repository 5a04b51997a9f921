/*
 * ApiError carrying the code "ACCESS_DENIED", constructible only from this package.
 */
package com.dranetec.sdk.network;

import com.dranetec.sdk.service.events.ApiError;

public class AccessDeniedError extends ApiError {
    AccessDeniedError() {
        super("ACCESS_DENIED");
    }
}
