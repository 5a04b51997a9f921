/*
 * Singleton outcome for a fully granted permission request.
 */
package com.dranetec.sdk.permissions;

public final class Success extends PermissionResult {
    public static final Success INSTANCE = new Success();

    private Success() {
        super(null);
    }
}
