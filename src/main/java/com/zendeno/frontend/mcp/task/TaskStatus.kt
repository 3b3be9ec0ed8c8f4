/*
 * Holds an immutable status: its type, whether it is still running or finished, and a message.
 * Only FINISHED counts as final, and the server's answers show toString.
 */
package com.zendeno.frontend.mcp.task

enum class StatusType { ERROR, CONNECTING, DUMPING_HEAP, RECORDING }

class TaskStatus(private val type: StatusType, private val state: State, private val message: String) {
    enum class State {
        RUNNING, FINISHED;

        fun isFinal() = this == FINISHED
    }

    fun type() = type
    fun state() = state
    fun message() = message

    /**
     * For example: "type: ERROR, state: FINISHED, message: No JVM with PID 0 was found."
     */
    override fun toString() = "type: $type, state: $state, message: $message"

    companion object {
        fun running(type: StatusType, message: String) = TaskStatus(type, State.RUNNING, message)
        fun finished(type: StatusType, message: String) = TaskStatus(type, State.FINISHED, message)
    }
}
