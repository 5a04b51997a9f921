package com.dranetec.sdk.utils

import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.dranetec.sdk.logging.DebugLog
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The class is responsible for starting service commands
 * execution one by one, the next one starting after the previous one has finished.
 *
 * The [taskQueue] stores services commands to start.
 * It is expected that the client of this class calls [onTaskFinished] callback
 * that will cause executing next command from the queue
 *
 */
internal class ServiceLauncher(private val serviceClass: Class<out Service>) {

    /**
     * Queue with the services commands, each [PendingTask] that was added to this queue
     * is executed after the previous one reported [onTaskFinished] callback from the service
     */
    private val taskQueue: Queue<PendingTask> = ConcurrentLinkedQueue()

    /**
     * Read and written only inside synchronized methods. It stays true from the first dispatch
     * until onTaskFinished finds the queue empty.
     */
    private var isTaskRunning = false

    fun startService(context: Context, block: Intent.() -> Unit) {
        val intent = Intent(context, serviceClass).apply(block)
        DebugLog.d("ServiceLauncher",
            "Start service for intent $intent xtras ${intent.extras}")
        // Enqueued before startNextTask runs, so a call made while another task is running waits
        // for onTaskFinished instead of being dropped.
        taskQueue.add(PendingTask(context, intent, Action.START))
        startNextTask()
    }

    fun stopService(context: Context, block: Intent.() -> Unit) {
        val intent = Intent(context, serviceClass).apply(block)
        taskQueue.add(PendingTask(context, intent, Action.STOP))
        startNextTask()
    }


    /**
     * Client must call this callback to execute next command from the queue.
     * When the queue is empty, the next enqueued command will be executed instantly
     */
    @Synchronized
    fun onTaskFinished() {
        DebugLog.v("ServiceLauncher", "Task finished")
        if (taskQueue.isEmpty()) {
            isTaskRunning = false
        } else {
            DebugLog.v("ServiceLauncher", "Processing next from remaining tasks $taskQueue")
            // Hands over directly while leaving isTaskRunning true, so concurrent enqueues keep
            // waiting behind this task.
            taskQueue.remove().execute()
        }
    }

    @Synchronized
    private fun startNextTask() {
        if (isTaskRunning) {
            return
        } else {
            DebugLog.v("ServiceLauncher", "Starting tasks execution $taskQueue")
            isTaskRunning = true
        }
        taskQueue.remove().execute()
    }

    /**
     * Returns true if a service is running.
     *
     *
     * @param context The context used to query running services
     * @return true if the specified service is running, false otherwise
     */
    fun isServiceRunning(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // MAX_VALUE requests every running service. The package check stops a same-named class
        // from another app from counting.
        val isRunning = manager.getRunningServices(Integer.MAX_VALUE).any { serviceInfo ->
            serviceClass.name == serviceInfo?.service?.className &&
                    serviceInfo.service.packageName.equals(context.packageName, ignoreCase = true)
        }
        DebugLog.v("ServiceLauncher", "isServiceRunning is $isRunning")
        return isRunning
    }

    private enum class Action {
        START,
        STOP
    }

    /**
     * A service command waiting in the queue
     *
     * @property type specifies commands to execute start or stop
     */
    private class PendingTask(
        private val context: Context,
        private val intent: Intent,
        private val type: Action
    ) {
        fun execute() {
            when (type) {
                Action.START -> {
                    DebugLog.v("ServiceLauncher", "Starting with intent $intent")
                    // On newer Android, a service started this way must call startForeground
                    // promptly.
                    ContextCompat.startForegroundService(context, intent)
                }
                Action.STOP -> {
                    DebugLog.v("ServiceLauncher", "Stopping with intent $intent")
                    // Sends the stop intent through startService rather than stopService. The
                    // service receives it as a command and handles stopping itself.
                    context.startService(intent)
                }
            }
        }
    }
}
