/*
 * Shared pending outcome whose private constructor leaves instance as its only object.
 */
package com.dranetec.sdk.pipelines;

public final class PushTokenPending extends PushTokenOutcome {
    public static final PushTokenPending instance = new PushTokenPending();

    private PushTokenPending() {
        super();
    }
}
