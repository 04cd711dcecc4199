/*
 * Logs two separate string entries when invoked: the transaction's readers service, read from the
 * transaction at call time, then the device given at construction.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.model.ConfigurableDevice

internal class ReaderAndDeviceLogChild(private val impl: CardTransactionImpl<*, *>, private val device: ConfigurableDevice) :
    (LogElement) -> Unit {

    private fun LogElement.logReaderAndDevice() {
        this.log("ReaderService: ${impl.readersService}")
        this.log("Device: $device")
    }

    override fun invoke(logElement: LogElement) {
        logElement.logReaderAndDevice()
    }
}
