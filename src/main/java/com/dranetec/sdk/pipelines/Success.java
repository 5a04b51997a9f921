/*
 * Singleton result variant marking success, created once in the static block.
 */
package com.dranetec.sdk.pipelines;

public final class Success extends Result {

    public static final Success instance;

    private Success() {
        super(null);
    }

    static {
        Success success = new Success();
        instance = success;
    }
}
