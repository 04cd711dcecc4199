/*
 * Looks up reader configuration files inside one bundle through ReaderConfigurationBundleFinder.
 * Which getter is called picks the config type, format and file type, and ReaderInfo supplies the
 * hardware version and model. Each getter wraps the found file in the matching AlbeLorConfig
 * variant, and the handler keeps no state beyond the bundle and finder it was built with.
 */
package com.ixvaza.reader.albelor.configuration

import com.ixvaza.cps.model.model.reader.ReaderModel
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.others.io.FileWrapper
import com.ixvaza.reader.configuration.ReaderConfigurationBundleFinder
import com.ixvaza.reader.configuration.model.ConfigFormat
import com.ixvaza.reader.configuration.model.FileType
import com.ixvaza.reader.configuration.model.ReaderConfigType

/**
 * Resolves files from one bundle for DspreadAlbeLor readers only. Any other model throws
 * ConfigurationWrongModelException, which the configurators rethrow instead of turning into an
 * error result.
 */
class AlbeLorConfigurationBundleHandler(private val bundleFile: FileWrapper,
                                         private val readerConfigurationBundleFinder: ReaderConfigurationBundleFinder) {

    /**
     * The model is checked before the bundle is touched, so a wrong model never starts a file
     * search.
     */
    fun getBinFile(readerInfo: ReaderInfo): AlbeLorConfig.FirmwareFileConfig {
        return when (readerInfo.model) {
            ReaderModel.DspreadAlbeLor -> {
                val firmwareFileConfig = readerConfigurationBundleFinder.findConfigurationFile(bundleFile, ReaderConfigType.FIRMWARE, ConfigFormat.FIRMWARE_FILE,
                        readerInfo.hardwareVersion, readerInfo.model, FileType.FIRMWARE_BIN)

                return AlbeLorConfig.FirmwareFileConfig(firmwareFileConfig)
            }
            else -> throw ConfigurationWrongModelException("Reader's configuration type mismatch. Expected ReaderModel: MPOS")
        }
    }

    /**
     * Declared to return the sealed base type, so callers get AlbeLorConfig rather than
     * EmvFileConfig, even though only that variant is built here.
     */
    fun getEmvFile(readerInfo: ReaderInfo): AlbeLorConfig {
        return when (readerInfo.model) {
            ReaderModel.DspreadAlbeLor -> {
                // The lookup has the same shape as getBinFile, but uses the EMV configuration
                // type, the APPCAPKPAIR format and the EMV_CONFIG file type.
                val configFile = readerConfigurationBundleFinder.findConfigurationFile(bundleFile, ReaderConfigType.EMV_CONFIGURATION, ConfigFormat.APPCAPKPAIR,
                        readerInfo.hardwareVersion, readerInfo.model, FileType.EMV_CONFIG)

                return AlbeLorConfig.EmvFileConfig(configFile)
            }
            else -> throw ConfigurationWrongModelException("Reader's configuration type mismatch. Expected ReaderModel: MPOS")
        }
    }
}
