/*
 * Gives the log element ConnectedLog through withLowerChild, then ServerConnectionCall through
 * withChild, and both carry the same connected flag.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class ServerConnectionLog(private val connected: Boolean) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) { configure(logElement) }

    fun configure(logElement: LogElement) {
        logElement.withLowerChild(ConnectedLog(connected))
        logElement.withChild(ServerConnectionCall(connected))
    }
}
