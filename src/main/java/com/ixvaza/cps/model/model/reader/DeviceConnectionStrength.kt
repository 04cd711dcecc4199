/*
 * Orders strengths by raw RSSI, so -50 compares greater than -70.
 */
package com.ixvaza.cps.model.model.reader

data class DeviceConnectionStrength(val rssi: Int) : Comparable<DeviceConnectionStrength> {
    override fun compareTo(other: DeviceConnectionStrength): Int = rssi.compareTo(other.rssi)
}
