/*
 * A stateless entry callback that logs nothing directly and only attaches GetQposIdCallLog through
 * withChild.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal object GetQposIdLog: (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logGetQposIdStart()
    }

    private fun LogElement.logGetQposIdStart() {
        withChild(GetQposIdCallLog)
    }
}
