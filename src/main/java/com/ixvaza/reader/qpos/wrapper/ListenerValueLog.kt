/*
 * Writes the listener into one log line by string interpolation, so the text shown is whatever the
 * listener's toString returns.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.reader.qpos.hardware.IQposService

internal class ListenerValueLog(
    private val listener: IQposService.Listener
) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
       logElement.logListenerValue()
    }

    private fun LogElement.logListenerValue() {
        log("Listener: $listener")
    }
}
