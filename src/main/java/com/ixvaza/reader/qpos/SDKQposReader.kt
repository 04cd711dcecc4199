/*
 * Gives callers their entry points to the QPOS reader integration. They can wrap a device for
 * firmware restore, build an installer from a Koin module and a module installer, and create
 * configuration file sets for EMV bin, EMV XML and firmware bundles. Each configuration set pairs
 * the caller's bundle file with the configuration factory held by QposModuleFactory.
 */
package com.ixvaza.reader.qpos

import com.ixvaza.reader.qpos.model.SDKQposFirmwareRestoreDevice
import com.galvevik.payments.transaction.configuration.SDKReaderInstaller
import com.galvevik.payments.transaction.mapper.asReaderInfo
import com.galvevik.payments.transaction.model.SDKReaderInfo
import com.galvevik.payments.transaction.model.reader.SDKDevice
import com.galvevik.payments.transaction.model.reader.configuration.SDKConfigurationFile
import com.galvevik.payments.transaction.model.reader.configuration.SDKConfigurationFiles

object SDKQposReader {

    /**
     * Converts the SDK reader info with asReaderInfo before it wraps the device.
     */
    fun getQposFirmwareRestoreDevice(sdkDevice: SDKDevice, readerInfo: SDKReaderInfo): SDKDevice =
        SDKQposFirmwareRestoreDevice(sdkDevice, readerInfo.asReaderInfo())


    fun getInstaller(): SDKReaderInstaller {

        // The module list has a single entry, and the second argument comes from
        // QposModuleFactory.
        return SDKReaderInstaller(
            listOf(
                SDKQposKoinModule.getModule()
            ),
            QposModuleFactory.createModuleInstaller()
        )
    }

    /**
     * The three builders differ only in the QposConfigurationFiles variant they create.
     */
    object ConfigurationFactory {
        fun qposEmvBinFiles(bundleFile: SDKConfigurationFile): SDKConfigurationFiles = QposConfigurationFiles.Emv.Bin(
            bundleFile,
            QposModuleFactory.configurationFactory
        )

        fun qposEmvXmlFile(bundleFile: SDKConfigurationFile): SDKConfigurationFiles = QposConfigurationFiles.Emv.Xml(
            bundleFile,
            QposModuleFactory.configurationFactory
        )

        fun qposFirmwareFiles(bundleFile: SDKConfigurationFile): SDKConfigurationFiles = QposConfigurationFiles.Firmware(
            bundleFile,
            QposModuleFactory.configurationFactory
        )

    }
}
