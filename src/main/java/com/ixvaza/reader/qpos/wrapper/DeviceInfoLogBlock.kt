/*
 * Holds device readings (a string Hashtable, three version strings, charging state and raw battery
 * text) and forwards all six to withLowerChild inside a DeviceInfoLogDetails.
 */
package com.ixvaza.reader.qpos.wrapper

import com.ixvaza.cps.logger.context.LogElement
import java.util.Hashtable

class DeviceInfoLogBlock(
    private val hashtable: Hashtable<String, String>,
    private val firmwareVersion: String?,
    private val hardwareVersion: String?,
    private val bootloaderVersion: String?,
    private val isCharging: Boolean,
    private val batteryPercentageRaw: String?,
): (LogElement) -> Unit {
    override fun invoke(element: LogElement) {
        element.apply {
            // The argument order matches the DeviceInfoLogDetails constructor, so
            // batteryPercentageRaw ends up in its batteryLevel field.
            withLowerChild(DeviceInfoLogDetails(hashtable, firmwareVersion, hardwareVersion, bootloaderVersion,isCharging,batteryPercentageRaw))
        }
    }
}
