/*
 * Runs an MCP server over stdin and stdout with three tools: two that start tasks and one that
 * reports or stops them. Every task goes into the shared tasks list, guarded by synchronizing on
 * the list. A task's id is its position plus one, and check_status looks tasks up by that id. Each
 * tool call answers with one text line that holds the task's current status. serve returns only
 * once the transport closes.
 */
package com.zendeno.frontend.mcp

import com.zendeno.frontend.mcp.heapdump.*
import com.zendeno.frontend.mcp.recording.*
import com.zendeno.frontend.mcp.task.Task
import io.modelcontextprotocol.kotlin.sdk.server.*
import io.modelcontextprotocol.kotlin.sdk.types.*
import java.io.*
import kotlinx.coroutines.*
import kotlinx.io.*
import kotlinx.serialization.json.*

private val tasks = mutableListOf<Task>()

fun main() {
    // Stdout is for JSON-RPC alone.
    System.setProperty("kotlin-logging.logStartupMessage", "false")
    // This blocks until the stdio session ends.
    serve(System.`in`, System.out)
}

fun serve(input: InputStream, output: OutputStream) = runBlocking {
    val server = Server(Implementation("zendeno-mcp", "1.0"), ServerOptions(ServerCapabilities(tools = ServerCapabilities.Tools())))
    // The first factory is used when a container name is given, the second when only a pid is
    // given.
    server.taskTool("heap_dump", "Heap dump of a JVM", ::ContainerAttachTask, ::HeapDumpTask)
    server.taskTool("start_recording", "Starts a recording in a JVM", ::ContainerAgentTask, ::RecordingStartTask)
    server.addTool("check_status", "Status of a task; stop ends a recording", schema("task_id" to "integer", "stop" to "boolean")) {
        // A missing or non-integer id becomes 0, which maps to index -1, so getOrNull gives null
        // and the answer is "Unknown task id."; ids 1..n map to indices 0..n-1.
        val id = it.arguments?.get("task_id")?.jsonPrimitive?.intOrNull ?: 0
        val task = synchronized(tasks) { tasks.getOrNull(id - 1) } ?: return@addTool answer("Unknown task id.", true)
        // Stop only affects recordings; for other tasks the flag is ignored and the status is
        // answered.
        if (it.arguments?.get("stop")?.jsonPrimitive?.booleanOrNull == true) (task as? AgentTask)?.stop()
        answer(task)
    }
    val transport = StdioServerTransport(input.asSource().buffered(), output.asSink().buffered())
    // Completed by the transport's close callback; awaiting it keeps serve from returning while
    // the session runs.
    val closed = CompletableDeferred<Unit>()
    transport.onClose { closed.complete(Unit) }
    server.createSession(transport)
    closed.await()
}

/**
 * The container name wins over the pid; the pid is then passed along and may be null.
 */
private fun Server.taskTool(name: String, description: String, inContainer: (Int, String, Long?) -> Task, local: (Int, Long) -> Task) =
    addTool(name, description, schema("pid" to "integer", "container" to "string")) {
        val pid = it.arguments?.get("pid")?.jsonPrimitive?.longOrNull
        val container = it.arguments?.get("container")?.jsonPrimitive?.content
        val task = synchronized(tasks) {
            // The id is reserved and the task appended under one lock, so concurrent calls never
            // share an id; with two tasks stored, the next gets id 3 at index 2.
            val id = tasks.size + 1
            (container?.let { inContainer(id, it, pid) } ?: pid?.let { local(id, it) })?.also { tasks += it }
        } ?: return@addTool answer("A pid or a container is needed.", true)
        // Started outside the lock, so a long start does not block other calls that look up tasks.
        task.start()
        answer(task)
    }

/**
 * For example, "pid" to "integer" gives {"pid":{"type":"integer"}}; no property is marked
 * required.
 */
private fun schema(vararg properties: Pair<String, String>) =
    ToolSchema(properties = buildJsonObject { properties.forEach { (name, type) -> putJsonObject(name) { put("type", type) } } })

/**
 * The text comes from TaskStatus.toString, e.g. "Task 2: type: RECORDING, state: RUNNING, message:
 * Recording has been started."
 */
private fun answer(task: Task) = answer("Task ${task.id()}: ${task.reportedStatus()}", false)

/**
 * The flag marks the result as a tool error.
 */
private fun answer(text: String, error: Boolean) = CallToolResult(listOf(TextContent(text)), error)
