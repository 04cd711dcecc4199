/*
 * Builds a NormalDevice from the id, name, type and strength that SDKNormalDevice derives from the
 * Device it wraps.
 */
package com.galvevik.payments.transaction.mapper

import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.reader.NormalDevice
import com.galvevik.payments.transaction.mapper.modelPrivate.SDKNormalDevice
import com.galvevik.payments.transaction.model.reader.SDKDevice

object SDKNormalDeviceMapper : SDKDeviceMapper {
    /**
     * Matches only SDKNormalDevice, so any other SDKDevice goes on to the next mapper in the
     * collection.
     */
    override fun canMap(sdkDevice: SDKDevice): Boolean = sdkDevice is SDKNormalDevice
    override fun asDevice(sdkDevice: SDKDevice): Device = NormalDevice(
        sdkDevice.id.asDeviceId(),
        sdkDevice.name,
        sdkDevice.type.asDeviceType(),
        sdkDevice.strength.asDeviceConnectionStrength(),
    )

}
