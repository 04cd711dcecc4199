package com.ixvaza.reader.configuration.deserializer

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.ixvaza.reader.configuration.model.ConfigurationBundle
import com.ixvaza.reader.configuration.model.exceptions.ConfigurationBundleParseException

/**
 * Reads the manifest's JSON. Anything that is not JSON, or has no configurations list, is a
 * parse error.
 */
class ConfigurationBundleGsonDeserializer : ConfigurationBundleDeserializer {
    override fun deserialize(manifest: String): ConfigurationBundle {
        val bundle = try {
            Gson().fromJson(manifest, ConfigurationBundle::class.java)
        } catch (e: JsonParseException) {
            throw ConfigurationBundleParseException("Invalid configuration bundle manifest: ${e.message}")
        }
        if (bundle?.configurations == null) {
            throw ConfigurationBundleParseException("Configuration bundle manifest has no configurations")
        }
        return bundle
    }
}
