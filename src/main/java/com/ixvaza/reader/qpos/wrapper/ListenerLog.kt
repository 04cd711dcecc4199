/*
 * Wraps an IQposService.Listener and, when invoked, only attaches a ListenerValueLog for it
 * through withLowerChild, writing nothing at its own level.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.reader.qpos.hardware.IQposService

internal class ListenerLog(
    val listener: IQposService.Listener
) : (LogElement) -> Unit {


    override fun invoke(logElement: LogElement) {
        logElement.logListenerStart()
    }

    private fun LogElement.logListenerStart() {
        withLowerChild(ListenerValueLog(listener))
    }
}
