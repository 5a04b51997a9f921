/*
 * Declares a single callback that receives a sync trigger to act on.
 */
package com.dranetec.sdk.service.sync;

public interface SyncTriggerHandler {

    void handle(SyncTrigger trigger);

}
