/*
 * Adds IsCardExistTimeoutLog through withLowerChild, then IsCardExistCallLog through withChild,
 * passing the same timeout to both; it writes no line itself.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal class IsCardExistLog(
    val timeout: Int
) : (LogElement) -> Unit {

    override fun invoke(logElement: LogElement) {
        logElement.logIsCardExistStart()
    }

    private fun LogElement.logIsCardExistStart() {
        withLowerChild(IsCardExistTimeoutLog(timeout))
        withChild(IsCardExistCallLog(timeout))
    }
}
