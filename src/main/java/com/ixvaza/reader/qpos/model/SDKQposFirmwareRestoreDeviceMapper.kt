/*
 * Turns firmware-restore SDK devices back into model Devices without losing their ReaderInfo.
 * Callers must check canMap before calling asDevice, because the unchecked cast throws
 * ClassCastException for any other SDKDevice. SDKNormalDeviceMapper maps the common fields, and
 * QposModuleFactory then combines that result with the ReaderInfo.
 */
package com.ixvaza.reader.qpos.model

import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.reader.qpos.QposModuleFactory
import com.galvevik.payments.transaction.mapper.SDKDeviceMapper
import com.galvevik.payments.transaction.mapper.SDKNormalDeviceMapper
import com.galvevik.payments.transaction.model.reader.SDKDevice

internal object SDKQposFirmwareRestoreDeviceMapper :
    SDKDeviceMapper {
    override fun canMap(sdkDevice: SDKDevice): Boolean = sdkDevice is SDKQposFirmwareRestoreDevice

    override fun asDevice(sdkDevice: SDKDevice): Device {
        val castedDevice = sdkDevice as SDKQposFirmwareRestoreDevice
        // The wrapper itself is passed in, so any member read sees the delegated values plus the
        // overridden configuration.
        val normalDevice = SDKNormalDeviceMapper.asDevice(castedDevice)
        return QposModuleFactory.getQposFirmwareRestoreDevice(normalDevice, castedDevice.readerInfo)
    }
}
