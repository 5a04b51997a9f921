/*
 * Task failure listener that logs the exception under the fetch step's tag and resumes the waiting
 * continuation with a failure result, so a failed getToken task ends the suspension.
 */
package com.dranetec.sdk.pipelines;

import com.google.android.gms.tasks.OnFailureListener;
import com.dranetec.sdk.logging.DebugLog;

import kotlin.coroutines.Continuation;

final class PushTokenFailureListener implements OnFailureListener {
    private final Continuation<? super Result> continuation;

    PushTokenFailureListener(Continuation<? super Result> continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onFailure(Exception exception) {
        DebugLog.w(FetchPushTokenStep.TAG, "Failed to retrieve push token from Firebase.", exception);
        continuation.resumeWith(Failure.instance);
    }
}
