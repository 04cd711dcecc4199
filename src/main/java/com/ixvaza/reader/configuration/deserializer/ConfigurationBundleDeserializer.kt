/*
 * Turns manifest text into a ConfigurationBundle. The finder lets the declared
 * ConfigurationBundleParseException propagate unchanged.
 */
package com.ixvaza.reader.configuration.deserializer

import com.ixvaza.reader.configuration.model.ConfigurationBundle
import com.ixvaza.reader.configuration.model.exceptions.ConfigurationBundleParseException

interface ConfigurationBundleDeserializer {
    @Throws(ConfigurationBundleParseException::class)
    fun deserialize(manifest: String): ConfigurationBundle
}
