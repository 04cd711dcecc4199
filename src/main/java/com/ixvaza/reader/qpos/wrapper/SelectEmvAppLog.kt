/*
 * Adds SelectEmvAppIndexLog through withLowerChild, then SelectEmvAppCallLog through withChild,
 * with the same index; it writes no line itself.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class SelectEmvAppLog(
    val index: Int
) : (LogElement) -> Unit {

    override fun invoke(logElement: LogElement) {
        logElement.logSelectEmvAppStart()
    }

    private fun LogElement.logSelectEmvAppStart() {
        withLowerChild(SelectEmvAppIndexLog(index))
        withChild(SelectEmvAppCallLog(index))
    }
}
