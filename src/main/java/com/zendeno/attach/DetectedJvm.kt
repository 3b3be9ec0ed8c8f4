/*
 * Describes a JVM found by process id through its system properties: whether a profiling agent is
 * loaded, its ports, whether a session is using it, and whether its protocol matches. The create
 * factory decides which wrapper a JVM gets. AttachableJvm adds two operations through the Attach
 * API: loading the agent jar and writing a heap dump. Both go through attached, which opens the
 * attach connection, runs a block and detaches afterwards.
 */
package com.zendeno.attach

import com.sun.management.HotSpotDiagnosticMXBean
import com.sun.tools.attach.VirtualMachine
import java.io.File
import java.lang.management.ManagementFactory
import java.util.Properties
import javax.management.remote.*

const val PROFILING_PORT = "zendeno.profilingPort"
const val AGENT_PORT = "zendeno.agentPort"
const val PROTOCOL = "zendeno.protocol"
const val PROTOCOL_VERSION = "1"
const val IN_USE = "zendeno.inUse"
const val PRELOADED = "zendeno.preloaded"

open class DetectedJvm(private val pid: Long, private val properties: Properties) {
    fun pid() = pid
    /**
     * Only the presence of the property counts, whatever its value.
     */
    fun isProfiled() = properties.containsKey(PROFILING_PORT)
    /**
     * The property is parsed with no default, so call this only when isProfiled is true.
     */
    fun profilingPort() = properties.getProperty(PROFILING_PORT).toInt()
    fun agentPort() = properties.getProperty(AGENT_PORT).toInt()
    fun isInUse() = properties.getProperty(IN_USE).toBoolean()
    /**
     * A missing property counts as compatible because the default is PROTOCOL_VERSION; a JVM
     * started with -Dzendeno.protocol=0 gives "0" and is rejected.
     */
    fun isProtocolCompatible() = properties.getProperty(PROTOCOL, PROTOCOL_VERSION) == PROTOCOL_VERSION

    companion object {
        /**
         * Null properties (attach refused or properties unreadable) give a plain DetectedJvm whose
         * isProfiled is false; PRELOADED "true" also gives a plain one, so no second attach is
         * offered; everything else can be attached.
         */
        fun create(pid: Long, properties: Properties?) = when {
            properties == null -> DetectedJvm(pid, Properties())
            properties.getProperty(PRELOADED).toBoolean() -> DetectedJvm(pid, properties)
            else -> AttachableJvm(pid, properties)
        }

        /**
         * The finally block detaches even when the block throws; the block's result is returned.
         */
        fun <T> attached(pid: Long, block: (VirtualMachine) -> T) = VirtualMachine.attach("$pid").run {
            try {
                block(this)
            } finally {
                detach()
            }
        }
    }
}

class AttachableJvm(pid: Long, properties: Properties) : DetectedJvm(pid, properties) {
    /**
     * The agent sees the port first, e.g. port 8849 with options "session=3" gives
     * "port=8849,session=3".
     */
    fun attach(port: Int, options: String) = attached(pid()) { it.loadAgent(agentJar(), "port=$port,$options") }

    /**
     * The target's local management agent supplies a JMX URL, and the HotSpotDiagnostic MXBean
     * proxy writes the dump in the target process; live true keeps only reachable objects.
     */
    fun dumpHeap(path: String, live: Boolean) = attached(pid()) {
        JMXConnectorFactory.connect(JMXServiceURL(it.startLocalManagementAgent())).use { connector ->
            ManagementFactory.newPlatformMXBeanProxy(connector.mBeanServerConnection, "com.sun.management:type=HotSpotDiagnostic",
                HotSpotDiagnosticMXBean::class.java).dumpHeap(path, live)
        }
    }

    companion object {
        /**
         * This is the code location that holds this class, which is the file handed to loadAgent
         * and copied into containers.
         */
        fun agentJar(): String = File(AttachableJvm::class.java.protectionDomain.codeSource.location.toURI()).path
    }
}
