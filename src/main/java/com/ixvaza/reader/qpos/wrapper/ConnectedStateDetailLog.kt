/*
 * Logs the connected flag as a single interpolated line on the element it receives, so true writes
 * "Connected: true".
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

class ConnectedStateDetailLog(private val connected: Boolean) : (LogElement) -> Unit {
    override fun invoke(child: LogElement) {
        child.log("Connected: $connected")
    }
}
