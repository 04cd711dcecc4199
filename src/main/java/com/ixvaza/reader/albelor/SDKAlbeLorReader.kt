/*
 * Public entry point that gives host code an installer for the AlbeLor module, plus builders that
 * pair a bundled configuration file with one shared configuration factory as EMV, firmware, or
 * firmware-plus-EMV sets.
 */
package com.ixvaza.reader.albelor

import com.galvevik.payments.transaction.configuration.SDKReaderInstaller
import com.galvevik.payments.transaction.model.reader.configuration.SDKConfigurationFile
import com.galvevik.payments.transaction.model.reader.configuration.SDKConfigurationFiles

object SDKAlbeLorReader {
    /**
     * Each call wraps a new AlbeLorModuleInstaller.
     */
    fun getInstaller(): SDKReaderInstaller =
        SDKReaderInstaller(AlbeLorModuleFactory.createModuleInstaller())

    object ConfigurationFactory {
        // All three builders below pass this same instance.
        private val configurationFactory = AlbeLorModuleFactory.configurationFactory
        fun albeLorEmvFile(bundleFile: SDKConfigurationFile): SDKConfigurationFiles =
            AlbeLorConfigurationFiles.Emv(bundleFile, configurationFactory)

        fun albeLorFirmwareEmvFiles(bundleFile: SDKConfigurationFile): SDKConfigurationFiles =
            AlbeLorConfigurationFiles.FirmwareAndEmv(bundleFile, configurationFactory)

        fun albeLorFirmwareFile(bundleFile: SDKConfigurationFile): SDKConfigurationFiles =
            AlbeLorConfigurationFiles.Firmware(bundleFile, configurationFactory)
    }
}
