/*
 * Starts an agent session for a JVM inside a named container. prepare opens a ContainerHandle.
 * establishConnection then finds the JVM by pid and either reuses the ports of an agent already
 * profiling it or attaches a new agent through the handle. It packs the container address and both
 * ports into the encoded data of a ConnectionTarget. Every failure branch replaces the status, and
 * the target and the base establishConnection are used only while the status is not final.
 */
package com.zendeno.frontend.mcp.recording

import com.ejt.net.protocol.io.PacketBuffer
import com.zendeno.attach.AttachableJvm
import com.zendeno.attach.container.ContainerAttach
import com.zendeno.core.comm.remote.target.ConnectionTarget
import com.zendeno.frontend.mcp.task.ContainerException
import com.zendeno.frontend.mcp.task.ContainerHandle
import com.zendeno.frontend.mcp.task.JvmLocator
import com.zendeno.frontend.mcp.task.StatusType
import com.zendeno.frontend.mcp.task.TaskStatus
import kotlin.concurrent.withLock

class ContainerAgentTask(
    id: Int,
    private val containerName: String,
    pid: Long?,
    callback: TaskCallback? = null
) : AgentTask(id, pid, ContainerHandle.initialStatus(), callback) {
    /**
     * Set only by prepare. It stays null after a ContainerException, so establishConnection
     * returns without doing anything.
     */
    private var container: ContainerHandle? = null

    override fun prepare() {
        try {
            container = ContainerHandle(containerName)
        } catch (e: ContainerException) {
            updateStatus(TaskStatus.finished(StatusType.ERROR, e.detail()))
        }
    }

    override fun establishConnection() {
        val handle = container ?: return
        try {
            val jvm = handle.findJvm(pid())
            // The request carries the container address followed by the two agent ports
            val packet = PacketBuffer(8849).apply {
                writeString(handle.address())
            }
            when (jvm) {
                null -> statusLock().withLock {
                    updateStatus(ContainerHandle.jvmNotFoundStatus(containerName, pid()))
                }
                else -> {
                    // A non-null message rules the JVM out before either port path runs, so no
                    // attach is attempted on an incompatible agent.
                    val incompatibility = JvmLocator.incompatibilityMessage(jvm)
                    if (incompatibility != null) {
                        statusLock().withLock {
                            updateStatus(TaskStatus.finished(StatusType.ERROR, incompatibility))
                        }
                    } else if (jvm.isProfiled()) {
                        // An already profiled JVM is not attached again. Its profiling port is
                        // written before its agent port, the same order as in the attach branch.
                        packet.write(jvm.profilingPort())
                        packet.write(jvm.agentPort())
                    } else if (jvm is AttachableJvm) {
                        // The ports come from the pair returned by handle.attach, not from the
                        // JVM, because the agent is only loaded at this point.
                        val portPair = handle.attach(jvm, attachOptions())
                        packet.write(portPair.profilingPort())
                        packet.write(portPair.agentPort())
                    } else {
                        statusLock().withLock {
                            updateStatus(
                                TaskStatus.finished(
                                    StatusType.ERROR,
                                    "The JVM in container '$containerName' is neither attachable nor profiled."
                                )
                            )
                        }
                    }
                }
            }
            if (!status().state().isFinal()) {
                // The host argument is generic here, and the container address and ports reach the
                // target only through the encoded packet.
                updateConnection(
                    ConnectionTarget(
                        PacketBuffer.DEFAULT_HOST,
                        PacketBuffer.SOCKET_FACTORY,
                        -1,
                        ContainerAttach.encode(packet)
                    )
                )
            }
        } catch (e: Exception) {
            // Unlike the other status changes in this method, this one is not made under
            // statusLock().
            updateStatus(ContainerHandle.errorStatus(e))
        }
        // Re-checked after the try so that an error set in the catch also prevents the base
        // connection step.
        if (!status().state().isFinal()) {
            super.establishConnection()
        }
    }
}
