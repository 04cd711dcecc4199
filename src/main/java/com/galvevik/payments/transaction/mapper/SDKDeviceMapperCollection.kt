/*
 * Sends an SDKDevice to the first mapper in the list whose canMap accepts it, so the list order
 * decides which mapper wins.
 */
package com.galvevik.payments.transaction.mapper

import com.ixvaza.cps.model.model.reader.Device
import com.galvevik.payments.transaction.model.reader.SDKDevice

class SDKDeviceMapperCollection(private val mappers: List<SDKDeviceMapper>) {
    /**
     * Throws IllegalStateException naming the runtime class when no mapper matches, including when
     * the list is empty.
     */
    fun asDevice(sdkDevice: SDKDevice): Device =
        mappers
            .find { it.canMap(sdkDevice) }?.asDevice(sdkDevice)
            ?: throw IllegalStateException("There are no mappers that can handle this SDKDevice: ${sdkDevice::class.java} ")
}
