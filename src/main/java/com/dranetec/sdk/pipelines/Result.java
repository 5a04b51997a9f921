/*
 * Base for the Success and Failure singletons, which subclasses reach through the marker
 * constructor.
 */
package com.dranetec.sdk.pipelines;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class Result {

    private Result() {
    }

    public Result(DefaultConstructorMarker $constructor_marker) {
        this();
    }
}
