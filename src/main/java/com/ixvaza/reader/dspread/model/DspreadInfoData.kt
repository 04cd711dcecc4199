/*
 * Reader status: any version or the battery level may be null, but isCharging is always set.
 */
package com.ixvaza.reader.dspread.model

/**
 * batteryLevel is a percentage (0 to 100).
 */
data class DspreadInfoData(
    val firmwareVersion: String?,
    val hardwareVersion: String?,
    val bootloaderVersion: String?,
    val isCharging: Boolean,
    val batteryLevel: Int?
) {
    val firmware: String? = firmwareVersion
}
