/*
 * Logs the index as a labelled value, passing the label and the Int as separate arguments to log.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class SelectEmvAppIndexLog(val index: Int) : (LogElement) -> Unit {

    override fun invoke(logElement: LogElement) {
        logElement.logSelectEmvAppIndex()
    }

    private fun LogElement.logSelectEmvAppIndex() {
        log("Index:", index)
    }
}
