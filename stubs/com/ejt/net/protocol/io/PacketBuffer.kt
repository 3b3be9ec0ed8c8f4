// Stand-in for the maker's framework class, which is not served.
package com.ejt.net.protocol.io

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import javax.net.SocketFactory

class PacketBuffer(capacity: Int) {
    private val bytes = ByteArrayOutputStream(capacity)
    private val output = DataOutputStream(bytes)

    fun writeString(value: String) = output.writeUTF(value)
    fun write(value: Int) = output.writeInt(value)
    fun toByteArray(): ByteArray = bytes.toByteArray()

    companion object {
        const val DEFAULT_HOST = "localhost"
        val SOCKET_FACTORY: SocketFactory = SocketFactory.getDefault()
    }
}
