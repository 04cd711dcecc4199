package com.ixvaza.reader.configuration.model

import com.ixvaza.cps.model.model.reader.ReaderModel

/**
 * The bundle's manifest: its configurations, each for one reader model and hardware version,
 * with the bundle's file for each file type.
 */
class ConfigurationBundle(val configurations: List<Configuration>? = null) {
    class Configuration(
        val configType: ReaderConfigType? = null,
        val configFormat: ConfigFormat? = null,
        val hardwareVersion: String? = null,
        val softwareVersion: ReaderModel? = null,
        val files: Map<FileType, String>? = null
    )
}
