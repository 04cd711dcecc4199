/*
 * Logs a message naming MPOSService.isServerConnected, then passes the already known flag to
 * ConnectedResultLog; the service itself is not called here.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class ServerConnectionCall(private val connected: Boolean) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) { configure(logElement) }

    fun configure(logElement: LogElement) {
        logElement.log("Calling MPOSService.isServerConnected")
        logElement.withLowerChild(ConnectedResultLog(connected))
    }
}
