/*
 * Starts the device branch of a card-transaction log: each invocation attaches a device-logging
 * child as a lower child, then a GetReaderStep emitter as a regular child.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.model.ConfigurableDevice

internal class DeviceLogStart(private val device: ConfigurableDevice, private val impl: CardTransactionImpl<*, *>) :
    (LogElement) -> Unit {

    private val deviceLogChild = DeviceLogChild(device)
    /**
     * The emitter gets the same transaction and device and passes both to its own
     * reader-and-device child.
     */
    private val getReaderStepEmitter = GetReaderStepEmitter(impl, device)

    private fun LogElement.logDeviceAndChildren() {
        this
            .withLowerChild(deviceLogChild)
            .withChild(getReaderStepEmitter)
    }

    override fun invoke(logElement: LogElement) {
        logElement.logDeviceAndChildren()
    }

}
