/*
 * Wraps another SDKDevice and gives it its own configuration, while every read of id, name, type
 * and strength is passed to the wrapped device. Data-class equality compares both the wrapped
 * device and the configuration.
 */
package com.galvevik.payments.transaction.mapper.modelPrivate

import com.galvevik.payments.transaction.model.reader.SDKDevice
import com.galvevik.payments.transaction.model.reader.SDKDeviceConnectionStrength
import com.galvevik.payments.transaction.model.reader.SDKDeviceId
import com.galvevik.payments.transaction.model.reader.SDKDeviceType
import com.galvevik.payments.transaction.model.reader.configuration.SDKDeviceConfiguration

data class SDKDeviceWithConfiguration(
    val sdkDevice: SDKDevice,
    override val configuration: SDKDeviceConfiguration = SDKDeviceConfiguration.Builder().build(),
) : SDKDevice {
    override val id: SDKDeviceId
        get() = sdkDevice.id
    override val name: String
        get() = sdkDevice.name
    override val type: SDKDeviceType
        get() = sdkDevice.type
    override val strength: SDKDeviceConnectionStrength
        get() = sdkDevice.strength
}
