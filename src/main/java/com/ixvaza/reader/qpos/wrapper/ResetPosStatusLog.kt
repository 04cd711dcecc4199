/*
 * A stateless entry callback that logs nothing directly and only attaches ResetPosStatusCallLog
 * through withChild.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal object ResetPosStatusLog: (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logResetPosStatusStart()
    }

    private fun LogElement.logResetPosStatusStart() {
        withChild(ResetPosStatusCallLog)
    }

}
