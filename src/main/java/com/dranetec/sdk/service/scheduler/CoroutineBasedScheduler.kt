package com.dranetec.sdk.service.scheduler

import com.dranetec.sdk.utils.AppScopes
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class CoroutineBasedScheduler : Scheduler {
    /**
     * Keeps the pending jobs of each task type, and cancelAll cancels all of that type.
     */
    private val tasks = mutableMapOf<Scheduler.TaskType, MutableList<Job>>()

    @Synchronized
    override fun cancelAll(taskType: Scheduler.TaskType) {
        tasks.remove(taskType)?.forEach { it.cancel() }
    }

    @Synchronized
    override fun schedule(runnable: Runnable, delayMillis: Long, taskType: Scheduler.TaskType) {
        val job = AppScopes.instance.launchInBackgroundScope {
            delay(delayMillis)
            // Skips the task if the job was cancelled after the delay finished.
            if (isActive) {
                runnable.run()
            }
        }
        // A newer schedule of the same type joins the stored jobs; finished ones are dropped.
        tasks.getOrPut(taskType) { mutableListOf() }.apply { removeAll { it.isCompleted } }.add(job)
    }
}
