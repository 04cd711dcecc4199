/*
 * Builds a NormalDevice from an SDKDeviceWithConfiguration using the id, name, type and strength
 * that it forwards from its wrapped device; the configuration is not passed on.
 */
package com.galvevik.payments.transaction.mapper

import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.reader.NormalDevice
import com.galvevik.payments.transaction.mapper.modelPrivate.SDKDeviceWithConfiguration
import com.galvevik.payments.transaction.model.reader.SDKDevice

object SDKDeviceWithConfigurationMapper : SDKDeviceMapper {
    override fun canMap(sdkDevice: SDKDevice): Boolean = sdkDevice is SDKDeviceWithConfiguration
    /**
     * This body reads only SDKDevice members and does no cast, so it rejects nothing itself and
     * relies on canMap having been checked first.
     */
    override fun asDevice(sdkDevice: SDKDevice): Device =
        NormalDevice(
            sdkDevice.id.asDeviceId(),
            sdkDevice.name,
            sdkDevice.type.asDeviceType(),
            sdkDevice.strength.asDeviceConnectionStrength(),
        )
}
