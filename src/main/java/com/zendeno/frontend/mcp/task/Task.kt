/*
 * Base state for every task: an id, an optional pid and a status behind a ReentrantLock.
 * Subclasses may hold that lock to check and update the status in one step. Once a final status is
 * set, later updates are dropped, and runSafely turns any exception into such a final error.
 * DumpTask picks a fresh dump file name, then performs the dump. It finishes with a success
 * message unless a final status was set first.
 */
package com.zendeno.frontend.mcp.task

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

abstract class Task(private val id: Int, initialStatus: TaskStatus) {
    /**
     * The lock is exposed so that AgentTask.end can check and set under it; it is reentrant, so
     * updateStatus can lock again inside that block.
     */
    private val statusLock = ReentrantLock()
    private var status = initialStatus
    private var pid: Long? = null

    fun id() = id
    fun pid() = pid
    fun updatePid(pid: Long?) = run { this.pid = pid }

    fun statusLock() = statusLock
    /**
     * The status is read under the lock, so a status set by another thread is seen.
     */
    fun status() = statusLock.withLock { status }

    /** A final status, once set, stays. */
    fun updateStatus(status: TaskStatus) = statusLock.withLock {
        // For example, after finished ERROR, a later running RECORDING is ignored.
        if (!this.status.state().isFinal()) this.status = status
    }

    /**
     * Only Exception is caught; errors propagate, and a failure after a final status leaves that
     * status as it is.
     */
    fun runSafely(errorMessage: String, block: () -> Unit) = try {
        block()
    } catch (e: Exception) {
        updateStatus(TaskStatus.finished(StatusType.ERROR, "$errorMessage: ${e.message}"))
    }

    abstract fun start()
    /**
     * Subclasses may report something other than the stored status; by default it is the stored
     * one.
     */
    open fun reportedStatus() = status()
}

/** The dump file is new, in the temporary or else the working directory. */
abstract class DumpTask(id: Int, initialStatus: TaskStatus, private val inTempDirectory: Boolean) : Task(id, initialStatus) {
    /**
     * Set in initialize, so calling dumpFile before start throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dumpFile: File

    fun dumpFile() = dumpFile

    override fun start() {
        initialize()
        perform()
    }

    open fun initialize() {
        val directory = if (inTempDirectory) null else File(".")
        // createTempFile reserves a unique name such as heapdump-3-<digits>.hprof, in the default
        // temp directory when directory is null; the empty file is deleted so that the dump writer
        // creates it, and the path is absolute for the status message.
        dumpFile = File.createTempFile("heapdump-${id()}-", ".hprof", directory).absoluteFile.also { it.delete() }
    }

    open fun perform() {
        // An earlier final status, such as an error from runSafely, is kept; otherwise the message
        // ends with the dump path, which the tests read after "written to ".
        if (!status().state().isFinal()) updateStatus(TaskStatus.finished(StatusType.DUMPING_HEAP, "Heap dump written to $dumpFile"))
    }
}
