/*
 * Logs the index as a labelled value in the same way as SelectEmvAppIndexLog, used beneath the
 * selectEmvApp call line.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class SelectEmvAppIndexValueLog(val index: Int) : (LogElement) -> Unit {

    override fun invoke(logElement: LogElement) {
        logElement.logSelectEmvAppIndexValue()
    }

    private fun LogElement.logSelectEmvAppIndexValue() {
        log("Index:", index)
    }
}
