/*
 * Finds a JVM on this host by pid and builds the status messages for local tasks. A JVM counts as
 * present only if it has a perf data file and a live process. Its properties come through the
 * Attach API; a JVM that refuses attach still yields a DetectedJvm without properties. hostFor
 * picks the host of the agent connection.
 */
package com.zendeno.frontend.mcp.task

import com.sun.tools.attach.AttachNotSupportedException
import com.zendeno.attach.DetectedJvm
import java.io.File

object JvmLocator {
    /** A JVM, also one that refuses attach, has a performance data file. */
    fun findJvm(pid: Long): DetectedJvm? {
        // This is the perf data file under java.io.tmpdir in the current user's directory, so only
        // that user's JVMs are found.
        val perfData = File(System.getProperty("java.io.tmpdir"), "hsperfdata_${System.getProperty("user.name")}/$pid")
        // A perf data file left behind by a process that no longer runs is rejected by the
        // ProcessHandle check.
        if (!perfData.exists() || !ProcessHandle.of(pid).isPresent) return null
        return DetectedJvm.create(pid, try {
            // Only a refused attach is turned into null properties; other attach errors reach the
            // caller.
            DetectedJvm.attached(pid) { it.systemProperties }
        } catch (e: AttachNotSupportedException) {
            null
        })
    }

    /**
     * Pid 0 gives "No JVM with PID 0 was found."
     */
    fun jvmNotFoundStatus(pid: Long?) = TaskStatus.finished(StatusType.ERROR, "No JVM with PID $pid was found.")

    /**
     * Null means compatible; otherwise the message becomes the task's error.
     */
    fun incompatibilityMessage(jvm: DetectedJvm) =
        if (jvm.isProtocolCompatible()) null else "An incompatible ZendeNo agent has been loaded in PID ${jvm.pid()}."
}

/**
 * ZENDENO_AGENT_HOST overrides the default of localhost.
 */
fun hostFor(settings: Map<String, String>) = settings["ZENDENO_AGENT_HOST"] ?: "localhost"
