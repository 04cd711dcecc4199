/*
 * Carries the six firmware and battery values unchanged into one FirmwareDetails and passes it to
 * withLowerChild, logging nothing itself.
 */
package com.ixvaza.reader.albelor.wrapper

import com.ixvaza.cps.logger.context.LogElement
import java.util.Hashtable

internal class FirmwareInfoLog(
    private val hashtable: Hashtable<String, String>,
    private val firmwareHexValue: String,
    private val firmware: String,
    private val hardwareVersion: String,
    private val isCharging: Boolean,
    private val batteryLevel: String
) : (LogElement) -> Unit {
    override fun invoke(logElement: LogElement) { configure(logElement) }

    fun configure(logElement: LogElement) {
        // Both constructors share this argument order, and swapping two String arguments would
        // still compile but attach values to the wrong labels.
        logElement.withLowerChild(FirmwareDetails(hashtable, firmwareHexValue, firmware, hardwareVersion, isCharging, batteryLevel))
    }
}
