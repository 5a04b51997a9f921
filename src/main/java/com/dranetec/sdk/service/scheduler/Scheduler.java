/*
 * Runs delayed tasks tagged with a TaskType, so that every pending task of one type can be
 * cancelled together.
 */
package com.dranetec.sdk.service.scheduler;

public interface Scheduler {
    enum TaskType {
        SYNC_SERVICE_SYNCHRONIZATION, CHECK, CHECK_FOR_STUCK_GPS, SYNC, HEALTHCHECK, NETWORK_RETRY
    }

    void schedule(Runnable r, long delayMillis, TaskType taskType);

    void cancelAll(TaskType taskType);
}
