/*
 * Three registration outcomes: success, an invalid account, or missing permissions.
 */
package com.dranetec.sdk.pipelines;

public enum RegistrationResult {
    SUCCESS, INVALID_ACCOUNT, MISSING_PERMISSIONS
}
