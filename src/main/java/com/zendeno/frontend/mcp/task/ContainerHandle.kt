/*
 * Works with JVMs inside a Docker container through the docker CLI: it lists them with jcmd, reads
 * their system properties, loads the agent with JVMTI.agent_load and writes heap dumps with
 * GC.heap_dump before copying them out. Every command runs through docker, which throws
 * ContainerException with the combined output when the exit code is nonzero. jcmd additionally
 * requires a success text in that output. The address is resolved in the constructor, so a
 * container docker cannot inspect already fails at construction.
 */
package com.zendeno.frontend.mcp.task

import com.zendeno.attach.*
import java.io.File
import java.util.Properties

/**
 * The detail is the command's combined output, e.g. "Error: No such container: none".
 */
class ContainerException(private val detail: String) : Exception(detail) {
    fun detail() = detail
}

class ContainerHandle(private val name: String) {
    /**
     * The Go template prints the IP of each network the container is attached to, with nothing
     * between them.
     */
    private val address = docker("inspect", "-f", "{{range .NetworkSettings.Networks}}{{.IPAddress}}{{end}}", name)

    fun address() = address

    /** A null pid takes the first JVM that jcmd lists, the container's. */
    fun findJvm(pid: Long?): DetectedJvm? {
        // jcmd -l prints lines like "42 com.example.App", which give 42; jcmd lists itself, so
        // that line is dropped, and lines with no leading number are skipped.
        val pids = docker("exec", name, "jcmd", "-l").lines().filter { !it.contains("sun.tools.jcmd.JCmd") }
            .mapNotNull { it.substringBefore(' ').toLongOrNull() }
        val found = (if (pid == null) pids.firstOrNull() else pids.find { it == pid }) ?: return null
        // An empty success text always matches, so only a nonzero exit throws here, and that gives
        // null properties and so a plain DetectedJvm.
        return DetectedJvm.create(found, try {
            Properties().apply { load(jcmd(found, "", "VM.system_properties").reader()) }
        } catch (e: ContainerException) {
            null
        })
    }

    fun dumpHeap(jvm: AttachableJvm, file: File) {
        // The host file name is reused inside the container, e.g. heapdump-1-99.hprof becomes
        // /tmp/container-heapdump-1-99.hprof.
        val inside = "/tmp/container-${file.name}"
        jcmd(jvm.pid(), "Heap dump file created", "GC.heap_dump", inside)
        docker("cp", "$name:$inside", "$file")
        docker("exec", name, "rm", inside)
    }

    fun attach(jvm: AttachableJvm, options: String): DetectedJvm {
        // The jar goes to a fixed path, so every attach overwrites it.
        docker("cp", AttachableJvm.agentJar(), "$name:/tmp/zendeno-agent.jar")
        // The load counts as successful only when the output holds "return code: 0".
        jcmd(jvm.pid(), "return code: 0", "JVMTI.agent_load", "/tmp/zendeno-agent.jar", options)
        // The JVM is looked up again so the result carries the properties the agent has just set;
        // it throws if the JVM is no longer listed.
        return findJvm(jvm.pid())!!
    }

    /** jcmd can exit with 0 on failure: its output must hold success. */
    private fun jcmd(pid: Long, success: String, vararg command: String) =
        docker("exec", name, "jcmd", "$pid", *command).also { if (!it.contains(success)) throw ContainerException(it) }

    private fun docker(vararg arguments: String): String {
        // stderr is merged into the output so that docker's error text ends up in the exception.
        val process = ProcessBuilder("docker", *arguments).redirectErrorStream(true).start()
        // All output is read before waitFor, so the process cannot stall on a full pipe.
        val output = process.inputStream.reader().readText().trim()
        if (process.waitFor() != 0) throw ContainerException(output)
        return output
    }

    companion object {
        fun initialStatus() = TaskStatus.running(StatusType.CONNECTING, "Opening the container.")

        /**
         * Name "app" with pid 7 gives "No JVM with PID 7 was found in container 'app'."; a null
         * pid gives "No JVM was found in container 'app'."
         */
        fun jvmNotFoundStatus(name: String, pid: Long?) =
            TaskStatus.finished(StatusType.ERROR, "No JVM${pid?.let { " with PID $it" } ?: ""} was found in container '$name'.")

        fun errorStatus(e: Exception) = TaskStatus.finished(StatusType.ERROR, "An error occurred in the container: ${e.message}")
    }
}
