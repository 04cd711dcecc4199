/*
 * What a bundle configuration updates: EMV settings or firmware.
 */
package com.ixvaza.reader.configuration.model

enum class ReaderConfigType {
    EMV_CONFIGURATION,
    FIRMWARE
}
