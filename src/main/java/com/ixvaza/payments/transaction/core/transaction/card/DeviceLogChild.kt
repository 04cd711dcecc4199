/*
 * Logs the held configurable device as one string entry, built from its toString inside the
 * "Device: " message, each time it is invoked on a log element.
 */
package com.ixvaza.payments.transaction.core.transaction.card

import com.ixvaza.cps.logger.context.LogElement
import com.ixvaza.payments.transaction.model.ConfigurableDevice

internal class DeviceLogChild(private val device: ConfigurableDevice) :
    (LogElement) -> Unit {


    private fun LogElement.logDevice() {
        this.log("Device: $device")
    }

    override fun invoke(logElement: LogElement) {
        logElement.logDevice()
    }
}
