/*
 * Plain data implementation of Device; equality compares all four properties.
 */
package com.ixvaza.cps.model.model.reader

data class NormalDevice(
    override val id: DeviceId,
    override val name: String,
    override val type: DeviceType,
    override val strength: DeviceConnectionStrength
) : Device
