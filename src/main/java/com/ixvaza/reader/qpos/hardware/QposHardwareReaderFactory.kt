/*
 * Creates hardware readers for devices of type Qpos, all sharing the one IQposService, coroutine
 * scope and log context factory given to the factory.
 */
package com.ixvaza.reader.qpos.hardware

import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.reader.DeviceType
import com.ixvaza.reader.hardware.HardwareReader
import com.ixvaza.reader.hardware.HardwareReaderFactory
import com.ixvaza.reader.qpos.model.QposFirmwareRestoreDevice
import kotlinx.coroutines.CoroutineScope

class QposHardwareReaderFactory(
    private val posService: IQposService,
    private val coroutineScope: CoroutineScope,
    private val logContextFactory: LogContextFactory,
) : HardwareReaderFactory {
    override fun canCreateHardwareReader(device: Device): Boolean = device.type == DeviceType.Qpos

    override fun createHardwareReader(device: Device): HardwareReader {
        if (canCreateHardwareReader(device)) {
            val reader = QposHardwareReaderNormal(posService, coroutineScope, logContextFactory)
            // A firmware-restore device gets the normal reader wrapped so that only configuration
            // calls pass through. Any other Qpos device gets the normal reader directly.
            return if (device is QposFirmwareRestoreDevice) {
                QposFirmwareRestoreHardwareReader(device.readerInfo, reader)
            } else {
                reader
            }
        }
        // Reached for any device whose type is not Qpos, including a QposFirmwareRestoreDevice
        // with another type.
        throw IllegalArgumentException("Device type : ${device.type} not supported")
    }
}
