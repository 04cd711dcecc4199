/*
 * The roles a bundle file can play, used as keys of a configuration's files map.
 */
package com.ixvaza.reader.configuration.model

enum class FileType {
    EMV_CONFIG,
    CA_KEYS,
    XML_FULL,
    FIRMWARE_ASC,
    FIRMWARE_BIN
}
