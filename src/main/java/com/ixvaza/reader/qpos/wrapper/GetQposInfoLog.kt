/*
 * A stateless entry callback that logs nothing directly and only attaches GetQposInfoCallLog
 * through withChild.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal object GetQposInfoLog: (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logGetQposInfoStart()
    }

    private fun LogElement.logGetQposInfoStart() {
        withChild(GetQposInfoCallLog)
    }
}
