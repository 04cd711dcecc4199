/*
 * Builds hardware readers for devices of type AlbeLor, giving each one an AlbeLorHardwareReader
 * that shares this factory's service, coroutine scope and log context factory.
 */
package com.ixvaza.reader.albelor

import com.ixvaza.cps.logger.context.LogContextFactory
import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.reader.DeviceType
import com.ixvaza.reader.hardware.HardwareReader
import com.ixvaza.reader.hardware.HardwareReaderFactory
import com.ixvaza.reader.albelor.hardware.IAlbeLorService
import com.ixvaza.reader.albelor.hardware.AlbeLorHardwareReader
import kotlinx.coroutines.CoroutineScope

class AlbeLorHardwareReaderFactory(
    private val albeLorService: IAlbeLorService,
    private val coroutineScope: CoroutineScope,
    private val logContextFactory: LogContextFactory
) : HardwareReaderFactory {

    /**
     * Only the AlbeLor device type is accepted; every other type returns false.
     */
    override fun canCreateHardwareReader(device: Device): Boolean {
        return device.type == DeviceType.AlbeLor
    }

    override fun createHardwareReader(device: Device): HardwareReader {
        // Guards callers that skip canCreateHardwareReader: a device of any other type fails with
        // an IllegalArgumentException naming its type.
        if (canCreateHardwareReader(device).not()) throw IllegalArgumentException("Device type : ${device.type} not supported")
        // The device itself is not passed on, and each call returns a new reader instance.
        return AlbeLorHardwareReader(albeLorService, coroutineScope, logContextFactory)
    }
}
