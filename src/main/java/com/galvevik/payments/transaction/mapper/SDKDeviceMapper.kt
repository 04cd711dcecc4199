/*
 * Interface for converting an SDKDevice to a Device; callers check canMap before calling asDevice.
 */
package com.galvevik.payments.transaction.mapper

import com.ixvaza.cps.model.model.reader.Device
import com.galvevik.payments.transaction.model.reader.SDKDevice

interface SDKDeviceMapper {
    fun canMap(sdkDevice: SDKDevice): Boolean
    fun asDevice(sdkDevice: SDKDevice): Device
}
