/*
 * Writes one "Connected: <flag>" line to the element it is invoked with, so false renders as
 * "Connected: false".
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

class ConnectedStateLog(private val connected: Boolean) : (LogElement) -> Unit {
    override fun invoke(child: LogElement) {
        child.log("Connected: $connected")
    }
}
