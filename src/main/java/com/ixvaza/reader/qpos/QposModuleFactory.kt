/*
 * Static entry point for the QPOS reader. It hands out module installers that carry optional PIN
 * texts, exposes one shared configuration factory, and wraps a device with its reader info for
 * firmware restore.
 */
package com.ixvaza.reader.qpos

import com.ixvaza.cps.model.model.reader.Device
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.payments.transaction.configuration.ReaderModuleInstaller
import com.ixvaza.reader.qpos.configuration.QposConfigurationFactory
import com.ixvaza.reader.qpos.hardware.QposPinTexts
import com.ixvaza.reader.qpos.model.QposFirmwareRestoreDevice

object QposModuleFactory {

    private val sharedConfigurationFactory = QposConfigurationFactory()

    fun createModuleInstaller(pinTexts: QposPinTexts? = null): ReaderModuleInstaller =
        QposModuleInstaller(pinTexts)

    /**
     * Always returns the same instance, unlike the per-installer factory in QposModuleInstaller.
     */
    val configurationFactory: QposConfigurationFactory
        get() = sharedConfigurationFactory

    fun getQposFirmwareRestoreDevice(device: Device, readerInfo: ReaderInfo): Device =
        QposFirmwareRestoreDevice(device, readerInfo)
}
