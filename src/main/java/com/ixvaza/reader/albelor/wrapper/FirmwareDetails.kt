/*
 * Logs the reader's firmware hashtable, firmware values, hardware version, charging state and
 * battery level as six labelled entries on one log element.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import java.util.Hashtable

internal class FirmwareDetails(
    private val hashtable: Hashtable<String, String>,
    private val firmwareHexValue: String,
    private val firmware: String,
    private val hardwareVersion: String,
    private val isCharging: Boolean,
    private val batteryLevel: String
) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) { configure(logElement) }

    fun configure(logElement: LogElement) {
        // The six log calls run in the order written, from the hashtable to the battery level.
        logElement.log("Hashtable:", hashtable)
        logElement.log("FirmwareHexValue:", firmwareHexValue)
        logElement.log("Firmware:", firmware)
        logElement.log("hardwareVersion:", hardwareVersion)
        logElement.log("IsCharging:", isCharging)
        logElement.log("BatteryLevel", batteryLevel)
    }
}
