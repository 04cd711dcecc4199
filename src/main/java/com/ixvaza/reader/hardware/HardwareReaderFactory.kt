/*
 * Tells whether it handles a device and creates the HardwareReader for a device it handles.
 */
package com.ixvaza.reader.hardware

import com.ixvaza.cps.model.model.reader.Device

interface HardwareReaderFactory {
    fun canCreateHardwareReader(device: Device): Boolean
    fun createHardwareReader(device: Device): HardwareReader
}
