/*
 * Records the isServerConnected call on the element, then nests ConnectedStateDetailLog beneath
 * it, carrying the same connected flag.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

class ServerConnectionCheckLogger(private val connected: Boolean) : (LogElement) -> Unit {
    override fun invoke(child: LogElement) {
        child.log("Calling QPOSService.isServerConnected")
        child.withLowerChild(
            ConnectedStateDetailLog(connected)
        )
    }
}
