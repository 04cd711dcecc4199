/*
 * Writes each device field as its own labelled entry on the LogElement, six entries in constructor
 * order, with null versions or battery text passed to log as they are.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import java.util.Hashtable

class DeviceInfoLogDetails(
    private val hashtable: Hashtable<String, String>,
    private val firmware: String?,
    private val hardwareVersion: String?,
    private val bootloaderVersion: String?,
    private val isCharging: Boolean,
    private val batteryLevel: String?,
): (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.apply {
            // The whole Hashtable goes to log as one value, not entry by entry.
            log("Hashtable:",hashtable)
            log("Firmware:",firmware)
            log("HardwareVersion:",hardwareVersion)
            log("Bootloader Versin:",bootloaderVersion)
            log("IsCharging:",isCharging)
            log("BatteryLevel:",batteryLevel)
        }

    }
}
