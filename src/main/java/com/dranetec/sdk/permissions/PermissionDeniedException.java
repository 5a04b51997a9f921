/*
 * Checked exception passed to Failure when a requested permission was refused.
 */
package com.dranetec.sdk.permissions;

public class PermissionDeniedException extends Exception {
}
