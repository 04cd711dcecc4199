/*
 * Adapts a Device to the SDKDevice interface. Each SDK property is computed from the wrapped
 * Device on every access rather than stored. SDKNormalDeviceMapper reads these properties to build
 * a NormalDevice again.
 */
package com.galvevik.payments.transaction.mapper.modelPrivate

import com.ixvaza.cps.model.model.reader.Device
import com.galvevik.payments.transaction.mapper.asSdkDeviceType
import com.galvevik.payments.transaction.model.reader.SDKDevice
import com.galvevik.payments.transaction.model.reader.SDKDeviceConnectionStrength
import com.galvevik.payments.transaction.model.reader.SDKDeviceId
import com.galvevik.payments.transaction.model.reader.SDKDeviceType
import com.galvevik.payments.transaction.model.reader.configuration.SDKDeviceConfiguration

data class SDKNormalDevice(
    val device: Device,
    override val configuration: SDKDeviceConfiguration = SDKDeviceConfiguration.Builder().build(),
) : SDKDevice {
    /**
     * Each read creates a new SDKNormalDeviceId, but ids that wrap equal DeviceIds still compare
     * equal because it is a data class.
     */
    override val id: SDKDeviceId
        get() = SDKNormalDeviceId(device.id)
    override val name: String
        get() = device.name
    override val type: SDKDeviceType
        get() = device.type.asSdkDeviceType()
    /**
     * Wrapping the strength this way means it can only be compared with other
     * SDKNormalDeviceConnectionStrength values.
     */
    override val strength: SDKDeviceConnectionStrength
        get() = SDKNormalDeviceConnectionStrength(device.strength)
}
