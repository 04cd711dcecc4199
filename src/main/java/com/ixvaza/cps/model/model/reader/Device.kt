/*
 * A reader device, described by its id, name, type and signal strength.
 */
package com.ixvaza.cps.model.model.reader

interface Device {
    val id: DeviceId
    val name: String
    val type: DeviceType
    val strength: DeviceConnectionStrength
}
