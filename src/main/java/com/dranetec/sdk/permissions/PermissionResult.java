/*
 * Base of the two permission outcomes, Success and Failure; subclasses reach the private
 * constructor through the marker one.
 */
package com.dranetec.sdk.permissions;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class PermissionResult {
    private PermissionResult() {
    }

    public PermissionResult(DefaultConstructorMarker marker) {
        this();
    }
}
