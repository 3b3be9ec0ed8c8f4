/*
 * Base for tasks that keep a socket to the profiling agent open for as long as a recording runs.
 * start calls the subclass's prepare, then connects only if prepare set a target through
 * updateConnection. A daemon thread reads the socket until it closes. That thread and stop both
 * end the task through end, which sets a finished RECORDING status and calls the callback only for
 * whichever of them comes first.
 */
package com.zendeno.frontend.mcp.recording

import com.zendeno.core.comm.remote.target.ConnectionTarget
import com.zendeno.frontend.mcp.task.*
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

/**
 * Called once when a recording ends, but not when the task had already finished, e.g. with an
 * error.
 */
fun interface TaskCallback {
    fun recordingEnded()
}

abstract class AgentTask(id: Int, pid: Long?, initialStatus: TaskStatus, private val callback: TaskCallback?) : Task(id, initialStatus) {
    private var connection: ConnectionTarget? = null
    private var socket: Socket? = null
    private var agentPort = -1

    init {
        updatePid(pid)
    }

    abstract fun prepare()

    override fun start() {
        // prepare comes first because it is what provides the connection target.
        prepare()
        establishConnection()
    }

    open fun establishConnection() {
        // Without a target nothing connects, and the status stays as prepare left it.
        val target = connection ?: return
        runSafely("An error occurred connecting to the agent") {
            val socket = target.connect().also { socket = it }
            // An existing RECORDING status keeps its own message; a final status is not replaced
            // in any case.
            if (status().type() != StatusType.RECORDING) updateStatus(TaskStatus.running(StatusType.RECORDING, "Recording has been started."))
            thread(isDaemon = true) {
                // read gives -1 when the agent closes the socket; errors, such as the socket being
                // closed by stop, also end the loop.
                runCatching { while (socket.getInputStream().read() != -1) {} }
                end("The JVM has terminated and the recording has ended.")
            }
        }
    }

    fun stop() {
        // The status is finalized before the socket closes, so the reader thread's own end call
        // finds a final status and the message stays "stopped" rather than "terminated".
        end("The recording has been stopped.")
        socket?.close()
    }

    private fun end(message: String) {
        statusLock().withLock {
            // The check and the update happen under one lock, so only the first caller sets the
            // message and reaches the callback; this return also skips the callback.
            if (status().state().isFinal()) return
            updateStatus(TaskStatus.finished(StatusType.RECORDING, message))
        }
        callback?.recordingEnded()
    }

    fun updateConnection(target: ConnectionTarget) = run { connection = target }

    fun updateAgentPort(port: Int) = run { agentPort = port }

    /**
     * Task 2 gives "session=2".
     */
    fun attachOptions() = "session=${id()}"

    /**
     * This is the whole process environment; hostFor reads ZENDENO_AGENT_HOST from it.
     */
    fun connectionSettings(): Map<String, String> = System.getenv()
}
