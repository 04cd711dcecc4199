/*
 * Attaches a ConnectedStateLog lower child first and then a ServerConnectionCheckLogger child, and
 * both carry the same connected flag.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

class ServerConnectionLogger(private val connected: Boolean) : (LogElement) -> Unit {
    override fun invoke(start: LogElement) {
        start.withLowerChild(ConnectedStateLog(connected))
        start.withChild(
            ServerConnectionCheckLogger(connected)
        )
    }
}
