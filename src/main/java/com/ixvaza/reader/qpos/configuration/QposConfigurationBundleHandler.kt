/*
 * Looks up QPOS configuration files inside one bundle file through a
 * ReaderConfigurationBundleFinder. Each lookup is keyed by config type, format, file type and the
 * reader's hardware version and model. Each public getter accepts only the Dspread QPOS Bt, Mini
 * and Cute models. For any other model it throws ConfigurationWrongModelException before it does
 * any lookup. Results are wrapped in QposConfig variants that the configurators hand to the
 * hardware reader. The handler keeps no state beyond its bundle file and finder, so its getters
 * can be called in any order.
 */
package com.ixvaza.reader.qpos.configuration

import com.ixvaza.cps.model.model.reader.ReaderModel
import com.ixvaza.cps.model.model.transaction.reader.ReaderInfo
import com.ixvaza.cps.others.io.FileWrapper
import com.ixvaza.reader.configuration.ReaderConfigurationBundleFinder
import com.ixvaza.reader.configuration.model.ConfigFormat
import com.ixvaza.reader.configuration.model.FileType
import com.ixvaza.reader.configuration.model.ReaderConfigType
import com.ixvaza.reader.qpos.model.exceptions.ConfigurationWrongModelException

class QposConfigurationBundleHandler(
    private val bundleFile: FileWrapper,
    private val readerConfigurationBundleFinder: ReaderConfigurationBundleFinder
) {

    /**
     * Finds the EMV application config in the APPCAPKPAIR format. It uses the same type and format
     * as getCaKeysFile and differs only in FileType.
     */
    private fun getEmvConfigFile(readerInfo: ReaderInfo): FileWrapper {
        return when (readerInfo.model) {
            ReaderModel.DspreadQposBt, ReaderModel.DspreadQposMini, ReaderModel.DspreadQposCute -> readerConfigurationBundleFinder.findConfigurationFile(
                bundleFile,
                ReaderConfigType.EMV_CONFIGURATION,
                ConfigFormat.APPCAPKPAIR,
                hardwareVersion = readerInfo.hardwareVersion,
                softwareVersion = readerInfo.model,
                fileType = FileType.EMV_CONFIG
            )
            else -> throw ConfigurationWrongModelException("Reader's configuration type mismatch. Expected ReaderModel: QPOS")
        }
    }

    /**
     * Same lookup as getEmvConfigFile, but with FileType.CA_KEYS, so it picks the CA key file from
     * the same pair.
     */
    private fun getCaKeysFile(readerInfo: ReaderInfo): FileWrapper {
        return when (readerInfo.model) {
            ReaderModel.DspreadQposBt, ReaderModel.DspreadQposMini, ReaderModel.DspreadQposCute -> {
                readerConfigurationBundleFinder.findConfigurationFile(
                    bundleFile,
                    ReaderConfigType.EMV_CONFIGURATION,
                    ConfigFormat.APPCAPKPAIR,
                    hardwareVersion = readerInfo.hardwareVersion,
                    softwareVersion = readerInfo.model,
                    fileType = FileType.CA_KEYS
                )
            }
            else -> throw ConfigurationWrongModelException("Reader's configuration type mismatch. Expected ReaderModel: QPOS")
        }
    }

    /**
     * Builds the pair from two separate lookups, app first and then CA keys. If the model check or
     * either lookup throws, no pair is made and the exception reaches the caller.
     */
    fun getEmvFiles(readerInfo: ReaderInfo): QposConfig.AppCapkPair {
        return QposConfig.AppCapkPair(
            app = getEmvConfigFile(readerInfo),
            capk = getCaKeysFile(readerInfo)
        )
    }

    /**
     * Unlike the bin path, a single full XML file in the XML_FILE format holds the EMV
     * configuration.
     */
    fun getEmvXmlFile(readerInfo: ReaderInfo): QposConfig.EmvXmlFile {
        return when (readerInfo.model) {
            ReaderModel.DspreadQposBt, ReaderModel.DspreadQposMini, ReaderModel.DspreadQposCute -> {
                val configFile = readerConfigurationBundleFinder.findConfigurationFile(
                    bundleFile,
                    ReaderConfigType.EMV_CONFIGURATION,
                    ConfigFormat.XML_FILE,
                    hardwareVersion = readerInfo.hardwareVersion,
                    softwareVersion = readerInfo.model,
                    fileType = FileType.XML_FULL
                )
                QposConfig.EmvXmlFile(configFile)
            }
            else -> throw ConfigurationWrongModelException("Reader's configuration type mismatch. Expected ReaderModel: QPOS")
        }
    }

    /**
     * Uses the FIRMWARE config type instead of EMV_CONFIGURATION. QposFirmwareConfigurator turns
     * the bundle not-found and parse exceptions from this call into error results.
     */
    fun getFirmwareFile(readerInfo: ReaderInfo): QposConfig.FirmwareFile {
        return when(readerInfo.model){
            ReaderModel.DspreadQposBt, ReaderModel.DspreadQposMini, ReaderModel.DspreadQposCute -> {
                val firmwareFile = readerConfigurationBundleFinder.findConfigurationFile(
                    bundleFile,
                    ReaderConfigType.FIRMWARE,
                    ConfigFormat.FIRMWARE_FILE,
                    hardwareVersion = readerInfo.hardwareVersion,
                    softwareVersion = readerInfo.model,
                    fileType = FileType.FIRMWARE_ASC
                )
                QposConfig.FirmwareFile(firmwareFile)
            }
            else -> throw ConfigurationWrongModelException("Reader's configuration type mismatch. Expected ReaderModel: QPOS")
        }
    }
}
