/*
 * Wraps a given Device as an SDKNormalDevice and leaves the configuration at its default.
 */
package com.galvevik.payments.transaction.mapper.modelPrivate

import com.ixvaza.cps.model.model.reader.Device
import com.galvevik.payments.transaction.model.reader.SDKDevice

class SDKDeviceMocks {

    fun providesSdkNormalDevice(aDevice: Device): SDKDevice = SDKNormalDevice(aDevice)

}
