/*
 * Outcome variant that keeps the Throwable that made fetching a push token fail.
 */
package com.dranetec.sdk.pipelines;

public final class PushTokenFailure extends PushTokenOutcome {
    private final Throwable error;

    public PushTokenFailure(Throwable error) {
        super();
        this.error = error;
    }

    public final Throwable getError() {
        return error;
    }
}
