package com.ixvaza.reader.configuration.model

/**
 * How a configuration is given: an EMV app file with a CA keys file, one EMV XML file, or a
 * firmware file.
 */
enum class ConfigFormat {
    APPCAPKPAIR,
    XML_FILE,
    FIRMWARE_FILE
}
