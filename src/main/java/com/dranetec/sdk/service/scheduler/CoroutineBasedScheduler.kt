package com.dranetec.sdk.service.scheduler

import com.dranetec.sdk.utils.AppScopes
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class CoroutineBasedScheduler : Scheduler {
    /**
     * Keeps one job per task type, and cancelAll cancels only that job.
     */
    private val tasks = mutableMapOf<Scheduler.TaskType, Job>()

    override fun cancelAll(taskType: Scheduler.TaskType) {
        tasks[taskType]?.cancel()
    }

    override fun schedule(runnable: Runnable, delayMillis: Long, taskType: Scheduler.TaskType) {
        val job = AppScopes.instance.launchInBackgroundScope {
            delay(delayMillis)
            // Skips the task if the job was cancelled after the delay finished.
            if (isActive) {
                runnable.run()
            }
        }
        // A newer schedule of the same type replaces the stored job.
        tasks[taskType] = job
    }
}
