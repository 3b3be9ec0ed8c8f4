/*
 * Turns a filled PacketBuffer into the raw bytes of a request.
 */
package com.zendeno.attach.container

import com.ejt.net.protocol.io.PacketBuffer

object ContainerAttach {
    fun encode(packet: PacketBuffer) = packet.toByteArray()
}
