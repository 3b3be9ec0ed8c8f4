/*
 * Runs a heap dump for a JVM inside a named container. initialize opens a ContainerHandle before
 * the base initialization, and perform uses that handle to find the JVM by the stored pid and
 * write its heap to dumpFile(). A ContainerException while opening the handle, or any exception
 * during lookup or dumping, replaces the status instead of propagating. The base perform runs only
 * while the status is not final, and a missing handle makes perform return at once.
 */
package com.zendeno.frontend.mcp.heapdump

import com.zendeno.attach.AttachableJvm
import com.zendeno.frontend.mcp.task.ContainerException
import com.zendeno.frontend.mcp.task.ContainerHandle
import com.zendeno.frontend.mcp.task.DumpTask
import com.zendeno.frontend.mcp.task.StatusType
import com.zendeno.frontend.mcp.task.TaskStatus
import kotlin.concurrent.withLock

class ContainerAttachTask(
    id: Int,
    private val containerName: String,
    pid: Long?
) : DumpTask(id, ContainerHandle.initialStatus(), true) {
    /**
     * Set only by a successful initialize. It stays null after a ContainerException, which turns
     * perform into a no-op.
     */
    private var container: ContainerHandle? = null

    init {
        updatePid(pid)
    }

    override fun initialize() {
        try {
            container = ContainerHandle(containerName)
            super.initialize()
        } catch (e: ContainerException) {
            updateStatus(TaskStatus.finished(StatusType.ERROR, e.detail()))
        }
    }

    override fun perform() {
        // Returning here also skips super.perform(), so the ERROR status recorded by initialize is
        // left in place.
        val handle = container ?: return
        try {
            val jvm = handle.findJvm(pid())
            when {
                jvm == null -> statusLock().withLock {
                    updateStatus(ContainerHandle.jvmNotFoundStatus(containerName, pid()))
                }
                jvm !is AttachableJvm -> statusLock().withLock {
                    updateStatus(
                        TaskStatus.finished(
                            StatusType.ERROR,
                            "The JVM in container '$containerName' has a pre-loaded agent; attach to it and use the heapDump action instead."
                        )
                    )
                }
                // Dumping happens only for an attachable JVM whose status has not already reached
                // a final state. The pid, which may be null, is handed to findJvm as is.
                !status().state().isFinal() -> handle.dumpHeap(jvm, dumpFile())
            }
        } catch (e: Exception) {
            statusLock().withLock {
                updateStatus(ContainerHandle.errorStatus(e))
            }
        }
        // Checked after the try so that not-found, pre-loaded agent and exception outcomes all
        // skip the base perform.
        if (!status().state().isFinal()) {
            super.perform()
        }
    }

    override fun reportedStatus(): TaskStatus {
        return status()
    }
}
