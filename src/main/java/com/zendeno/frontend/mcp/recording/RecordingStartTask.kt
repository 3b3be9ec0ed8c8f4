package com.zendeno.frontend.mcp.recording

import com.ejt.framework.net.PortFinder
import com.zendeno.attach.AttachableJvm
import com.zendeno.core.comm.remote.target.ConnectionTarget
import com.zendeno.frontend.mcp.task.JvmLocator
import com.zendeno.frontend.mcp.task.StatusType
import com.zendeno.frontend.mcp.task.TaskStatus
import com.zendeno.frontend.mcp.task.hostFor
import kotlin.concurrent.withLock

class RecordingStartTask(
    id: Int,
    pid: Long,
    callback: TaskCallback? = null
) : AgentTask(
    id,
    pid,
    TaskStatus.running(
        StatusType.RECORDING,
        "Recording has been started and will continue until the JVM terminates or until stopped with the check_status tool."
    ),
    callback
) {
    /**
     * Each early return sets a final error status and skips updateConnection().
     */
    override fun prepare() = runSafely(errorMessage = "An error occurred during attach") {
        val jvm = JvmLocator.findJvm(pid()!!) ?: return@runSafely updateStatus(JvmLocator.jvmNotFoundStatus(pid()))
        // A JVM already used by another session or the UI is rejected before any attach.
        if (jvm.isInUse()) {
            return@runSafely updateStatus(TaskStatus.finished(StatusType.ERROR, "The PID ${pid()} is being profiled by another session or the UI."))
        }
        // An incompatible loaded agent is rejected before its ports are used.
        if (!jvm.isProtocolCompatible()) {
            return@runSafely updateStatus(TaskStatus.finished(StatusType.ERROR, "An incompatible ZendeNo agent has been loaded in PID ${pid()}."))
        }
        // A running agent keeps its ports, otherwise the agent is attached on a free port
        val profilingPort = when {
            // The agent's existing profiling port is used, and its agent port is reused.
            jvm.isProfiled() -> {
                updateAgentPort(jvm.agentPort())
                jvm.profilingPort()
            }

            jvm is AttachableJvm -> {
                // One free port serves as the profiling port and as the agent port.
                val profilingPort = PortFinder.findFreePort()
                jvm.attach(profilingPort, attachOptions())
                updateAgentPort(profilingPort)
                profilingPort
            }

            else -> return@runSafely statusLock().withLock {
                updateStatus(TaskStatus.finished(StatusType.ERROR, "The JVM with PID ${pid()} is neither attachable nor profiled."))
            }
        }
        // The connection goes to the host from the connection settings, on the profiling port.
        updateConnection(ConnectionTarget.forHost(hostFor(connectionSettings()), profilingPort))
    }
}
