// Stand-in for the maker's framework class, which is not served.
package com.ejt.framework.net

import java.net.ServerSocket

object PortFinder {
    fun findFreePort() = ServerSocket(0).use { it.localPort }
}
