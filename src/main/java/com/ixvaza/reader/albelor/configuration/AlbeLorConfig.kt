/*
 * Sealed pair that tells the EMV configuration file apart from the firmware file.
 */
package com.ixvaza.reader.albelor.configuration

import com.ixvaza.cps.others.io.FileWrapper

sealed class AlbeLorConfig {
    class EmvFileConfig(val configFile: FileWrapper) : AlbeLorConfig()
    class FirmwareFileConfig(val firmwareFile: FileWrapper) : AlbeLorConfig()
}
