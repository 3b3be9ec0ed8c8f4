// Stand-in for the profiling agent: it records nothing, only listens and publishes its state as system properties.
package com.zendeno.agent

import com.zendeno.attach.*
import java.net.ServerSocket
import kotlin.concurrent.thread

object ProfilingAgent {
    @JvmStatic
    fun premain(options: String?) {
        System.setProperty(PRELOADED, "true")
        agentmain(options)
    }

    @JvmStatic
    fun agentmain(options: String?) {
        val server = ServerSocket(options.orEmpty().substringAfter("port=", "0").substringBefore(',').toInt())
        System.setProperty(PROFILING_PORT, "${server.localPort}")
        System.setProperty(AGENT_PORT, "${server.localPort}")
        System.setProperty(PROTOCOL, PROTOCOL_VERSION)
        thread(isDaemon = true) {
            while (true) server.accept().use {
                System.setProperty(IN_USE, "true")
                runCatching { while (it.getInputStream().read() != -1) {} }
                System.setProperty(IN_USE, "false")
            }
        }
    }
}
