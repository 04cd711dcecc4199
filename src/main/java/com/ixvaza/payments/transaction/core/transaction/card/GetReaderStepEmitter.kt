/*
 * Logs the "Emitting GetReaderStep" message and, on the element that log call returns, attaches a
 * lower child that logs the transaction's readers service and the device.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.model.ConfigurableDevice

internal class GetReaderStepEmitter(private val impl: CardTransactionImpl<*, *>, private val device: ConfigurableDevice) :
    (LogElement) -> Unit {

    private val readerAndDeviceLogChild: ReaderAndDeviceLogChild = ReaderAndDeviceLogChild(impl, device)

    private fun LogElement.emitGetReaderStep() {
        this.log("Emitting GetReaderStep")
            .withLowerChild(readerAndDeviceLogChild)
    }

    override fun invoke(logElement: LogElement) {
        logElement.emitGetReaderStep()
    }
}
