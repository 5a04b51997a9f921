/*
 * Singleton result variant marking failure, reached through instance.
 */
package com.dranetec.sdk.pipelines;

public final class Failure extends Result {

    public static final Failure instance;

    private Failure() {
        super(null);
    }

    static {
        instance = new Failure();
    }
}
