package com.zendeno.frontend.mcp.heapdump

import com.zendeno.attach.AttachableJvm
import com.zendeno.attach.DetectedJvm
import com.zendeno.frontend.mcp.task.DumpTask
import com.zendeno.frontend.mcp.task.JvmLocator
import com.zendeno.frontend.mcp.task.StatusType
import com.zendeno.frontend.mcp.task.TaskStatus
import kotlin.concurrent.withLock

class HeapDumpTask(id: Int, pid: Long) : DumpTask(id, TaskStatus.running(StatusType.DUMPING_HEAP, ""), true) {
    private var jvm: DetectedJvm? = null

    init {
        updatePid(pid)
    }

    /**
     * When no JVM matches the PID, only the not-found status is set; super.initialize() is skipped
     * and jvm stays null.
     */
    override fun initialize() = runSafely(errorMessage = "An error occurred finding PID ${pid()}") {
        JvmLocator.findJvm(pid()!!)?.let {
            jvm = it
            super.initialize()
        } ?: updateStatus(JvmLocator.jvmNotFoundStatus(pid()))
    }

    override fun perform() {
        runSafely(errorMessage = "An error occurred dumping to heap of PID ${pid()}") {
            // A null jvm means initialize() found no JVM; the exception is thrown inside
            // runSafely.
            when (val jvm = jvm ?: throw IllegalStateException()) {
                is AttachableJvm -> jvm.dumpHeap(dumpFile().absolutePath, false)
                else -> statusLock().withLock {
                    updateStatus(
                        TaskStatus.finished(
                            StatusType.ERROR,
                            "The JVM has a pre-loaded agent; attach to it and use the heapDump action instead."
                        )
                    )
                }
            }
        }
        // This runs even when the dump set an error status or runSafely reported a failure.
        super.perform()
    }

    override fun reportedStatus(): TaskStatus {
        return status()
    }
}
