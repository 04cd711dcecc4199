/*
 * Attaches a configuration to a reader device by wrapping both in SDKDeviceWithConfiguration. The
 * result is returned as a plain SDKDevice, so callers keep using the device type.
 */
package com.galvevik.payments.transaction.model.reader.configuration

import com.galvevik.payments.transaction.mapper.modelPrivate.SDKDeviceWithConfiguration
import com.galvevik.payments.transaction.model.reader.SDKDevice

object SDKDeviceConfigurator {
    fun deviceWithConfiguration(
        device: SDKDevice,
        deviceConfiguration: SDKDeviceConfiguration
    ): SDKDevice {
        return SDKDeviceWithConfiguration(
            device, deviceConfiguration
        )
    }

}
