/*
 * Logs the connected flag as one line of text, so true gives "Connected: true".
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class ConnectedLog(private val connected: Boolean) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) { configure(logElement) }

    fun configure(logElement: LogElement) {
        logElement.log("Connected: $connected")
    }
}
