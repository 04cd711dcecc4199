/*
 * Logs the connected flag with the same "Connected: " text as ConnectedLog, and is the child that
 * ServerConnectionCall passes on.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class ConnectedResultLog(private val connected: Boolean) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) { configure(logElement) }

    fun configure(logElement: LogElement) {
        logElement.log("Connected: $connected")
    }
}
