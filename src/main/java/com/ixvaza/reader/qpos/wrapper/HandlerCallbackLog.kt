/*
 * Logs two labelled entries read from the QposServiceAdapter at invocation time, its mHandler and
 * its qposCallback, so the values reflect that moment rather than construction.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class HandlerCallbackLog(
    private val qposServiceAdapter: QposServiceAdapter
) : (LogElement) -> Unit  {
    override fun invoke(logElement: LogElement) {
        logElement.logHandlerCallback()
    }

    private fun LogElement.logHandlerCallback() {
        log("Handler:", qposServiceAdapter.mHandler)
        log("Callback:", qposServiceAdapter.qposCallback)
    }
}
