/*
 * Volley error callback for device registration: it logs the failure under the step's tag, then
 * resumes the stored continuation with a PushTokenFailure whose cause is the VolleyError.
 */
package com.dranetec.sdk.pipelines;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dranetec.sdk.logging.DebugLog;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;

final class RegistrationErrorListener implements Response.ErrorListener {

    final Continuation<PushTokenOutcome> continuation;

    @Override
    public final void onErrorResponse(VolleyError error) {
        DebugLog.w("DeviceRegistrationStep","device registration failed", error);
        Continuation<PushTokenOutcome> target = this.continuation;
        Intrinsics.checkExpressionValueIsNotNull(error, "error");
        PushTokenFailure failure = new PushTokenFailure((Throwable)error);
        target.resumeWith(failure);
    }

    /**
     * The unchecked cast drops the wildcard; in this class resumeWith only ever receives a
     * PushTokenFailure.
     */
    @SuppressWarnings("unchecked")
    RegistrationErrorListener(Continuation<? super PushTokenOutcome> continuation) {
        super();
        this.continuation = (Continuation<PushTokenOutcome>) continuation;
    }
}
