/*
 * Denied outcome of PermissionsRequestStep's request, built with a PermissionDeniedException.
 */
package com.dranetec.sdk.permissions;

public final class Failure extends PermissionResult {

    public Failure(Exception error) {
        super(null);
    }
}
