/*
 * Opens a socket to the agent, either at a fixed host and port or at an address carried in a
 * request byte array.
 */
package com.zendeno.core.comm.remote.target

import java.io.DataInputStream
import javax.net.SocketFactory

class ConnectionTarget(private val host: String, private val socketFactory: SocketFactory, private val port: Int, private val request: ByteArray?) {
    /** Port -1: the address and the port are read from the request. */
    fun connect() = if (port != -1) socketFactory.createSocket(host, port) else DataInputStream(request!!.inputStream()).run {
        // The request is read as DataOutputStream.writeUTF then writeInt write it: a
        // length-prefixed modified UTF-8 host, then a four-byte port.
        socketFactory.createSocket(readUTF(), readInt())
    }

    companion object {
        /**
         * There is no request here, so the port must not be -1.
         */
        fun forHost(host: String, port: Int) = ConnectionTarget(host, SocketFactory.getDefault(), port, null)
    }
}
