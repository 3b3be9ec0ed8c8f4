/*
 * Integration tests that start real child JVMs running this file's main, which prints "ready" and
 * then sleeps. A ServerSocket in the test takes the agent's port through -D properties. The tests
 * cover a heap dump through the MCP server over pipes, starting, stopping and rejecting local
 * recordings, and the same tasks against a Docker container named "app". Child processes are
 * killed after each test.
 */
package com.zendeno

import com.zendeno.frontend.mcp.heapdump.*
import com.zendeno.frontend.mcp.recording.*
import com.zendeno.frontend.mcp.serve
import com.zendeno.frontend.mcp.task.Task
import java.io.*
import java.net.ServerSocket
import java.util.concurrent.*
import kotlin.concurrent.thread
import kotlin.test.*

fun main() {
    // The parent reads the first byte of this line to know that the JVM is up.
    println("ready")
    // The child stays alive for ten minutes at most; the tests kill it sooner.
    Thread.sleep(600_000)
}

class TasksTest {
    private val jvms = mutableListOf<Process>()
    /**
     * Port 0 lets the OS pick a free port.
     */
    private val agent = ServerSocket(0)
    /**
     * Both properties point at the test's socket, so a JVM started with them looks profiled, and a
     * recording connects to the test.
     */
    private val ports = arrayOf("-Dzendeno.profilingPort=${agent.localPort}", "-Dzendeno.agentPort=${agent.localPort}")

    @AfterTest
    fun stop() {
        agent.close()
        // The test waits for each kill, so no child outlives the test.
        jvms.forEach { it.destroyForcibly().waitFor() }
    }

    private fun jvm(vararg options: String): Long {
        // The same classpath runs this file's top-level main in the child.
        val process = ProcessBuilder("java", *options, "-cp", System.getProperty("java.class.path"), "com.zendeno.TasksTestKt").start()
        jvms += process
        // Blocks until "ready" starts to arrive, so the JVM is running before it is looked up.
        process.inputStream.read()
        return process.pid()
    }

    private fun started(task: Task) = task.apply { start() }.reportedStatus().message()

    /**
     * Takes the path after "written to ", up to a quote if the text is a JSON answer, e.g.
     * "...written to /tmp/heapdump-1-5.hprof"}" gives /tmp/heapdump-1-5.hprof; true only when that
     * file is non-empty and could be deleted.
     */
    private fun dumped(message: String) = File(message.substringAfter("written to ").substringBefore('"')).run { length() > 0 && delete() }

    @Test
    fun heapDumpThroughTheServer() {
        val requests = PipedOutputStream()
        val output = PipedOutputStream()
        val answers = PipedInputStream(output).bufferedReader()
        thread(isDaemon = true) { serve(PipedInputStream(requests), output) }
        // A single JSON-RPC message, ended by the newline byte 10 for the stdio transport.
        requests.write("""{"jsonrpc":"2.0","id":1,"method":"tools/call","params":{"name":"heap_dump","arguments":{"pid":${jvm()}}}}""".toByteArray() + 10)
        assertTrue(dumped(answers.readLine()))
        assertEquals("No JVM with PID 0 was found.", started(HeapDumpTask(2, 0)))
    }

    @Test
    fun recordingUntilStoppedAndRejected() {
        val task = RecordingStartTask(1, jvm(*ports))
        started(task)
        // Accepts the connection the recording task opened; the 9 s timeout makes the read below
        // fail instead of hanging.
        val connection = agent.accept().apply { soTimeout = 9000 }
        assertFalse(task.reportedStatus().state().isFinal())
        task.stop()
        // stop closed the task's socket, so the test's side reads end of stream.
        assertEquals(-1, connection.getInputStream().read())
        assertContains(task.reportedStatus().message(), "stopped")
        // These JVMs are marked as in use and as speaking protocol 0, and each start is expected
        // to be rejected.
        assertContains(started(RecordingStartTask(2, jvm(*ports, "-Dzendeno.inUse=true"))), "another session")
        assertContains(started(RecordingStartTask(3, jvm("-Dzendeno.protocol=0"))), "incompatible")
    }

    @Test
    fun containerHeapDumpAndRecording() {
        jvm(*ports)
        assertTrue(dumped(started(ContainerAttachTask(1, "app", null))))
        val ended = CountDownLatch(1)
        val task = ContainerAgentTask(2, "app", null) { ended.countDown() }
        started(task)
        // Closing the accepted socket makes the task's reader see end of stream, end the recording
        // and count down the latch.
        agent.accept().close()
        assertTrue(ended.await(9, TimeUnit.SECONDS))
        assertContains(task.reportedStatus().message(), "terminated")
        // A missing container is expected to report docker's own output as the message.
        assertEquals("Error: No such container: none", started(ContainerAttachTask(3, "none", null)))
    }
}
