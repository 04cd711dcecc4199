/*
 * A stateless log callback that writes one fixed line to a LogElement, recording a failure with
 * AlreadyConnectedException.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement

internal object AlreadyConnectedLog: (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) {
        logElement.logAlreadyConnected()
    }

    private fun LogElement.logAlreadyConnected() {
        log("Failing with AlreadyConnectedException")
    }
}
