/*
 * Base for push-token outcomes; its package-private constructor limits subclasses to this package.
 */
package com.dranetec.sdk.pipelines;

public abstract class PushTokenOutcome {

    PushTokenOutcome() {
    }
}
