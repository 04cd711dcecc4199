/*
 * Pairs a scanned device with the interface that reaches it, for use as a scan result.
 */
package com.ixvaza.reader.model.device

import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.reader.DeviceConnectionStrength
import com.ixvaza.cps.model.model.reader.DeviceId
import com.ixvaza.cps.model.model.reader.DeviceType
import java.io.Serializable

data class ScanData(
    val device: Device,
    val connectionInterface: ConnectionInterface
) : Serializable {
    /**
     * These are read once at construction, and equals and hashCode use only device and
     * connectionInterface.
     */
    val id: DeviceId = device.id
    val name: String = device.name
    val type: DeviceType = device.type
    val strength: DeviceConnectionStrength = device.strength
}
